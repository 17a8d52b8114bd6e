/* One usage window: used percent, reset time in epoch seconds (0 if unknown) and label. */
package com.privovel.chatgptwidget

data class WindowInfo(val usedPercent: Double, val resetAt: Long, val label: String)
