/*
 * Lists saved bookmarks by book title and place, and opens the reader at the chosen one.
 */
package com.sylanix.apps.tamil.bd

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.bd.models.StoreData

class BookmarkActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val marks = (application as BookApplication).getBookmarks()
        val store = StoreData.load(this)
        if (marks.isEmpty()) showMessage("Bookmarks", "No bookmarks yet.") { finish() }
        setContentView(listView(marks.map {
            "${store?.getBook(it.bookId)?.title} (${it.sectionId + 1}.${it.chapterId + 1}.${it.pageId + 1})"
        }) {
            val mark = marks[it]
            startActivity(BookReaderActivity.intent(this, mark.bookId, store?.getBook(mark.bookId)?.published, mark))
        })
    }
}
