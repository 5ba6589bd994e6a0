/*
 * Provides one shared no-argument function that does nothing when invoked.
 */
package com.sylanix.apps.tamil.bd

object ZipDownloadFailedNoOp : () -> Unit {

    override fun invoke() {
    }

}
