/*
 * Keeps all its state in one private SharedPreferences file named book_app, read and written
 * through small typed getters and setters. The shelf and bookmarks are string sets, so repeated
 * adds collapse and their stored order means nothing. Positions are one string per book, under a
 * key holding its id, in Bookmark's comma form. Writes use apply, so they return before the data
 * reaches disk.
 */
package com.sylanix.apps.tamil.bd

import android.app.Application
import android.content.SharedPreferences
import android.net.ConnectivityManager
import com.sylanix.apps.tamil.bd.models.Bookmark

/** Keeps the app's flags, counters, shelf, positions and token; every start counts as a launch. */
class BookApplication : Application() {
    private lateinit var prefs: SharedPreferences

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("book_app", MODE_PRIVATE)
        prefs.edit().putInt("launches", prefs.getInt("launches", 0) + 1).apply()
    }

    private fun set(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    /**
     * Adds by building a new set from the one getStringSet returns, never editing that set in
     * place.
     */
    private fun addTo(key: String, value: Any) =
        prefs.edit().putStringSet(key, prefs.getStringSet(key, emptySet())!! + value.toString()).apply()

    fun getLatestUpdateInformed() = prefs.getBoolean("update_informed", false)

    fun setLatestUpdateInformed() = set("update_informed", true)

    /** Due once enough launches are counted, unless the user has rated or said never. */
    fun canRatingNowShown() = !prefs.getBoolean("rated", false) && !prefs.getBoolean("denied", false) &&
            prefs.getInt("launches", 0) >= LAUNCHES_BEFORE_RATING

    fun setUserRated() = set("rated", true)

    fun setUserDenied() = set("denied", true)

    /**
     * Zeroing launches makes the rating prompt due again only after LAUNCHES_BEFORE_RATING more
     * starts.
     */
    fun resetTotalTimesPlayed() = prefs.edit().putInt("launches", 0).apply()

    /**
     * Returned as ints in ascending order: a stored {"1019", "1016"} gives [1016, 1019].
     */
    fun getShelfBookIds() = prefs.getStringSet("shelf", emptySet())!!.map { it.toInt() }.sorted()

    fun addShelfBookId(bookId: Int) = addTo("shelf", bookId)

    /**
     * Null when the book has no saved position.
     */
    fun getLastOpenedDetail(bookId: Int) = prefs.getString("position_$bookId", null)?.let { Bookmark.parse(it) }

    fun setLastOpenedDetail(position: Bookmark) = prefs.edit().putString("position_${position.bookId}", "$position").apply()

    fun getBookmarks() = prefs.getStringSet("bookmarks", emptySet())!!.map { Bookmark.parse(it) }

    fun addBookmark(bookmark: Bookmark) = addTo("bookmarks", bookmark)

    fun getLastHeardBookId() = prefs.getInt("last_heard", 0)

    fun setLastHeardBookId(bookId: Int) = prefs.edit().putInt("last_heard", bookId).apply()

    fun getFCMDeviceToken() = prefs.getString("fcm_token", "")!!

    fun setFCMDeviceToken(token: String) = prefs.edit().putString("fcm_token", token).apply()

    /**
     * False when no network is active.
     */
    @Suppress("DEPRECATION")
    val isDeviceOnline
        get() = (getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true

    companion object {
        const val LAUNCHES_BEFORE_RATING = 5
    }
}
