/* The app's start: a WebView to sign in on the service and the usage, refreshed on demand. */
package com.privovel.chatgptwidget

import android.app.Activity
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

class MainActivity : Activity() {
    lateinit var usage: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        usage = TextView(this)
        val refresh = Button(this).apply { text = "更新"; setOnClickListener { refresh() } }
        val web = WebView(this).apply {
            settings.javaScriptEnabled = true
            webViewClient = WebViewClient()
            loadUrl(UsageApi.base)
        }
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(refresh); addView(usage); addView(web)
        })
        refresh()
    }

    private fun refresh() = Thread {
        val r = UsageApi.fetchUsage()
        UsageWidget.show(this, r)
        runOnUiThread { usage.text = usageText(r, UsageColors::app) }
    }.start()
}
