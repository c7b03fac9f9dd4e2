/*
 * Handles a click by starting a lookup. If the activity is enabled and its text field is not
 * empty, the text goes to NetworkManager's phone or email lookup, with a callback that holds this
 * listener. Any other non-empty text shows an error toast.
 */
package com.pelrinex.brainlinktune

import android.view.View
import android.widget.Toast

class ForgetClickListener(val activity: ForgetActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!activity.enabled) {
            return
        }
        if (activity.userEdit.text.isNotEmpty()) {
            // Phone is tested first, so text that passes both checks goes to findPhone.
            if (activity.checkPhone(activity.userEdit.text)) {
                activity.loadingView.show()
                NetworkManager.findPhone(
                    activity.userEdit.text.toString(),
                    FindPhoneCallback(this)
                )
            } else if (activity.checkEmail(activity.userEdit.text)) {
                activity.loadingView.show()
                NetworkManager.findEmail(
                    activity.userEdit.text.toString(),
                    FindEmailCallback(this)
                )
            } else {
                Toast.makeText(
                    activity,
                    activity.resources.getString(R.string.incorrectusername),
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
