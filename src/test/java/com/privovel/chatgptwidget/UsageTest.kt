package com.privovel.chatgptwidget

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.ViewGroup
import android.webkit.CookieManager
import android.widget.TextView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Serves [data], signed in with [cookie] as through the WebView. */
fun serve(data: JSONObject, cookie: String? = data.getString("cookie")) = StubServer(data).also {
    UsageApi.base = it.url
    cookie?.let { c -> CookieManager.getInstance().setCookie(it.url, c) }
}

/** Places a widget as a launcher would. */
fun placeWidget() = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
    .let { it.getViewFor(it.createWidget(UsageWidget::class.java, R.layout.widget)) as TextView }

/** Waits until [view] shows [part]. */
fun shown(view: TextView, part: String = ""): CharSequence {
    repeat(400) {
        shadowOf(Looper.getMainLooper()).idle()
        view.text.takeIf { it.isNotEmpty() && part in it }?.let { return it }
        Thread.sleep(25)
    }
    throw AssertionError("timed out: ${view.text}")
}

@RunWith(RobolectricTestRunner::class)
class UsageTest {
    private val data = JSONObject(File("stubs/usage.json").readText())
    private val now get() = System.currentTimeMillis() / 1000
    private val noLogin = "未ログイン（アプリを開いてログイン）"
    private val used = listOf(42.5, 85.0, 100.0, 10.0, 5.0)
    private fun colors(text: CharSequence) = (text as Spanned).getSpans(0, text.length, ForegroundColorSpan::class.java).map { it.foregroundColor }

    @Test fun fetchParsesEveryWindowShapeAfterRetryWithoutAccount() = serve(data).use {
        val r = UsageApi.fetchUsage()
        assertEquals(WindowInfo(42.5, 4102444800, "5時間枠"), r.primary)
        assertEquals(WindowInfo(85.0, 0, "週間枠"), r.secondary!!.copy(resetAt = 0))
        assertTrue(r.secondary!!.resetAt - now in 86399..86400)
        assertEquals(listOf("深い調査" to WindowInfo(100.0, 4102444800, "日枠"), "画像" to WindowInfo(10.0, 0, "2日枠"),
            "追加枠" to WindowInfo(5.0, 0, "枠")), r.extras)
        assertEquals("plus" to null, r.planType to r.error)
    }

    @Test fun fetchErrors() {
        serve(data, null).use { assertEquals(noLogin, UsageApi.fetchUsage().error) }
        serve(data, "other=1").use { assertEquals(noLogin, UsageApi.fetchUsage().error) }
        serve(data).use {
            UsageApi.base += "/gone"
            assertEquals("セッション取得失敗 HTTP 404（再ログイン）", UsageApi.fetchUsage().error)
        }
        data.getJSONObject("lacks").remove("tok-1")
        serve(data).use { assertEquals("usage取得失敗 HTTP 401", UsageApi.fetchUsage().error) }
        assertTrue(UsageApi.fetchUsage().error!!.startsWith("通信エラー: "))
    }

    @Test fun appShowsErrorThenRefreshShowsWindowsInAppColorsAndUpdatesWidget() = serve(data, null).use {
        val widget = placeWidget()
        val app = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertEquals(noLogin to noLogin, shown(app.usage).toString() to shown(widget).toString())
        CookieManager.getInstance().setCookie(it.url, data.getString("cookie"))
        (app.usage.parent as ViewGroup).getChildAt(0).performClick()
        val text = shown(app.usage, "プラン")
        assertTrue(text.lines()[0].matches(Regex("5時間枠 42.5% リセット \\d+/\\d+ \\d\\d:\\d\\d あと\\d+日\\d+時間")))
        assertEquals(listOf("5時間枠 42.5%", "週間枠 85.0%", "深い調査 日枠 100.0%", "画像 2日枠 10.0%", "追加枠 枠 5.0%", "プラン: plus"),
            text.lines().map { it.substringBefore(" リセット") })
        assertEquals(used.map(UsageColors::app), colors(text))
        assertEquals(text.toString(), shown(widget, "プラン").toString())
    }

    @Test fun widgetShowsWindowsInWidgetColorsAndTapOpensApp() = serve(data).use {
        val widget = placeWidget()
        assertEquals(used.map(UsageColors::widget), colors(shown(widget, "プラン")))
        widget.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.component!!.className)
    }

    @Test fun colorsByLevel() {
        val levels = listOf(80.0, 80.1, 100.0, Double.NaN)
        assertEquals(listOf(0x4DA3FF, 0xFACC15, 0xFF5252, 0x4DA3FF), levels.map { UsageColors.widget(it) and 0xFFFFFF })
        assertEquals(listOf(0x1565C0, 0xB7791F, 0xC62828, 0x1565C0), levels.map { UsageColors.app(it) and 0xFFFFFF })
    }

    @Test fun formatsResetAndRemaining() {
        assertEquals(listOf("", ""), listOf(UsageApi.fmtReset(0), UsageApi.fmtRemaining(0)))
        assertTrue(UsageApi.fmtReset(now).matches(Regex("リセット \\d\\d:\\d\\d")))
        assertTrue(UsageApi.fmtReset(4102444800).matches(Regex("リセット (12/31|1/1) \\d\\d:\\d\\d")))
        assertEquals(listOf("リセット時刻を過ぎています", "あと2日4時間", "あと1時間1分", "あと2分", "あと1分未満"),
            listOf(-10, 190000, 3700, 150, 30).map { UsageApi.fmtRemaining(now + it) })
    }
}
