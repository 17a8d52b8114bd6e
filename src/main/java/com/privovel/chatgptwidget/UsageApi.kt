/*
 * Fetches ChatGPT usage limits using only the cookies the WebView's CookieManager holds for
 * chatgpt.com, and formats reset times for display. fetchUsage drives the flow: the cookies go to
 * the session endpoint, and the returned accessToken and account id become headers for the usage
 * endpoint. parse then turns that JSON into a UsageResult through window and labelFor. Every
 * failure, whether thrown or HTTP, ends as a UsageResult with null windows and an error text.
 * fmtReset and fmtRemaining take the epoch seconds stored in each window.
 */
package com.privovel.chatgptwidget

import android.webkit.CookieManager
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONObject

/** WebViewのcookieだけで /api/auth/session → accessToken → wham/usage を取得。 */
object UsageApi {
    /** The service's base URL; the start and the tests point it at the local stand-in. */
    var base = "https://chatgpt.com"
    private const val UA = "Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/126.0 Mobile Safari/537.36"

    /**
     * Returns the status code and body. A non-2xx response is read from errorStream, and a missing
     * stream yields an empty body. Caller headers are set last, so they override the default
     * User-Agent or Accept.
     */
    private fun httpGet(urlStr: String, headers: Map<String, String>): Pair<Int, String> {
        val conn = (URL(urlStr).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15000
            readTimeout = 15000
            setRequestProperty("User-Agent", UA)
            setRequestProperty("Accept", "application/json")
            for ((k, v) in headers) setRequestProperty(k, v)
        }
        try {
            val code = conn.responseCode
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.let { BufferedReader(InputStreamReader(it)).use { r -> r.readText() } } ?: ""
            return code to body
        } finally {
            conn.disconnect()
        }
    }

    fun fetchUsage(): UsageResult {
        return try {
            val cookiesStr = CookieManager.getInstance().getCookie(base)
                ?: return UsageResult(null, null, emptyList(), null, "未ログイン（アプリを開いてログイン）")

            val (sc, sbody) = httpGet("$base/api/auth/session", mapOf("Cookie" to cookiesStr))
            if (sc !in 200..299) {
                return UsageResult(null, null, emptyList(), null, "セッション取得失敗 HTTP $sc（再ログイン）")
            }
            val sj = JSONObject(sbody)
            val accessToken = sj.optString("accessToken")
            // optString gives an empty string when the key is missing, so this also covers a
            // session JSON without accessToken.
            if (accessToken.isEmpty()) {
                return UsageResult(null, null, emptyList(), null, "未ログイン（アプリを開いてログイン）")
            }
            val acc = sj.optJSONObject("account")
            // The account object's id is preferred, and the user id is used only when there is no
            // account object.
            val accountId = acc?.optString("id") ?: sj.optJSONObject("user")?.optString("id")

            val headers = mutableMapOf("Authorization" to "Bearer $accessToken", "Cookie" to cookiesStr)
            if (!accountId.isNullOrEmpty()) headers["chatgpt-account-id"] = accountId

            var (uc, ubody) = httpGet("$base/backend-api/wham/usage", headers)
            // On 401 or 403 the request is repeated once without the account id header, and the
            // retry's result replaces the first whatever its status.
            if (uc == 401 || uc == 403) {
                headers.remove("chatgpt-account-id")
                val retry = httpGet("$base/backend-api/wham/usage", headers)
                uc = retry.first; ubody = retry.second
            }
            if (uc !in 200..299) {
                return UsageResult(null, null, emptyList(), null, "usage取得失敗 HTTP $uc")
            }
            parse(JSONObject(ubody))
        } catch (e: Exception) {
            UsageResult(null, null, emptyList(), null, "通信エラー: ${e.message}")
        }
    }

    /**
     * Rounds up to whole hours or days: 18000 s gives (18000+3599)/3600 = 5 hours, 172800 s gives
     * 2 days, over 6 up to 36 hours is daily, 6 days or more is weekly.
     */
    private fun labelFor(seconds: Long, fallback: String): String = when {
        seconds <= 0L -> fallback
        seconds <= 6 * 3600L -> "${(seconds + 3599) / 3600}時間枠"
        seconds <= 36 * 3600L -> "日枠"
        seconds >= 6 * 86400L -> "週間枠"
        else -> "${(seconds + 86399) / 86400}日枠"
    }

    /**
     * Returns null when used_percent is missing or non-numeric, so that window is dropped. Without
     * reset_at, reset_after_seconds is added to now, and 0 marks an unknown reset.
     */
    private fun window(obj: JSONObject?, fallback: String = "枠"): WindowInfo? {
        if (obj == null) return null
        val used = obj.optDouble("used_percent", Double.NaN)
        if (used.isNaN()) return null
        var reset = obj.optLong("reset_at", 0L)
        if (reset <= 0L) {
            val after = obj.optLong("reset_after_seconds", 0L)
            reset = if (after > 0) System.currentTimeMillis() / 1000 + after else 0L
        }
        val secs = obj.optLong("limit_window_seconds", 0L)
        return WindowInfo(used, reset, labelFor(secs, fallback))
    }

    private fun parse(root: JSONObject): UsageResult {
        val rateLimit = root.optJSONObject("rate_limit")
        val primary = window(rateLimit?.optJSONObject("primary_window"), "主枠")
        val secondary = window(rateLimit?.optJSONObject("secondary_window"), "副枠")
        val extras = mutableListOf<Pair<String, WindowInfo>>()
        val arr = root.optJSONArray("additional_rate_limits")
        if (arr != null) {
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // The name falls back from limit_name to name to a default label.
                val name = item.optString("limit_name", item.optString("name", "追加枠"))
                // rate_limit ネスト形式（primary_window）を優先し、フラット形式もフォールバックで対応。
                val nested = item.optJSONObject("rate_limit")
                val info = (if (nested != null) window(nested.optJSONObject("primary_window")) else null)
                    ?: window(item.optJSONObject("primary_window"))
                if (info != null) extras.add(name to info)
            }
        }
        val planType = root.optString("plan_type").ifEmpty { null }
        return UsageResult(primary, secondary, extras, planType)
    }

    fun fmtReset(epochSec: Long): String {
        if (epochSec <= 0L) return ""
        // Both dates are compared as yyyyMMdd in the default time zone, so a reset later today
        // shows only HH:mm.
        val d = Date(epochSec * 1000)
        val day = SimpleDateFormat("yyyyMMdd", Locale.JAPAN)
        val sameDay = day.format(d) == day.format(Date())
        return SimpleDateFormat(if (sameDay) "HH:mm" else "M/d HH:mm", Locale.JAPAN).format(d).let { "リセット $it" }
    }

    /** リセットまでの残り時間を「あと2日5時間」形式で。 */
    fun fmtRemaining(epochSec: Long): String {
        if (epochSec <= 0L) return ""
        // Only the two largest units are shown: 190000 s is 2 days with 17200 s left, so 4 hours,
        // giving あと2日4時間.
        val remain = epochSec - System.currentTimeMillis() / 1000
        if (remain <= 0L) return "リセット時刻を過ぎています"
        val d = remain / 86400
        val h = (remain % 86400) / 3600
        val m = (remain % 3600) / 60
        val body = when {
            d > 0 -> "${d}日${h}時間"
            h > 0 -> "${h}時間${m}分"
            m > 0 -> "${m}分"
            else -> "1分未満"
        }
        return "あと$body"
    }
}
