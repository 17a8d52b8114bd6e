/*
 * The start: runs the app under Robolectric, this machine's Android host, on the data file that
 * -Ddata names, served by the stand-in from stubs/. It signs in as the WebView would, places a
 * widget as a launcher would, starts MainActivity (which refreshes) and prints what both show.
 */
package com.privovel.chatgptwidget

import java.io.File
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Example {
    @Test fun run() = serve(JSONObject(File(System.getProperty("data")).readText())).use {
        val widget = placeWidget()
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("画面:\n${shown(app.usage)}\nウィジェット:\n${shown(widget)}")
    }
}
