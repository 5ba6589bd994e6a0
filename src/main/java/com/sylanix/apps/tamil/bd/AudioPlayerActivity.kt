/*
 * Plays a book's mp3 from app storage, downloading it first when it is absent. The download runs
 * on a worker thread and posts progress and the result back to the UI thread. Only success leads
 * to play, which prepares a MediaPlayer, enables the button and starts playback through toggle.
 */
package com.sylanix.apps.tamil.bd

import android.media.MediaPlayer
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.bd.dialogs.ProgressBarDialog
import com.sylanix.apps.tamil.bd.models.StoreData
import java.io.File
import kotlin.concurrent.thread

class AudioPlayerActivity : AppCompatActivity() {
    private var player: MediaPlayer? = null
    private lateinit var playButton: Button

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val bookId = intent.getIntExtra("bookId", 0)
        (application as BookApplication).setLastHeardBookId(bookId)
        title = StoreData.load(this)?.getBook(bookId)?.title
        playButton = Button(this).apply {
            text = "Play"
            // Disabled until play has a prepared player; before that, toggle finds player null and
            // does nothing.
            isEnabled = false
            setOnClickListener { toggle() }
        }
        setContentView(playButton)

        val file = File(filesDir, "audio/$bookId.mp3")
        // An existing file is complete, since downloadFile renames the .part file into place only
        // after the full copy.
        if (file.exists()) return play(file)
        val dialog = ProgressBarDialog(this)
        dialog.show()
        val progress = DialogProgressCallback(dialog)
        val completion = DownloadCompletionCallback(
            dialog, { if (it) play(file) }, this, getString(R.string.download_finished), getString(R.string.download_failed),
            "The audio book is ready.", getString(R.string.check_internet_message)
        )
        thread {
            val success = downloadFile("${STORE_URL}audio/$bookId.mp3", file) { runOnUiThread { progress(it) } }
            runOnUiThread { completion(success) }
        }
    }

    private fun play(file: File) {
        player = MediaPlayer().apply {
            setDataSource(file.path)
            prepare()
        }
        playButton.isEnabled = true
        toggle()
    }

    private fun toggle() = player?.run {
        if (isPlaying) pause() else start()
        playButton.text = if (isPlaying) "Pause" else "Play"
    }

    override fun onDestroy() {
        player?.release()
        super.onDestroy()
    }
}
