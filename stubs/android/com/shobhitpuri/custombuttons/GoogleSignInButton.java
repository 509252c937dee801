// Stand-in for com.shobhitpuri GoogleSignInButton (not served here): a plain AppCompatButton for layouts.
package com.shobhitpuri.custombuttons;

import android.content.Context;
import android.util.AttributeSet;
import androidx.appcompat.widget.AppCompatButton;

public class GoogleSignInButton extends AppCompatButton {
    public GoogleSignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
