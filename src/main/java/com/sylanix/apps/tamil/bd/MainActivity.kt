/*
 * Runs the app's home screen. After inflating the layout and asking for notification permission,
 * it decides in turn whether to show a one-time update message, act on notification extras, or
 * offer the rating dialog. A locally loaded StoreData drives the tabbed ViewPager2, whose fragment
 * list depends on whether the user's shelf holds any books. A remote version number is then
 * fetched to decide whether a newer store JSON should be downloaded. The toolbar menu, the back
 * press and notification extras all route to shared helpers such as showRateNowDialog,
 * openBookDetailActivity and the link openers, while a local messageShown flag keeps startup
 * dialogs from stacking.
 */
package com.sylanix.apps.tamil.bd

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import androidx.activity.addCallback
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.google.android.gms.ads.AdView
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.ktx.messaging
import com.sylanix.apps.tamil.bd.databinding.ActivityMainBinding
import com.sylanix.apps.tamil.bd.databinding.DialogExitBinding
import com.sylanix.apps.tamil.bd.databinding.DialogHelpUsBinding
import com.sylanix.apps.tamil.bd.databinding.DialogRateNowBinding
import com.sylanix.apps.tamil.bd.dialogs.ExitDialog
import com.sylanix.apps.tamil.bd.dialogs.HelpUsDialog
import com.sylanix.apps.tamil.bd.dialogs.RateNowDialog
import com.sylanix.apps.tamil.bd.fragments.AppListFragment
import com.sylanix.apps.tamil.bd.fragments.ArticlesMainFragment
import com.sylanix.apps.tamil.bd.fragments.BookListFragment
import com.sylanix.apps.tamil.bd.models.BookData
import com.sylanix.apps.tamil.bd.models.StoreData

class MainActivity : AppCompatActivity() {

    //region "App fields"
    private lateinit var activityBinding: ActivityMainBinding
    private lateinit var firebaseAnalytics: FirebaseAnalytics
    /**
     * Permissions checked by allPermissionGranted and requested together under request code 100
     * when any of them is missing.
     */
    val requiredPermission = arrayOf(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Assigned in onCreate from the Application object; every preference read or write in this
     * class (shelf ids, rating state, FCM token, last heard book) goes through it, so nothing that
     * uses it may run before that assignment.
     */
    lateinit var app: BookApplication
    //endregion

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // activityBinding is lateinit, so it must be assigned here before any later line reads it,
        // or an UninitializedPropertyAccessException is thrown.
        activityBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(activityBinding.root)

        // onCreate does not wait for the permission answer; the rest of the setup runs straight
        // after the request.
        if (!allPermissionGranted()) {
            //request the permission
            ActivityCompat.requestPermissions(this, requiredPermission, 100)
        }

        // Tracks whether a startup dialog has already been queued during this onCreate, so the
        // update message, the rate dialog and the store error message do not stack on top of each
        // other.
        var messageShown = false
        showBannerAds(activityBinding.adBannerMain, AdView(this))
        // Forces light mode for the whole app, whatever the system setting is.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // The cast assumes the manifest's application class is BookApplication; any other
        // Application type makes it throw ClassCastException.
        app = (application as BookApplication)
        firebaseAnalytics = Firebase.analytics

        // The token listener runs asynchronously and reads app, so app must already be assigned
        // before this call, as it is here.
        receiveDeviceFCMToken()

        activityBinding.toolbarMain.title = "முகப்பு"
        val color: Int = ContextCompat.getColor(this, R.color.colorAccent)
        activityBinding.toolbarMain.setTitleTextColor(color)
        // BlendModeColorFilter exists only from API 29, so older devices fall back to the
        // PorterDuff overload; on both paths a null overflow icon skips the tint.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Do something for Q and above versions
            activityBinding.toolbarMain.overflowIcon?.colorFilter =
                BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        }  else {
            // do something for phones running an SDK before Q
            //this is deprecated in API 29.
            activityBinding.toolbarMain.overflowIcon?.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }

        // Makes the toolbar the action bar, which is where onCreateOptionsMenu inflates its menu.
        setSupportActionBar(activityBinding.toolbarMain)

