/*
 * Input filter that drops space characters typed one at a time.
 */
package com.pelrinex.brainlinktune

import android.text.InputFilter
import android.text.Spanned

class UsernameFilter : InputFilter {

    // Rejects a single typed space
    override fun filter(
        source: CharSequence?,
        start: Int,
        end: Int,
        dest: Spanned?,
        dstart: Int,
        dend: Int
    ): CharSequence {
        // Longer inserted text passes unchanged even when it contains spaces.
        if (source!! == " ") {
            return ""
        }
        return source
    }
}
