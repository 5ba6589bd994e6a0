/*
 * Lists store books whose title or author contains the keyword, ignoring case, in a
 * BookListFragment. When nothing matches, a message closes the screen.
 */
package com.sylanix.apps.tamil.bd

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.bd.fragments.BookListFragment
import com.sylanix.apps.tamil.bd.models.StoreData

class StoreSearchActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing keyword becomes empty, and every book matches an empty keyword.
        val keyword = intent.getStringExtra("keyword").orEmpty()
        val books = StoreData.load(this)?.books.orEmpty()
            .filter { it.title.contains(keyword, true) || it.author.contains(keyword, true) }
        if (books.isEmpty()) {
            showMessage("Sorry", "No book matches \"$keyword\".") { finish() }
        } else if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(android.R.id.content, BookListFragment.newInstance(books.toTypedArray(), false)).commit()
        }
    }
}
