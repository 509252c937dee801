/*
 * Turns a millisecond count into a clock string: mm:ss under one hour, h:mm:ss from one hour up.
 */
package com.veldelix.ytb

object FormatTime {
    private const val ONE_SECOND = 1_000
    private const val ONE_MINUTE = 60 * ONE_SECOND
    private const val ONE_HOUR = 60 * ONE_MINUTE

    @JvmStatic
    fun getTimeString(paramTime: Int): String {
        val h: Int = paramTime / ONE_HOUR
        val m: Int = (paramTime - h * ONE_HOUR) / ONE_MINUTE
        val s: Int = paramTime / ONE_SECOND % 60
        val hour = if (h > 0) "$h" else ""
        val min = if (m < 10) "0$m" else "$m"
        val sec = if (s < 10) "0$s" else "$s"
        // Hours stay unpadded, so 3,725,000 ms gives h=1, m=2, s=5 and returns "1:02:05".
        return if (h < 1) {
            "$min:$sec"
        } else "$hour:$min:$sec"
    }
}