        // The flag is saved right after the dialog is queued, not in its callback, so the message
        // counts as seen even if the user leaves without answering it.
        if (!app.getLatestUpdateInformed()) {
            showMessage(
                "வணக்கம் அன்பரே",
                "உங்களுக்கு மிகவும் பிடித்த இந்த செயலியை, நாங்கள் Java தொழில்நுட்பத்தின் அடுத்த தலைமுறையான Kotlin என்கிற தொழில்நுட்பத்தில் மாற்றியுள்ளோம்.\n" +
                        "\n" +
                        "இதனால் தாங்கள் முன்பே Download செய்த புத்தகங்கள் மற்றும் தங்களது Bookmark ஆகியவகைகளை இழக்க நேரிடும்.\n" +
                        "\n" +
                        "தயவுகூர்ந்து இதை பொறுத்து மீண்டும் தங்களுக்கு பிடித்தமான புத்தகங்களை Download செய்யுமாறு வேண்டிக்கொள்கிறோம். நன்றி அன்பரே!.."
            ) {
                // Nothing to process here
            }

            app.setLatestUpdateInformed()
            messageShown = true
        }

        //on a first start only, if the message is not shown
        //and the notification handled flag is false
        if (savedInstanceState == null && !messageShown && !handleNotifications()) {
            // Reached only on a fresh start, not a recreation such as rotation, when no update
            // message was queued and handleNotifications found a recognised extra. Because &&
            // short-circuits, handleNotifications itself runs only when the first two checks pass,
            // so notification extras are ignored on recreation and on the run that shows the
            // update message.
            if (app.canRatingNowShown()) {
                //first if this dialog has been shown, then there is no need to show rating dialog
                showRateNowDialog()
                messageShown = true
            }
        }

        // Replaces the default back behaviour: back never closes the activity directly but shows
        // ExitDialog, and only the callback passed to setDialog calls finish.
        onBackPressedDispatcher.addCallback {
            val exitDialogBinding = DialogExitBinding.inflate(layoutInflater)
            val exitDialog = ExitDialog(this@MainActivity, exitDialogBinding)
            exitDialog.show()
            exitDialog.setDialog({
                finish()
            })
        }

