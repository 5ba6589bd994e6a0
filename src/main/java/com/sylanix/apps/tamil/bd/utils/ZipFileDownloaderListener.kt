package com.sylanix.apps.tamil.bd.utils

/** What ZipFileDownloader reports, from its worker thread. */
abstract class ZipFileDownloaderListener {
    abstract fun zipFileDownloading(percentage: Int)

    abstract fun zipFileDownloadCompleted()

    abstract fun zipFileFailed()
}
