/*
 * Robolectric tests that run the app's screens end to end. They start activities, click views and
 * menu items, then check the intents started, the dialogs shown and what BookApplication has
 * stored. Tests that call Cdn.up expect store fetches and downloads to succeed, and after Cdn.down
 * they expect the internet message. The private helpers read the main screen's tabs, pager pages,
 * list sizes and buttons.
 */
package com.sylanix.apps.tamil.bd

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.*
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.firebase.messaging.FirebaseMessaging
import com.sylanix.apps.tamil.bd.fragments.BookListFragment
import com.sylanix.apps.tamil.bd.models.Bookmark
import com.sylanix.apps.tamil.bd.models.StoreData
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppTest {
    private fun tabs(activity: MainActivity) = activity.findViewById<TabLayout>(R.id.main_tab_layout)

    /**
     * ViewPager2's adapter tags its fragments "f" plus the position, so the page's view can be
     * found once waitFor sees it created.
     */
    private fun shown(activity: MainActivity, position: Int): View {
        activity.findViewById<ViewPager2>(R.id.main_view_pager).setCurrentItem(position, false)
        waitFor { activity.supportFragmentManager.findFragmentByTag("f$position")?.view != null }
        return activity.supportFragmentManager.findFragmentByTag("f$position")!!.requireView()
    }

    private fun count(view: View) = (view as RecyclerView).adapter!!.itemCount

    private fun button(activity: android.app.Activity, id: Int) = activity.findViewById<Button>(id)

    @Test
    fun launchShowsTheStoreTabsAndTheShelfLeadsOnceItHasBooks() {
        var activity = launchMain()
        assertEquals(listOf("நாவல்கள்", "கட்டுரைகள்", "Audio books", "கவிதைகள்", "இலக்கியம்", "எமது பிற செயலிகள்"),
            List(6) { tabs(activity).getTabAt(it)!!.text })
        assertEquals(listOf(2, 2, 1), listOf(0, 2, 3).map { count(shown(activity, it)) })
        assertEquals(1, activity.findViewById<ViewGroup>(R.id.ad_banner_main).childCount)
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        // Shelving a book changes the first tab's label on the next launch, and that tab lists the
        // one shelved book.
        app.addShelfBookId(1019)
        activity = launchMain()
        assertEquals("தங்கள் லைப்ரரி", tabs(activity).getTabAt(0)!!.text)
        assertEquals(listOf(1, 1), listOf(4, 0).map { count(shown(activity, it)) })
        app.addShelfBookId(1016)
        // Leaving the shelf tab and coming back must show the book shelved in the meantime.
        tabs(activity).getTabAt(1)!!.select()
        tabs(activity).getTabAt(0)!!.select()
        assertEquals(2, count(shown(activity, 0)))
    }

    @Test
    fun updateMessageOnceThenRatingPromptThenExitDialog() {
        launch(MainActivity::class.java)
        // The update message shows only on the first launch, so the second launch finds no dialog.
        assertTrue(dialogMessage!!.contains("Kotlin"))
        ShadowDialog.reset()
        launch(MainActivity::class.java)
        assertNull(dialog)
        // Each onCreate call adds one launch, which pushes the count past LAUNCHES_BEFORE_RATING
        // so the next launch prompts for a rating.
        repeat(BookApplication.LAUNCHES_BEFORE_RATING) { app.onCreate() }
        val activity = launchMain()
        click(R.id.btn_rate_later)
        // Choosing later must make the prompt no longer due right away.
        assertFalse(app.canRatingNowShown())
        // Back opens the exit dialog, whose yes finishes the activity.
        activity.onBackPressedDispatcher.onBackPressed()
        click(R.id.btn_exit_yes)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun newerStoreIsUsedOnTheNextStartAndTheTokenIsSaved() {
        Cdn.up()
        launchMain()
        // The saved store file and the push token both arrive asynchronously, so the test waits
        // for them.
        waitFor { File(app.filesDir, "storev2.json").exists() && app.getFCMDeviceToken().isNotEmpty() }
        // A second launch reads the saved store, whose first tab lists three books.
        assertEquals(3, count(shown(launchMain(), 0)))
        assertEquals(3, FirebaseMessaging.getInstance().subscribedTopics.size)
    }

    @Test
    fun menuItemsOpenTheirScreens() {
        val menu = shadowOf(launchMain())
        menu.clickMenuItem(R.id.action_search)
        // The first click, with the field still empty, keeps the dialog open, so the field can be
        // filled and the search sent.
        click(android.R.id.button1)
        dialog!!.findViewById<EditText>(android.R.id.input)!!.setText("கல்கி")
        click(android.R.id.button1)
        assertEquals("கல்கி", started().getStringExtra("keyword"))
        menu.clickMenuItem(R.id.action_last_read)
        // With an empty shelf, last read leads to BookDetailActivity rather than the reader.
        assertEquals("BookDetailActivity", startedName())
        app.addShelfBookId(1015)
        app.setLastOpenedDetail(Bookmark(1015, 1, 0, 0))
        menu.clickMenuItem(R.id.action_last_read)
        // The saved position's section index travels to the reader as the sectionId extra.
        assertEquals(1, started().getIntExtra("sectionId", 0))
    }

    @Test
    fun notificationsOpenTheirTargets() {
        launchMain("app_id" to "com.example.app")
        click(android.R.id.button1)
        assertTrue(started().data.toString().endsWith("com.example.app"))
        app.addShelfBookId(1017)
        launchMain("audio_books" to "1", "audio_book_id" to "1017")
        assertEquals("AudioPlayerActivity", startedName())
        app.setLastOpenedDetail(Bookmark(1017, 0, 1, 0))
        launchMain("books" to "1", "book_id" to "1017")
        assertEquals(1, started().getIntExtra("chapterId", 0))
        launchMain("html_link" to "https://example.com/").recreate()
        assertEquals("HTMLActivity", startedName())
        launchMain("tamil_articles" to "1", "tag_id" to "5", "article_id" to "11")
        assertEquals(11, started().getIntExtra("article_id", 0))
        assertEquals(5, started().getIntExtra("tag_id", 0))
    }

    @Test
    fun listsOpenDetailPlayerStorePageAndArticles() {
        Cdn.up()
        val activity = launchMain()
        val fragment = BookListFragment.newInstance(emptyArray(), false)
        activity.supportFragmentManager.beginTransaction().add(fragment, null).commitNow()
        val book = StoreData.load(app)!!.getBook(1015)!!
        // bookClicked with true starts BookDetailActivity; once the book is shelved, false starts
        // the audio player.
        fragment.bookClicked(book, true)
        assertEquals("BookDetailActivity", startedName())
        app.addShelfBookId(1015)
        fragment.bookClicked(book, false)
        assertEquals("AudioPlayerActivity", startedName())
        // Clearing the active network makes isDeviceOnline false, and the next click then shows
        // the internet message.
        shadowOf(app.getSystemService(android.net.ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        fragment.bookClicked(book, false)
        assertEquals("Please Check your internet connection and try again", confirmMessage())
        (shown(activity, 5) as ListView).performItemClick(null, 0, 0)
        assertTrue(started().data.toString().endsWith("com.sylanix.apps.tamil.quiz"))
        val articles = shown(activity, 1) as ViewGroup
        // The articles tab adds its list only after Articles.load calls back, so the test waits
        // for the frame's one child.
        waitFor { articles.childCount == 1 }
        (articles.getChildAt(0) as ListView).performItemClick(null, 1, 0)
        assertEquals(2, started().getIntExtra("category_id", 0))
    }

    @Test
    fun detailDownloadsTheBookOntoTheShelfOrSaysItFailed() {
        Cdn.up()
        // Launches the detail screen for a store book and presses its read button, which downloads
        // because the book is not yet shelved.
        fun download(bookId: Int) = button(launch(BookDetailActivity::class.java) {
            putExtra("book", StoreData.load(app)!!.getBook(bookId))
        }, R.id.btn_book_read).performClick()
        download(1016)
        assertEquals(app.getString(R.string.assets_downloaded_message), confirmMessage())
        assertEquals(listOf(1016), app.getShelfBookIds())
        assertEquals("BookReaderActivity", startedName())
        Cdn.down()
        download(1019)
        assertEquals(app.getString(R.string.check_internet_message), confirmMessage())
    }

    @Test
    fun readerFetchesMissingFilesRendersEachCommandPagesOnAndBookmarks() {
        Cdn.up()
        launch(BookmarkActivity::class.java)
        assertEquals("No bookmarks yet.", confirmMessage())
        // The reader's first launch finds no book.json, so it downloads the zip first.
        val activity = launch(BookReaderActivity::class.java) { putExtra("bookId", 1015) }
        confirmMessage()
        val page = activity.findViewById<ViewGroup>(R.id.page_container)
        fun text(i: Int) = page.getChildAt(i) as TextView
        assertEquals(listOf(26f, 17f, 22f, 17f), List(4) { text(it).textSize })
        // Typeface styles 1, 2 and 0 are BOLD, ITALIC and NORMAL, so the first four views are
        // bold, italic, bold and normal.
        assertEquals(listOf(1, 2, 1, 0), List(4) { text(it).typeface.style })
        assertNotNull((page.getChildAt(5) as ImageView).drawable)
        val next = button(activity, R.id.btn_next_page)
        repeat(3) { next.performClick() }
        // Three steps from index 0 reach index 3, the first page of section 1, which is saved as
        // soon as it is shown.
        assertEquals(Bookmark(1015, 1, 0, 0), app.getLastOpenedDetail(1015))
        button(activity, R.id.btn_bookmark).performClick()
        button(activity, R.id.btn_prev_page).performClick()
        assertEquals("இரண்டாம் அத்தியாயம்", text(0).text)
        shownList(launch(BookmarkActivity::class.java)).performItemClick(null, 0, 0)
        // The bookmark made at section 1 opens the reader with that section.
        assertEquals(1, started().getIntExtra("sectionId", 0))
    }

    @Test
    fun playerDownloadsOncePlaysAndPauses() {
        Cdn.up()
        // Gives every media source a 1000 ms duration, so prepare and start work in the shadow
        // player.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val player = launch(AudioPlayerActivity::class.java) { putExtra("bookId", 1015) }
        val button = content(player) as Button
        confirmMessage()
        // After the download the player starts by itself through toggle, so the button reads
        // Pause.
        assertEquals("Pause", button.text)
        button.performClick()
        assertEquals("Play", button.text)
        shadowOf(launchMain()).clickMenuItem(R.id.action_last_heard)
        // setLastHeardBookId ran in onCreate, so the last heard menu reopens book 1015.
        assertEquals(1015, started().getIntExtra("bookId", 0))
        Cdn.down()
        launch(AudioPlayerActivity::class.java) { putExtra("bookId", 1017) }
        // Book 1017 has no local file, so with the store down its download fails.
        assertEquals(app.getString(R.string.check_internet_message), confirmMessage())
    }

    @Test
    fun searchHtmlAndArticlePagesShowTheirContent() {
        Cdn.up()
        fun found(keyword: String) = launch(StoreSearchActivity::class.java) { putExtra("keyword", keyword) }
            .findViewById<RecyclerView>(R.id.books_list_rec)?.adapter?.itemCount
        assertEquals(listOf(2, 1), listOf("கல்கி", "திருக்குறள்").map { found(it) })
        found("xyz")
        assertEquals("No book matches \"xyz\".", confirmMessage())
        val html = launch(HTMLActivity::class.java) { putExtra("notification_url", "https://example.com/") }
        assertEquals("https://example.com/", shadowOf(content(html) as WebView).lastLoadedUrl)
        shownList(launch(ArticleListActivity::class.java) { putExtra("tag_id", 5) }).performItemClick(null, 1, 0)
        assertEquals(21, started().getIntExtra("article_id", 0))
        assertEquals(1, shownList(launch(ArticleListActivity::class.java) { putExtra("search", "நிலா") }).count)
        val article = launch(ArticleViewActivity::class.java) { putExtra("article_id", 11) }
        // ArticleViewActivity sets its title only after the article fetch returns, hence the wait.
        waitFor { article.title == "சோழர்கள்" }
    }
}
