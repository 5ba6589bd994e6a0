/*
 * Stages the zip beside the target folder as folder.zip and deletes it after either outcome, so
 * only unpacked files remain. Download progress reaches zipFileDownloading as percentages.
 * Completion is reported only when both the download and the unpacking succeed.
 */
package com.sylanix.apps.tamil.bd.utils

import com.sylanix.apps.tamil.bd.downloadFile
import java.io.File
import java.io.IOException
import java.util.zip.ZipInputStream
import kotlin.concurrent.thread

/** Downloads a zip on a worker thread and unpacks it into the folder, telling the listener from there. */
class ZipFileDownloader(private val url: String, private val folder: File, private val listener: ZipFileDownloaderListener) {
    fun start() = thread {
        val zip = File(folder.path + ".zip")
        if (downloadFile(url, zip, listener::zipFileDownloading) && unzip(zip)) {
            listener.zipFileDownloadCompleted()
        } else {
            listener.zipFileFailed()
        }
        zip.delete()
    }

    private fun unzip(zip: File) = try {
        ZipInputStream(zip.inputStream()).use { input ->
            generateSequence { input.nextEntry }.filterNot { it.isDirectory }.forEach { entry ->
                val file = File(folder, entry.name)
                file.parentFile?.mkdirs()
                file.outputStream().use { input.copyTo(it) }
            }
        }
        true
    } catch (e: IOException) {
        false
    }
}
