/*
 * A TextWatcher that sets the send icon's alpha from the comment text: 0.4 while it is null or
 * empty, full opacity once it has a character.
 */
package com.veldelix

import android.text.Editable
import android.text.TextWatcher
import android.widget.ImageView

/**
 * Dims the send icon while the comment box is empty.
 */
class CommentWatcher(private val sendImage: ImageView) : TextWatcher {
    init {
        // Starts dimmed, because no change event fires before the user types.
        sendImage.alpha = 0.4f
    }

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        sendImage.alpha = if (s.isNullOrEmpty()) 0.4f else 1f
    }

    override fun afterTextChanged(s: Editable?) {}
}
