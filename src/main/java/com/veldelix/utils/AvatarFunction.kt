/*
 * Helpers for picking a letter avatar from a name. removeAccent reduces a name to one lowercase
 * base letter with any accent stripped. avatarFunction maps such a letter to its raw resource.
 */
package com.veldelix.utils

import com.veldelix.R
import java.text.Normalizer
import java.util.Locale
import java.util.regex.Pattern

/**
 * Only the single lowercase letters b to z match. Any other string, such as "B", "1" or an empty
 * string, falls back to letter_a.
 */
fun avatarFunction(name: String): Int {
    return when (name) {
        "b" -> R.raw.letter_b
        "c" -> R.raw.letter_c
        "d" -> R.raw.letter_d
        "e" -> R.raw.letter_e
        "f" -> R.raw.letter_f
        "g" -> R.raw.letter_g
        "h" -> R.raw.letter_h
        "i" -> R.raw.letter_i
        "j" -> R.raw.letter_j
        "k" -> R.raw.letter_k
        "l" -> R.raw.letter_l
        "m" -> R.raw.letter_m
        "n" -> R.raw.letter_n
        "o" -> R.raw.letter_o
        "p" -> R.raw.letter_p
        "q" -> R.raw.letter_q
        "r" -> R.raw.letter_r
        "s" -> R.raw.letter_s
        "t" -> R.raw.letter_t
        "u" -> R.raw.letter_u
        "v" -> R.raw.letter_v
        "w" -> R.raw.letter_w
        "x" -> R.raw.letter_x
        "y" -> R.raw.letter_y
        "z" -> R.raw.letter_z
        else -> R.raw.letter_a
    }
}

fun removeAccent(name:String): String {
    var firstLetter = "a"
    // A name that is blank after trimming yields "a". Otherwise the untrimmed first character is
    // used, so " x" yields a space.
    if (name.trim() != "") {
        firstLetter = name[0].toString().lowercase(Locale.ROOT)
    }
    // NFD splits an accented letter into its base letter and combining marks, and the regex then
    // deletes the marks. For example, "Ánh" becomes "á", which becomes "a" plus U+0301, which
    // becomes "a".
    val temp: String = Normalizer.normalize(firstLetter, Normalizer.Form.NFD)
    val pattern: Pattern = Pattern.compile("\\p{InCombiningDiacriticalMarks}+")
    return pattern.matcher(temp).replaceAll("")
}
