/*
 * Shows a zip download's progress in a dialog and its outcome in a message box. Each callback
 * posts its work through runOnUiThread, so the downloader can call it from a background thread. On
 * both the completion and failure paths, the dialog is dismissed before the message is shown.
 */
package com.sylanix.apps.tamil.bd

import android.app.Activity
import com.sylanix.apps.tamil.bd.dialogs.ProgressBarDialog
import com.sylanix.apps.tamil.bd.utils.ZipFileDownloaderListener

class DownloadAssetsListener(
    private val activity: Activity,
    private val dialog: ProgressBarDialog,
    private val handler: (() -> Unit)?,
    private val failHandler: (() -> Unit)?,
) :
    ZipFileDownloaderListener() {
    override fun zipFileDownloading(percentage: Int) {
        activity.runOnUiThread {
            dialog.setProgress(percentage)
        }
    }

    /**
     * The optional handler is not called directly. It goes to showMessage as the callback, so a
     * null handler makes that callback do nothing.
     */
    override fun zipFileDownloadCompleted() {
        activity.runOnUiThread {
            dialog.dismiss()
            activity.showMessage(
                activity.resources.getString(R.string.download_finished),
                activity.resources.getString(R.string.assets_downloaded_message),
            ) { handler?.invoke() }
        }
    }

    /**
     * This path uses the failure strings, which tell the user to check the internet connection.
     * The optional failHandler is passed to showMessage as the callback.
     */
    override fun zipFileFailed() {
        activity.runOnUiThread {
            dialog.dismiss()
            activity.showMessage(
                activity.resources.getString(R.string.download_failed),
                activity.resources.getString(R.string.check_internet_message),
            ) { failHandler?.invoke() }
        }
    }

}
