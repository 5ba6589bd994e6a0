/*
 * The store catalogue built from storev2.json, whose categories and audio books hold ids that
 * resolve against the books list. load prefers the copy saved in app storage over the one bundled
 * in assets.
 */
package com.sylanix.apps.tamil.bd.models

import android.content.Context
import com.sylanix.apps.tamil.bd.loadJSONObject
import com.sylanix.apps.tamil.bd.loadJSONObjectFromAssets
import org.json.JSONArray
import org.json.JSONObject
import java.io.Serializable

class StoreData(
    val version: Int,
    val categories: List<Category>,
    val books: List<BookData>,
    audioBookIds: List<Int>,
    val promotions: Array<Promotion>
) {
    class Category(val name: String, val bookIds: List<Int>)

    class Promotion(val id: String, val title: String, val desc: String) : Serializable

    fun getBook(id: Int) = books.find { it.id == id }

    /**
     * Ids with no matching book are dropped, so [1015, 9999] yields one book when only 1015
     * exists.
     */
    fun getBooks(ids: List<Int>) = ids.mapNotNull { getBook(it) }.toTypedArray()

    /**
     * index must be a valid category position, or this throws.
     */
    fun getCategoryBooks(index: Int) = getBooks(categories[index].bookIds)

    /**
     * Resolved once at construction, from the ids that parse read out of audioBooks.
     */
    val audioBooks = getBooks(audioBookIds)

    companion object {
        private fun ids(array: JSONArray) = List(array.length()) { array.getInt(it) }

        private fun <T> JSONArray.map(item: (JSONObject) -> T) = List(length()) { item(getJSONObject(it)) }

        fun parse(json: JSONObject) = StoreData(
            json.getInt("version"),
            json.getJSONArray("categories").map { Category(it.getString("name"), ids(it.getJSONArray("books"))) },
            json.getJSONArray("books").map {
                // desc, audio and published may be missing; they then default to an empty string,
                // false and an empty string.
                BookData(it.getInt("id"), it.getString("title"), it.getString("author"), it.optString("desc"),
                    it.optBoolean("audio"), it.optString("published"))
            },
            ids(json.getJSONArray("audioBooks")),
            json.getJSONArray("promotions").map { Promotion(it.getString("id"), it.getString("title"), it.getString("desc")) }
                .toTypedArray()
        )

        /** The downloaded store when there is one, else the bundled asset; null when neither is there. */
        fun load(context: Context) =
            (context.loadJSONObject("storev2.json") ?: context.loadJSONObjectFromAssets("storev2.json"))?.let { parse(it) }
    }
}
