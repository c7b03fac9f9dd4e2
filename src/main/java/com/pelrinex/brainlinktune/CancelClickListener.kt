package com.pelrinex.brainlinktune

import android.content.DialogInterface

/**
 * Negative button of EditTagActivity's new-tag dialog: closes the dialog and adds nothing.
 */
object CancelClickListener : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        dialog?.dismiss()
    }
}
