package com.pelrinex.brainlinktune

import android.text.InputFilter
import android.text.Spanned

class UsernameFilter : InputFilter {

    // Rejects a single typed space
    override fun filter(
        p0: CharSequence?,
        p1: Int,
        p2: Int,
        p3: Spanned?,
        p4: Int,
        p5: Int
    ): CharSequence {
        if (p0!! == " ") {
            return ""
        }
        // Any other input, including pasted text containing spaces, is kept unchanged.
        return p0
    }
}
