/*
 * Binds the exit dialog's buttons: yes closes it and runs exit, and no only closes it.
 */
package com.sylanix.apps.tamil.bd.dialogs

import android.app.Activity
import com.sylanix.apps.tamil.bd.databinding.DialogExitBinding

class ExitDialog(activity: Activity, private val binding: DialogExitBinding) : BindingDialog(activity, binding.root) {
    fun setDialog(exit: () -> Unit) {
        binding.btnExitYes.closeThen(exit)
        binding.btnExitNo.closeThen {}
    }
}
