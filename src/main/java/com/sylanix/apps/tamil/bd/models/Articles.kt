/*
 * Parses the article feed into categories and articles. Each article points to its category by id
 * and carries a list of tag ids. load fetches the feed over HTTP each time it is called and keeps
 * no local copy.
 */
package com.sylanix.apps.tamil.bd.models

import android.app.Activity
import android.widget.Toast
import com.sylanix.apps.tamil.bd.STORE_URL
import com.sylanix.apps.tamil.bd.httpGetText
import org.json.JSONArray
import org.json.JSONObject

class Articles(json: JSONObject) {
    class Category(val id: Int, val name: String)

    class Article(val id: Int, val title: String, val category: Int, val tags: List<Int>, val text: String)

    val categories = json.getJSONArray("categories").objects().map { Category(it.getInt("id"), it.getString("name")) }

    val articles = json.getJSONArray("articles").objects().map {
        val tags = it.getJSONArray("tags")
        Article(it.getInt("id"), it.getString("title"), it.getInt("category"), List(tags.length()) { i -> tags.getInt(i) },
            it.getString("text"))
    }

    private fun JSONArray.objects() = List(length()) { getJSONObject(it) }

    companion object {
        /** Fetches articles.json; when the CDN is not reached, a message says so. */
        fun load(activity: Activity, handler: (Articles) -> Unit) =
            activity.httpGetText(STORE_URL + "articles.json") { success, statusCode, response ->
                if (success && statusCode == 200 && response != null) {
                    handler(Articles(JSONObject(response)))
                } else {
                    Toast.makeText(activity, "Articles could not be loaded", Toast.LENGTH_LONG).show()
                }
            }
    }
}
