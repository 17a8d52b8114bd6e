/*
 * Holds the parsed windows and plan type, or an error text with null windows.
 */
package com.privovel.chatgptwidget

data class UsageResult(
    val primary: WindowInfo?,
    val secondary: WindowInfo?,
    val extras: List<Pair<String, WindowInfo>>, // 表示名 to 枠
    val planType: String?,
    val error: String? = null,
)