        // A null store means StoreData.load gave nothing, so no tabs are built and the version
        // check is skipped.
        val store = getStore()
        if (store != null) {
            prepareTabs(store)

            //check if the store version has changed...
            this.httpGetText("https://cdn.bookstore.example/books/store/tamil/book_storev2_version_tam.txt")
            {success, statusCode, response ->
                if (success && statusCode == 200 && response != null) {
                    // The body must be digits only, because toIntOrNull does not trim. Example: a
                    // body of 12 with store.version 11 starts a download; 11, 10, or a body with a
                    // trailing newline or other text gives no download.
                    val serverVersionCode = response.toIntOrNull()
                    if (serverVersionCode != null && serverVersionCode > store.version) {
                        // The result callback is empty, and the tabs already built above from the
                        // current store are not rebuilt here.
                        saveHttpGetJSON("https://cdn.bookstore.example/books/store/tamil/storev2.json", "", "storev2.json")
                        { }
                    }
                }
            }
        } else {
            // If the update message was already queued in this run, no error dialog is shown and
            // the activity stays open with no tabs.
            if (!messageShown) {
                showMessage(
                    "மன்னிக்கவும்",
                    "தங்கள் மொபைலில் எங்களால் இந்த செயலியை இயக்க முடியவில்லை, தயவு செய்து Play Store-ல் மீண்டும் பதிவிறக்கம் செய்து உபயோகிக்கவும்."
                ) {
                    // finish runs only from the message callback, so the activity stays open until
                    // the user responds.
                    openPlayStore(this, packageName)
                    finish()
                }
            }
        }
    }

    /**
     * Returns false at the first permission that is not granted; with an empty requiredPermission
     * array it returns true.
     */
    private fun allPermissionGranted(): Boolean {
        for (item in requiredPermission) {
            if (ContextCompat.checkSelfPermission(baseContext, item) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }

        return true
    }

    /**
     * Builds the tab titles and the fragment factory from the same rules, so the two must stay in
     * step. Tab order is an optional library tab (only when the shelf has books), category 0,
     * articles, audio books, the remaining categories, and the other-apps tab last.
     * data.categories must hold at least one entry, or categories[0] throws.
     */
    private fun prepareTabs(data: StoreData) {
        val tabItems = ArrayList<String>()
        // Read once here; getItemCount and the branch in createFragment use this snapshot, so
        // whether the library tab exists is fixed until prepareTabs runs again.
        val books: Array<BookData> = data.getBooks(app.getShelfBookIds())
        if (books.isNotEmpty()) {
            tabItems.add("தங்கள் லைப்ரரி")
        }

        tabItems.add(data.categories[0].name)
        tabItems.add("கட்டுரைகள்")
        tabItems.add("Audio books")
        // Adds every category after the first, keeping their order.
        tabItems.addAll(data.categories.filterIndexed { index, _ -> index != 0 }.map { it.name })
        tabItems.add("எமது பிற செயலிகள்")

        //setting up of the adapter
        val pagerAdapter = object: FragmentStateAdapter(this){
            override fun getItemCount(): Int {
                return tabItems.size
            }

            // Example with categories A, B, C and an empty shelf: titles are A, articles, Audio
            // books, B, C, other apps (size 6). Position 3 maps to category 3-2=1 (B), 4 to C and
            // 5 to the apps list. With shelf books every tab shifts right by one and the offset
            // becomes 3.
            override fun createFragment(position: Int): Fragment {
                if (books.isEmpty()) {
                    return when (position) {
                        0 -> {
                            BookListFragment.newInstance(data.getCategoryBooks(position), false)
                        }

                        1 -> {
                            ArticlesMainFragment.newInstance()
                        }

                        2 -> {
                            BookListFragment.newInstance(data.audioBooks, false)
                        }

                        // The when branches are tried in order, so this last-position check only
                        // matters above position 2. With a single category and no shelf, size is 4
                        // and position 3 reaches the apps list here before else.
                        tabItems.size -1 -> {
                            AppListFragment.newInstance(data.promotions)
                        }

                        else -> {
                            BookListFragment.newInstance(data.getCategoryBooks(position-2), false)
                        }
                    }
                } else {
                    return when (position) {
                        0 -> {
                            // The only fragment created with true, which marks it as the shelf
                            // list that onTabSelected refreshes.
                            BookListFragment.newInstance(books, true)
                        }

                        1 -> {
                            BookListFragment.newInstance(data.getCategoryBooks(0), false)
                        }

                        2 -> {
                            ArticlesMainFragment.newInstance()
                        }

                        3 -> {
                            BookListFragment.newInstance(data.audioBooks, false)
                        }

                        tabItems.size -1 -> {
                            AppListFragment.newInstance(data.promotions)
                        }

                        else -> {
                            BookListFragment.newInstance(data.getCategoryBooks(position-3), false)
                        }
                    }
                }
            }
        }


        activityBinding.mainViewPager.adapter = pagerAdapter
        // The mediator labels each tab from tabItems by position, so the list order and the
        // adapter's positions must match.
        TabLayoutMediator(activityBinding.mainTabLayout, activityBinding.mainViewPager) { tab, position ->
            tab.text = tabItems[position]
        }.attach()

        activityBinding.mainTabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
                // Selecting position 0 or 1 re-reads the shelf ids and, when any exist, pushes the
                // current shelf books into the fragment at position 0.
                if (tab?.position == 0 || tab?.position == 1) {
                    //update books on shelf...
                    val shelfBooks = data.getBooks(app.getShelfBookIds())
                    if (shelfBooks.isNotEmpty()) {
                        // FragmentStateAdapter tags its fragments "f" plus the item id, and the
                        // default item id is the position, so this finds the position 0 fragment
                        // only once it has been created. The isShelf check skips it when position
                        // 0 is a category list because the shelf was empty when the tabs were
                        // built.
                        val fragment = supportFragmentManager.findFragmentByTag("f" + 0) as? BookListFragment
                        if (fragment != null && fragment.isShelf) {
                            //showing book list
                            fragment.setBooks(shelfBooks)
                        }
                    }
                }
            }

            override fun onTabUnselected(tab: TabLayout.Tab?) {}
            override fun onTabReselected(tab: TabLayout.Tab?) {}
        })
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.action_bar_menus, menu)
        // Returning true makes the inflated menu visible.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.itemId) {
            R.id.action_rate_app -> {
                showRateNowDialog()
            }

            R.id.action_help -> {
                //open the HelpUs dialog
                val helpUsBinding = DialogHelpUsBinding.inflate(layoutInflater)
                val helpUsDialog = HelpUsDialog(this, helpUsBinding)
                helpUsDialog.show()
                // The three callbacks go, in order, to rating, mail and the developer page,
                // reusing the same helpers as the direct menu items.
                helpUsDialog.setDialog({
                    showRateNowDialog()
                }, {
                    mailNow()
                }, {
                    openPlayStoreChannel()
                })
            }

            R.id.action_last_heard ->  {
                openLastHeardPage()
            }

            R.id.action_last_read -> {
                openLastReadPage(1015)
            }

            R.id.action_bookmark -> {
                startActivity(Intent(this, BookmarkActivity::class.java))
            }

            R.id.action_mail -> {
                mailNow()
            }

            R.id.action_facebook -> {
                openFaceBook()
            }

            R.id.action_more_apps -> {
                openPlayStoreChannel()
            }

            R.id.action_search -> {
                // The callback receives the entered keyword and passes it to StoreSearchActivity
                // under the extra key keyword.
                showSearchDialog { keyword ->
                    //Intent to start the store search activity.
                    val searchIntent = Intent(this, StoreSearchActivity::class.java)
                    searchIntent.putExtra("keyword", keyword)
                    startActivity(searchIntent)
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Fetches the FCM token asynchronously; on failure it only logs, and the stored token stays
     * unchanged.
     */
    private fun receiveDeviceFCMToken() {
        FirebaseMessaging.getInstance().token.addOnCompleteListener(OnCompleteListener { task ->
            if (!task.isSuccessful) {
                Log.d("WHILOGS_DEVICE_TOKEN", "getInstanceId failed", task.exception)
                return@OnCompleteListener
            }

            // Get new FCM registration token
            val token = task.result

            // If the current token is empty, that means we haven't subscribed yet
            if (app.getFCMDeviceToken().isEmpty()) {
                // Subscribe to the required topic...
                val fireBaseMessaging = Firebase.messaging
                // Topics are subscribed only while no token is stored. Once setFCMDeviceToken
                // saves one, later launches skip subscribing, even if the token itself later
                // changes.
                fireBaseMessaging.subscribeToTopic("TamilUtilsV1")
                fireBaseMessaging.subscribeToTopic("TamilArticlesV1")
                fireBaseMessaging.subscribeToTopic("TamilUtilAppsV1")
                app.setFCMDeviceToken(token.toString())
            }
        })
    }

    /**
     * Does nothing when the store cannot be loaded or has no book with that id, so callers that
     * pass an unknown id get no feedback.
     */
    private fun openBookDetailActivity(bookId: Int) {
        val store = getStore()
        if (store != null) {
            val book = store.getBook(bookId)
            if (book != null) {
                val bookDetailIntent = Intent(this, BookDetailActivity::class.java)
                bookDetailIntent.putExtra("book", book)
                startActivity(bookDetailIntent)
            }
        }
    }

    /**
     * Checks the launch intent's extras in a fixed order and acts only on the first recognised
     * key: app_id, is_youtube, audio_books, books, html_link, then tamil_articles. app_id and
     * html_link must hold a non-null string, while the others only need to be present. Each
     * recognised key returns true even when its id is missing or not a number, which still stops
     * the rate dialog in onCreate.
     */
    private fun handleNotifications(): Boolean {
        //check if this intent has got something to do on notification
        val bundle = intent.extras
        if (bundle != null && bundle.getString("app_id") != null) {
            //display the promotion dialog
            val appId = bundle.getString("app_id")
            val title = bundle.getString("app_title")
            val description = bundle.getString("app_description")
            val imageUrl = bundle.getString("app_image_url")

            showPromoDialog(title, description, imageUrl) {
                //Open the play store page of the promoted app
                openPlayStore(this, appId!!.trim())
            }

            return true
        }

        //youtube video
        if ((bundle != null) && (bundle.containsKey("is_youtube"))) {
            val videoId = bundle.getString("id")
            if (videoId != null) {
                showYoutube(videoId)
            }

            return true
        }

        //audio books
        if ((bundle != null) && (bundle.containsKey("audio_books"))) {
            val bookId = bundle.getString("audio_book_id")
            if (bookId != null) {
                val bookIdNo = bookId.toIntOrNull()
                if (bookIdNo != null) {
                    // A book id already on the shelf opens straight in the player; any other id
                    // goes through openBookDetailActivity, which does nothing for an id not in the
                    // store.
                    if (app.getShelfBookIds().contains(bookIdNo)) {
                        val audioBookIntent = Intent(this, AudioPlayerActivity::class.java)
                        audioBookIntent.putExtra("bookId", bookIdNo)
                        startActivity(audioBookIntent)
                    } else {
                        openBookDetailActivity(bookIdNo)
                    }
                }
            }

            return true
        }

        //books
        if ((bundle != null) && (bundle.containsKey("books"))) {
            val bookId = bundle.getString("book_id")
            if (bookId != null) {
                val bookIdNo = bookId.toIntOrNull()
                if (bookIdNo != null) {
                    if (app.getShelfBookIds().contains(bookIdNo)) {
                        startActivity(BookReaderActivity.intent(this, bookIdNo, "2022", app.getLastOpenedDetail(bookIdNo)))
                    } else {
                        openBookDetailActivity(bookIdNo)
                    }

                }
            }

            return true
        }

        //show an html link
        if (bundle != null && bundle.getString("html_link") != null) {
            val htmlLink = bundle.getString("html_link")
            val htmlIntent = Intent(this, HTMLActivity::class.java)
            htmlIntent.putExtra("notification_url", htmlLink)
            startActivity(htmlIntent)
            return true
        }

        //check if this is an articles notifications
        //currently there are four types available...
        if ((bundle != null) && (bundle.containsKey("tamil_articles"))) {

            //first check whether a tag has been notified
            val tagId = bundle.getString("tag_id")
            // Unlike the earlier checks, this branch does not stop at the first match: each of
            // tag_id, category_id, keyword and article_id that is present and valid starts its own
            // activity, so one notification can open several screens, stacked in this order.
            val tagIdInInt = tagId?.toIntOrNull()

            if (tagIdInInt != null) {
                //show the notification page here
                val intentToArticleList = Intent(this, ArticleListActivity::class.java)
                intentToArticleList.putExtra("tag_id", tagIdInInt)
                startActivity(intentToArticleList)
            }

            //check for category id notifications here...
            val categoryId = bundle.getString("category_id")
            val categoryIdInInt = categoryId?.toIntOrNull()
            if (categoryIdInInt != null) {
                //show the notification page here
                val intentToArticleList = Intent(this, ArticleListActivity::class.java)
                intentToArticleList.putExtra("category_id", categoryIdInInt)
                startActivity(intentToArticleList)
            }

            //check for search keyword notifications here...
            val keyword = bundle.getString("keyword")
            if (keyword != null) {
                //show the keyword page here
                val intentToArticleList = Intent(this, ArticleListActivity::class.java)
                intentToArticleList.putExtra("search", keyword)
                startActivity(intentToArticleList)
            }

            //Check if any article has been clicked
            val articleId = bundle.getString("article_id")
            val articleIdNo = articleId?.toIntOrNull()
            if (articleIdNo != null) {
                //Handle that here
                val intentToArticleDetail = Intent(this, ArticleViewActivity::class.java)
                intentToArticleDetail.putExtra("article_id", articleIdNo)
                startActivity(intentToArticleDetail)
            }

            return true
        }

        return false
    }

    /**
     * Shared by the startup check, the menu and the help dialog. The callbacks given to setDialog
     * are, in order, one that opens the store page and records the user as rated, one that resets
     * the play counter, and one that records a refusal.
     */
    private fun showRateNowDialog() {
        val rateNowDialogBinding = DialogRateNowBinding.inflate(layoutInflater)
        val rateNowDialog = RateNowDialog(this, rateNowDialogBinding)
        rateNowDialog.show()
        rateNowDialog.setDialog({
            openPlayStore(this, packageName)
            app.setUserRated()
        }, {
            app.resetTotalTimesPlayed()
        }, {
            app.setUserDenied()
        })
    }

    /**
     * ACTION_SENDTO with a mailto URI is matched only by apps that handle that scheme; if none is
     * installed, startActivity throws ActivityNotFoundException.
     */
    private fun mailNow() = startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:contact@bookstore.example")))

    private fun openPlayStoreChannel() = openLink("https://play.google.com/store/apps/developer?id=Sylanix")

    private fun openFaceBook() = openLink("https://www.facebook.com/sylanix")

    /** A book on the shelf opens in the reader at its saved position, any other its detail page. */
    private fun openLastReadPage(bookId: Int) {
        if (app.getShelfBookIds().contains(bookId)) {
            // published is null when the store cannot be loaded or lacks the book, and that null
            // is passed on to the reader intent.
            startActivity(BookReaderActivity.intent(this, bookId, getStore()?.getBook(bookId)?.published, app.getLastOpenedDetail(bookId)))
        } else {
            openBookDetailActivity(bookId)
        }
    }

    private fun openLastHeardPage() {
        val bookId = app.getLastHeardBookId()
        // A stored id of 0 is treated as meaning no audio book has been heard yet.
        if (bookId == 0) {
            showMessage("Sorry", "No audio book heard yet.") {}
        } else {
            startActivity(Intent(this, AudioPlayerActivity::class.java).putExtra("bookId", bookId))
        }
    }

    /**
     * Calls StoreData.load on every use rather than keeping a field, so onCreate,
     * openBookDetailActivity and openLastReadPage each make their own call.
     */
    private fun getStore(): StoreData? = StoreData.load(this)
}
