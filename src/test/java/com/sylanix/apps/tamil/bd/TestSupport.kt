/*
 * Shared Robolectric helpers. Tests set the cdn.url property through Cdn, then start an activity
 * with launch or launchMain. waitFor drains the main looper until the activity's views or dialogs
 * reach the state under test. Dialog, click and confirmMessage act on the most recent AlertDialog.
 * started reads the activity intents the app fired.
 */
package com.sylanix.apps.tamil.bd

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.ViewGroup
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetSocketAddress

/** Serves stubs/cdn to the app; down() points the app at a closed port. */
object Cdn {
    /**
     * Lazy, so the server starts on first up() and then stays up for the JVM; port 0 lets the OS
     * pick a free port.
     */
    private val server by lazy {
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val file = File("stubs/cdn" + exchange.requestURI.path)
                // Length -1 sends headers with no body, which suits the 404 case.
                exchange.sendResponseHeaders(if (file.isFile) 200 else 404, if (file.isFile) file.length() else -1)
                if (file.isFile) exchange.responseBody.write(file.readBytes())
                exchange.close()
            }
            start()
        }
    }

    fun up() = System.setProperty("cdn.url", "http://127.0.0.1:${server.address.port}")

    fun down() = System.setProperty("cdn.url", "http://127.0.0.1:9")
}

val app get() = RuntimeEnvironment.getApplication() as BookApplication

fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (true) {
        // Runs posted main-thread work before each check, so callbacks queued by the app take
        // effect.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        // Throws IllegalStateException once the 10000 ms deadline passes.
        check(System.currentTimeMillis() < end)
        Thread.sleep(20)
    }
}

/**
 * setup() drives the activity through create, start and resume until it is visible.
 */
fun <T : Activity> launch(type: Class<T>, extras: Intent.() -> Unit = {}): T =
    Robolectric.buildActivity(type, Intent(app, type).apply(extras)).setup().get()

fun launchMain(vararg extras: Pair<String, String>): MainActivity {
    app.setLatestUpdateInformed()
    return launch(MainActivity::class.java) { extras.forEach { putExtra(it.first, it.second) } }
}

fun content(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0)

fun shownList(activity: Activity): ListView {
    waitFor { content(activity) is ListView }
    return content(activity) as ListView
}

/**
 * Null when no dialog has been shown; a non-AlertDialog here causes a ClassCastException.
 */
val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog?

val dialogMessage get() = dialog?.findViewById<TextView>(android.R.id.message)?.text?.toString()?.takeIf { it.isNotEmpty() }

fun click(id: Int) {
    dialog!!.findViewById<android.view.View>(id)!!.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun confirmMessage(): String {
    // Waits for a non-empty message on a showing dialog, then presses its positive button.
    waitFor { dialogMessage != null && dialog!!.isShowing }
    return dialogMessage!!.also { click(android.R.id.button1) }
}

/**
 * The sequence ends when no intent is left, so first() then throws NoSuchElementException;
 * permission requests are skipped.
 */
fun started(): Intent = generateSequence { shadowOf(app).nextStartedActivity }
    .first { it.action != PackageManager.ACTION_REQUEST_PERMISSIONS }

/**
 * Drops the leading dot of a same-package name, e.g. ".MainActivity" becomes "MainActivity".
 */
fun startedName() = started().component!!.shortClassName.drop(1)
