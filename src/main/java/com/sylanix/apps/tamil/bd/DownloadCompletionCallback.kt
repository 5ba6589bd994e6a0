/*
 * Finishes a download as a (Boolean) -> Unit function. It dismisses the progress dialog, passes
 * the result on to completion, then shows the success or failure title and message.
 */
package com.sylanix.apps.tamil.bd

import android.app.Activity
import com.sylanix.apps.tamil.bd.dialogs.ProgressBarDialog

class DownloadCompletionCallback(
    private val dialog: ProgressBarDialog,
    private val completion: (Boolean) -> Unit,
    private val activity: Activity,
    private val successTitle: String,
    private val failTitle: String,
    private val successMessage: String,
    private val failMessage: String
) :
    (Boolean) -> Unit {
    override fun invoke(isSuccessful: Boolean) {
        dialog.dismiss()
        // completion runs before the message appears rather than from its callback, and the
        // message's own callback is empty.
        completion.invoke(isSuccessful)
        activity.showMessage(
            if (isSuccessful) successTitle else failTitle,
            if (isSuccessful) successMessage else failMessage
        ) {}
    }

}
