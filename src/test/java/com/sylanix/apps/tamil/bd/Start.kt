/*
 * Launches MainActivity under Robolectric with native graphics, so drawing the window yields real
 * pixels. It then polls the main looper until the book list has rows, reads the action bar, tabs,
 * rows and latest dialog, and renders the decor view into a PNG.
 */
package com.sylanix.apps.tamil.bd

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** The app's start (README): MainActivity as launched; prints what it shows and saves target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        val activity = launch(MainActivity::class.java)
        // A lambda, so each call looks the RecyclerView up again; the wait below treats a missing
        // view as zero rows.
        val list = { activity.findViewById<RecyclerView>(R.id.books_list_rec) }
        // Fails after waitFor's ten-second limit if no row is ever laid out.
        waitFor { (list()?.childCount ?: 0) > 0 }
        val tabs = activity.findViewById<TabLayout>(R.id.main_tab_layout)
        println("${activity.supportActionBar!!.title}\nTabs: ${List(tabs.tabCount) { tabs.getTabAt(it)!!.text }}")
        println("Books: " + List(list().childCount) { list().getChildAt(it).findViewById<TextView>(R.id.txt_book_title).text })
        println("Message: $dialogMessage")
        val view = activity.window.decorView
        // The bitmap needs the decor view to be measured, since createBitmap rejects a zero width
        // or height.
        val screen = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(screen))
        // PNG is lossless, so the quality value 100 has no effect; the target directory must
        // already exist.
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
