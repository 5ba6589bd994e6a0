/*
 * Wraps a progress dialog as an (Int) -> Unit function that passes each value to setProgress.
 */
package com.sylanix.apps.tamil.bd

import com.sylanix.apps.tamil.bd.dialogs.ProgressBarDialog

class DialogProgressCallback(private val dialog: ProgressBarDialog) : (Int) -> Unit {
    override fun invoke(progress: Int) {
        dialog.setProgress(progress)
    }
}
