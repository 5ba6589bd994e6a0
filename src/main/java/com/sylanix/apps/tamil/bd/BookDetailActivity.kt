/*
 * Shows one store book, passed as a serializable extra, with its thumbnail fetched from the store,
 * and offers a single button that reads or downloads. The shelf decides what the button does. A
 * shelved book opens BookReaderActivity at its last saved position. Otherwise the zip is unpacked
 * into the book's folder; on success the book is shelved, the reader is opened and this screen
 * closes.
 */
package com.sylanix.apps.tamil.bd

import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.bd.databinding.ViewBooksListBinding
import com.sylanix.apps.tamil.bd.dialogs.ProgressBarDialog
import com.sylanix.apps.tamil.bd.models.BookData
import com.sylanix.apps.tamil.bd.utils.ZipFileDownloader

class BookDetailActivity : AppCompatActivity() {
    private lateinit var app: BookApplication
    private lateinit var book: BookData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as BookApplication
        // The extras must be present and hold a BookData under book, or this line throws.
        book = intent.extras!!.getSerializable("book", BookData::class.java)
        val binding = ViewBooksListBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = book.title
        showImage(STORE_URL + book.id + ".png", binding.imgBookThumbnail)
        binding.txtBookTitle.text = book.title
        binding.txtAuthorName.text = "${book.author} (${book.published})"
        binding.txtBookDesc.text = book.desc
        binding.btnBookHear.visibility = View.GONE
        binding.btnBookRead.text = if (onShelf()) "Read" else "Download"
        // onShelf is asked again on each click rather than taken from the label set above.
        binding.btnBookRead.setOnClickListener { if (onShelf()) openReader() else download() }
    }

    private fun onShelf() = app.getShelfBookIds().contains(book.id)

    private fun openReader() =
        startActivity(BookReaderActivity.intent(this, book.id, book.published, app.getLastOpenedDetail(book.id)))

    private fun download() {
        val dialog = ProgressBarDialog(this)
        dialog.show()
        val listener = ZipDownloadListener(
            dialog, this, getString(R.string.download_finished), getString(R.string.assets_downloaded_message), {
                app.addShelfBookId(book.id)
                openReader()
                finish()
            }, getString(R.string.download_failed), getString(R.string.check_internet_message), false
        )
        ZipFileDownloader(STORE_URL + book.id + ".zip", bookFolder(book.id), listener).start()
    }
}
