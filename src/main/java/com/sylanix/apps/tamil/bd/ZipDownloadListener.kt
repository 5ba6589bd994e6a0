/*
 * Listens to a zip download with titles, messages and actions supplied by the caller. Progress
 * goes to the dialog. Each callback runs on the UI thread through runOnUiThread and dismisses the
 * dialog before it shows the result message.
 */
package com.sylanix.apps.tamil.bd

import android.app.Activity
import com.sylanix.apps.tamil.bd.dialogs.ProgressBarDialog
import com.sylanix.apps.tamil.bd.utils.ZipFileDownloaderListener

class ZipDownloadListener(
    private val dialog: ProgressBarDialog,
    private val activity: Activity,
    private val successTitle: String,
    private val successMessage: String,
    private val success: () -> Unit,
    private val failTitle: String,
    private val failMessage: String,
    private val finishActivityOnFail: Boolean
) : ZipFileDownloaderListener() {
    override fun zipFileDownloading(percentage: Int) {
        activity.runOnUiThread { dialog.setProgress(percentage) }
    }

    /**
     * success is invoked only from the message's callback, not straight after the dialog is
     * dismissed.
     */
    override fun zipFileDownloadCompleted() {
        activity.runOnUiThread {
            dialog.dismiss()
            activity.showMessage(
                successTitle,
                successMessage
            ) { success.invoke() }
        }
    }

    /**
     * When finishActivityOnFail is false, the message's callback does nothing and the activity
     * stays open.
     */
    override fun zipFileFailed() {
        activity.runOnUiThread {
            dialog.dismiss()
            activity.showMessage(
                failTitle,
                failMessage
            ) { if (finishActivityOnFail) activity.finish() }
        }
    }
}
