/*
 * Binds the help dialog's three buttons to the rate, mail and more-apps actions, each closing the
 * dialog before its action runs.
 */
package com.sylanix.apps.tamil.bd.dialogs

import android.app.Activity
import com.sylanix.apps.tamil.bd.databinding.DialogHelpUsBinding

class HelpUsDialog(activity: Activity, private val binding: DialogHelpUsBinding) : BindingDialog(activity, binding.root) {
    fun setDialog(rate: () -> Unit, mail: () -> Unit, moreApps: () -> Unit) {
        binding.btnHelpRate.closeThen(rate)
        binding.btnHelpMail.closeThen(mail)
        binding.btnHelpMoreApps.closeThen(moreApps)
    }
}
