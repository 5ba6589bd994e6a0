/*
 * Renders an unpacked book page by page from book.json in its folder, downloading and unpacking
 * the book's zip first when that file is absent. open flattens sections, chapters and pages into
 * one list that pairs each page's Bookmark with its commands, so paging steps through that list by
 * index. showPage rebuilds the views from the commands and updates the paging buttons. The
 * bookmark button stores the current entry's Bookmark.
 */
package com.sylanix.apps.tamil.bd

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.bd.databinding.ActivityBookReaderBinding
import com.sylanix.apps.tamil.bd.dialogs.ProgressBarDialog
import com.sylanix.apps.tamil.bd.models.Bookmark
import com.sylanix.apps.tamil.bd.models.StoreData
import com.sylanix.apps.tamil.bd.utils.ZipFileDownloader
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/** One page of an unpacked book at a time, remembered as the book's last opened page. */
class BookReaderActivity : AppCompatActivity() {
    private lateinit var binding: ActivityBookReaderBinding
    private lateinit var app: BookApplication
    private lateinit var folder: File
    private var pages = listOf<Pair<Bookmark, JSONArray>>()
    private var index = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBookReaderBinding.inflate(layoutInflater)
        setContentView(binding.root)
        app = application as BookApplication
        val bookId = intent.getIntExtra("bookId", 0)
        title = StoreData.load(this)?.getBook(bookId)?.title
        supportActionBar?.subtitle = intent.getStringExtra("published")
        folder = bookFolder(bookId)
        binding.btnPrevPage.setOnClickListener { showPage(index - 1) }
        binding.btnNextPage.setOnClickListener { showPage(index + 1) }
        binding.btnBookmark.setOnClickListener {
            app.addBookmark(pages[index].first)
            Toast.makeText(this, "Bookmarked", Toast.LENGTH_SHORT).show()
        }
        // Without book.json the book is fetched first, and open(bookId) and finish are handed to
        // DownloadAssetsListener as its callbacks.
        if (File(folder, "book.json").exists()) return open(bookId)
        val dialog = ProgressBarDialog(this)
        dialog.show()
        ZipFileDownloader("$STORE_URL$bookId.zip", folder, DownloadAssetsListener(this, dialog, { open(bookId) }, ::finish)).start()
    }

    private fun open(bookId: Int) {
        val sections = JSONObject(File(folder, "book.json").readText()).getJSONArray("sections")
        pages = (0 until sections.length()).flatMap { s ->
            val chapters = sections.getJSONObject(s).getJSONArray("chapters")
            (0 until chapters.length()).flatMap { c ->
                val chapterPages = chapters.getJSONObject(c).getJSONArray("pages")
                // Reading order is section, then chapter, then page. If section 0 holds three
                // pages in all, index 3 is the first page of section 1.
                List(chapterPages.length()) { Bookmark(bookId, s, c, it) to chapterPages.getJSONArray(it) }
            }
        }
        val start = Bookmark(bookId, intent.getIntExtra("sectionId", 0), intent.getIntExtra("chapterId", 0), intent.getIntExtra("pageId", 0))
        // Missing extras read as 0. A position the book lacks makes indexOfFirst return -1, and
        // coerceAtLeast turns that into the first page.
        showPage(pages.indexOfFirst { it.first == start }.coerceAtLeast(0))
    }

    private fun showPage(newIndex: Int) {
        // Out-of-range indexes are ignored, so paging past either end does nothing.
        if (newIndex !in pages.indices) return
        index = newIndex
        val (position, commands) = pages[index]
        // Each page shown, the first one included, becomes the book's saved position.
        app.setLastOpenedDetail(position)
        binding.pageContainer.removeAllViews()
        for (i in 0 until commands.length()) {
            // Each command is a JSON array holding a CommandType ordinal, then optional text; for
            // images, that text is a path relative to the book folder.
            val type = CommandType.values()[commands.getJSONArray(i).getInt(0)]
            val text = commands.getJSONArray(i).optString(1)
            val view = if (type == CommandType.Image || type == CommandType.ImageCR) {
                ImageView(this).apply { setImageBitmap(BitmapFactory.decodeFile(File(folder, text).path)) }
            } else TextView(this).apply {
                this.text = text
                // Sizes are looked up by ordinal, so the entries must follow CommandType's
                // declaration order.
                textSize = floatArrayOf(26f, 22f, 17f, 17f, 24f, 22f, 20f, 0f, 0f, 17f)[type.ordinal]
                setTypeface(typeface, when (type) {
                    CommandType.Paragraph, CommandType.NewLine -> Typeface.NORMAL
                    CommandType.ChapterDesc -> Typeface.ITALIC
                    else -> Typeface.BOLD
                })
                // Enums compare by ordinal, so every type declared up to ChapterPageHeading is
                // centred.
                if (type <= CommandType.ChapterPageHeading) gravity = Gravity.CENTER_HORIZONTAL
            }
            // Only Image keeps its natural width; ImageCR and all text views span the container.
            binding.pageContainer.addView(view, if (type == CommandType.Image) WRAP_CONTENT else MATCH_PARENT, WRAP_CONTENT)
        }
        binding.btnPrevPage.isEnabled = index > 0
        binding.btnNextPage.isEnabled = index < pages.size - 1
    }

    companion object {
        /**
         * A null position adds no place extras, so the reader starts at section, chapter and page
         * 0.
         */
        fun intent(context: Context, bookId: Int, published: String?, position: Bookmark?) =
            Intent(context, BookReaderActivity::class.java).putExtra("bookId", bookId).putExtra("published", published).apply {
                if (position != null) {
                    putExtra("sectionId", position.sectionId)
                    putExtra("chapterId", position.chapterId)
                    putExtra("pageId", position.pageId)
                }
            }
    }
}
