package com.pelrinex.brainlinktune

import android.view.View
import android.widget.Toast

/**
 * Submit button of RegisterActivity. Nothing is sent unless the agreement is checked, the code is
 * filled and both passwords are the same non-empty text.
 */
class RegisterPwdResetListener(val activity: RegisterActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        if (!activity.checked) {
            return
        }
        val user = activity.userEdit.text
        val code = activity.codeEdit.text.toString()
        val pwd = activity.pwdEdit.text.toString()
        if (user.isEmpty() || code.isEmpty() || pwd.isEmpty() || pwd != activity.againEdit.text.toString()) {
            return
        }
        if (activity.checkPhone(user)) {
            activity.loadingView.show()
            NetworkManager.registerPhone(user.toString(), code, pwd, RegisterPwdResetCallback1(this))
        } else if (activity.checkEmail(user)) {
            activity.loadingView.show()
            NetworkManager.registerEmail(user.toString(), code, pwd, RegisterPwdResetCallback2(this))
        } else {
            Toast.makeText(
                activity,
                activity.resources.getString(R.string.incorrectusername),
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
