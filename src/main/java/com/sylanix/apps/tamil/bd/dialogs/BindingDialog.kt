package com.sylanix.apps.tamil.bd.dialogs

import android.app.Activity
import android.view.View
import androidx.appcompat.app.AlertDialog

/** A dialog showing a layout; each of its buttons closes it before running its action. */
open class BindingDialog(activity: Activity, view: View) {
    private val dialog: AlertDialog = AlertDialog.Builder(activity).setView(view).create()

    fun show() = dialog.show()

    protected fun View.closeThen(action: () -> Unit) = setOnClickListener {
        dialog.dismiss()
        action()
    }
}
