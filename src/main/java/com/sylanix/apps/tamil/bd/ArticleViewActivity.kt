/*
 * Shows one article's title and text in a scrolling view. It fetches the article set again through
 * Articles.load and picks the entry whose id came in the article_id extra.
 */
package com.sylanix.apps.tamil.bd

import android.os.Bundle
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.sylanix.apps.tamil.bd.models.Articles

class ArticleViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val articleId = intent.getIntExtra("article_id", 0)
        Articles.load(this) { articles ->
            val article = articles.articles.find { it.id == articleId } ?: return@load
            title = article.title
            setContentView(ScrollView(this).apply {
                addView(TextView(context).apply {
                    text = article.text
                    textSize = 18f
                    setPadding(40, 40, 40, 40)
                })
            })
        }
    }
}
