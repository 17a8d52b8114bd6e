/*
 * Maps a used percentage to a status color, with a brighter set for the widget and a darker set
 * for the app screen. Exactly 80% stays normal, and NaN fails both comparisons, so it also gets
 * the normal color.
 */
package com.privovel.chatgptwidget

import android.graphics.Color

/**
 * 使用量に応じた状態色。ウィジェット用とアプリ画面用で同じ色相の別トーンを返す。
 * 閾値は 100%以上=危険(赤) / 80%超=注意(黄) / それ以外=通常(青)。
 */
object UsageColors {

    /** ウィジェット用: 明るめの色。 */
    fun widget(usedPercent: Double): Int = when {
        usedPercent >= 100.0 -> Color.rgb(0xFF, 0x52, 0x52)
        usedPercent > 80.0 -> Color.rgb(0xFA, 0xCC, 0x15)
        else -> Color.rgb(0x4D, 0xA3, 0xFF)
    }

    /** アプリ画面用: 濃いめの色。 */
    fun app(usedPercent: Double): Int = when {
        usedPercent >= 100.0 -> Color.rgb(0xC6, 0x28, 0x28)
        usedPercent > 80.0 -> Color.rgb(0xB7, 0x79, 0x1F)
        else -> Color.rgb(0x15, 0x65, 0xC0)
    }
}
