/*
 * A download dialog the user cannot dismiss, with a horizontal bar whose max is 100, so
 * setProgress takes a percentage; dismiss closes it.
 */
package com.sylanix.apps.tamil.bd.dialogs

import android.app.Activity
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog

class ProgressBarDialog(activity: Activity) {
    private val bar = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply { max = 100 }
    private val dialog = AlertDialog.Builder(activity).setTitle("Downloading...").setView(bar).setCancelable(false).create()

    fun show() = dialog.show()

    fun setProgress(progress: Int) {
        bar.progress = progress
    }

    fun dismiss() = dialog.dismiss()
}
