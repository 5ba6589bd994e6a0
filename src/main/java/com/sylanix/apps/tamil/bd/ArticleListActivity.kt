/*
 * Lists articles that pass the intent's filters and opens the tapped one in ArticleViewActivity.
 * Articles.load fetches the whole feed, and the list is built in its UI-thread callback.
 */
package com.sylanix.apps.tamil.bd

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.bd.models.Articles

class ArticleListActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val tagId = intent.getIntExtra("tag_id", -1)
        val categoryId = intent.getIntExtra("category_id", -1)
        val search = intent.getStringExtra("search")
        title = search ?: "Articles"
        Articles.load(this) { articles ->
            val found = articles.articles.filter {
                // Filters are joined by OR: an article shows when it has the tag, is in the
                // category, or contains the search text in its title or body, ignoring case.
                tagId in it.tags || it.category == categoryId ||
                        (search != null && (it.title.contains(search, true) || it.text.contains(search, true)))
            }
            if (found.isEmpty()) showMessage("Sorry", "No articles found.") { finish() }
            setContentView(listView(found.map { it.title }) {
                startActivity(Intent(this, ArticleViewActivity::class.java).putExtra("article_id", found[it].id))
            })
        }
    }
}
