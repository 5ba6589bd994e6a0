/*
 * Helpers shared by the screens: store HTTP access, file download, JSON loading from storage or
 * assets, image loading, dialogs, list views and links. httpGetText and showImage start their own
 * worker threads and hand results to the UI thread with runOnUiThread. downloadFile blocks and
 * leaves threading to its caller.
 */
package com.sylanix.apps.tamil.bd

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.android.gms.ads.AdView
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

const val CDN = "https://cdn.bookstore.example"
/**
 * Books, thumbnails, audio files and articles.json are all fetched under this base.
 */
const val STORE_URL = "$CDN/books/store/tamil/"

/** Opens a URL; the JVM system property cdn.url, when set, stands in place of the CDN's address. */
fun openHttp(url: String): HttpURLConnection {
    // Only the CDN prefix is swapped; the rest of the path stays the same.
    val address = System.getProperty("cdn.url")?.let { url.replace(CDN, it) } ?: url
    return URL(address).openConnection() as HttpURLConnection
}

/** Saves the URL's body to the file, reporting the percentage done; blocks. */
fun downloadFile(url: String, file: File, progress: (Int) -> Unit) = try {
    val connection = openHttp(url)
    // Bytes go to a sibling .part file, so the target path appears only after the copy ends and
    // renameTo moves it there.
    val part = File(file.path + ".part").apply { parentFile?.mkdirs() }
    connection.inputStream.use { input ->
        part.outputStream().use { output ->
            val buffer = ByteArray(8192)
            var done = 0
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
                done += count
                // Skipped when the length is unknown (-1). For example, 4096 of 8192 bytes reports
                // 50.
                if (connection.contentLength > 0) progress(done * 100 / connection.contentLength)
            }
        }
    }
    // The result is renameTo's, so a failed rename also counts as a failed download.
    part.renameTo(file)
} catch (e: IOException) {
    false
}

/** Fetches the URL's text on a worker thread; the handler runs on the UI thread. */
fun Activity.httpGetText(url: String, handler: (success: Boolean, statusCode: Int, response: String?) -> Unit) = thread {
    val connection = openHttp(url)
    // 0 means no response at all, and it is the only case that reports failure; an error status
    // still counts as success.
    val code = runCatching { connection.responseCode }.getOrDefault(0)
    // Null when the body cannot be read, as with error statuses, where HttpURLConnection throws.
    val body = runCatching { connection.inputStream.bufferedReader().readText().trim() }.getOrNull()
    runOnUiThread { handler(code != 0, code, body) }
}

fun Activity.saveHttpGetJSON(url: String, folder: String, fileName: String, handler: (Boolean) -> Unit) = httpGetText(url) { _, _, body ->
    val json = runCatching { JSONObject(body!!) }.getOrNull()
    json?.let { File(File(filesDir, folder).apply { mkdirs() }, fileName).writeText(it.toString()) }
    handler(json != null)
}

fun Context.loadJSONObject(fileName: String) =
    File(filesDir, fileName).takeIf { it.exists() }?.let { JSONObject(it.readText()) }

fun Context.loadJSONObjectFromAssets(fileName: String) =
    runCatching { JSONObject(assets.open(fileName).bufferedReader().readText()) }.getOrNull()

fun Activity.showImage(url: String, view: ImageView) = thread {
    // Any failure is dropped, and the view keeps its current image.
    val bitmap = runCatching { openHttp(url).inputStream.use { BitmapFactory.decodeStream(it) } }.getOrNull()
    if (bitmap != null) runOnUiThread { view.setImageBitmap(bitmap) }
}

/** A dialog that only the OK button closes; the handler then runs. */
fun Activity.showMessage(title: String, message: String, handler: () -> Unit) {
    AlertDialog.Builder(this).setTitle(title).setMessage(message).setCancelable(false)
        .setPositiveButton("OK") { _, _ -> handler() }.show()
}

fun Fragment.showMessage(title: String, message: String, handler: () -> Unit) =
    requireActivity().showMessage(title, message, handler)

fun View.liteClickAnimation(activity: Activity, handler: () -> Unit) = setOnClickListener {
    // The fade only starts; handler runs at once without waiting for it to end.
    it.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in))
    handler()
}

@Suppress("DEPRECATION", "UNCHECKED_CAST")
fun <T : Serializable> Bundle.getSerializable(key: String, clazz: Class<T>) = getSerializable(key) as T

fun showBannerAds(container: ViewGroup, adView: AdView) {
    container.addView(adView)
    adView.loadAd()
}

fun openPlayStore(context: Context, packageName: String) = context.openLink("https://play.google.com/store/apps/details?id=$packageName")

fun Context.openLink(url: String) = startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

fun Activity.showPromoDialog(title: String?, description: String?, imageUrl: String?, handler: () -> Unit) {
    val image = ImageView(this)
    // The dialog opens at once, and the picture fills in when showImage's thread finishes.
    if (imageUrl != null) showImage(imageUrl, image)
    AlertDialog.Builder(this).setTitle(title).setMessage(description).setView(image)
        .setPositiveButton("Install") { _, _ -> handler() }.show()
}

fun Activity.showYoutube(videoId: String) = openLink("https://www.youtube.com/watch?v=$videoId")

/** Asks for a keyword; an empty one keeps the dialog open. */
fun Activity.showSearchDialog(handler: (String) -> Unit) {
    val input = EditText(this).apply { id = android.R.id.input }
    // The button's listener is set after show, because getButton returns the button only once the
    // dialog is shown. The new listener replaces the default one, which would dismiss the dialog.
    val dialog = AlertDialog.Builder(this).setTitle("Search books").setView(input)
        .setPositiveButton("Search", null).show()
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
        val keyword = input.text.toString().trim()
        if (keyword.isEmpty()) {
            input.error = "Enter a keyword"
        } else {
            dialog.dismiss()
            handler(keyword)
        }
    }
}

fun Context.listView(items: List<String>, handler: (Int) -> Unit) = ListView(this).apply {
    adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, items)
    setOnItemClickListener { _, _, position, _ -> handler(position) }
}

/**
 * Unpacked book files live here, and a zip unpacked into this folder is staged beside it as
 * books/<id>.zip.
 */
fun Context.bookFolder(bookId: Int) = File(filesDir, "books/$bookId")
