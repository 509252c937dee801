// Stand-in for Google's User Messaging Platform (not served here): a consent form error, carrying nothing.
package com.google.android.ump;

public class FormError {
}
