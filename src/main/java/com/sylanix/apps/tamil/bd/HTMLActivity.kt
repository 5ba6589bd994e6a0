/*
 * Shows the page named by the notification_url extra in a WebView; a missing extra loads an empty
 * URL.
 */
package com.sylanix.apps.tamil.bd

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class HTMLActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply {
            loadUrl(intent.getStringExtra("notification_url").orEmpty())
        })
    }
}
