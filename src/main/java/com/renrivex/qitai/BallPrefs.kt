/*
 * Stores the floating ball's on/off flag, colour, dark flag, position and one pending screenshot
 * path in a private SharedPreferences file. Each getter reads fresh from that file, and each
 * setter writes with apply.
 */
package com.renrivex.qitai

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/**
 * 悬浮球持久化状态 —— SharedPreferences。
 */
object BallPrefs {
    private const val FILE = "qitai_ball"
    private const val K_ENABLED = "enabled"
    private const val K_COLOR = "color"
    private const val K_DARK = "dark"
    private const val K_X = "x"
    private const val K_Y = "y"
    private const val K_PENDING = "pending_screenshot"

    private fun prefs(ctx: Context): SharedPreferences = ctx.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun enabled(ctx: Context) = prefs(ctx).getBoolean(K_ENABLED, false)
    fun setEnabled(ctx: Context, on: Boolean) = prefs(ctx).edit().putBoolean(K_ENABLED, on).apply()

    /**
     * Defaults to the same colour that BallBridge uses when a colour string cannot be parsed.
     */
    fun color(ctx: Context) = prefs(ctx).getInt(K_COLOR, Color.rgb(0x7A, 0x99, 0x88))
    fun dark(ctx: Context) = prefs(ctx).getBoolean(K_DARK, false)
    fun saveStyle(ctx: Context, color: Int, dark: Boolean) =
        prefs(ctx).edit().putInt(K_COLOR, color).putBoolean(K_DARK, dark).apply()

    fun x(ctx: Context) = prefs(ctx).getInt(K_X, 0)

    // 默认纵向位置为屏幕高度的 62%
    fun y(ctx: Context): Int {
        val h = ctx.resources.displayMetrics.heightPixels
        // For example, with heightPixels 2400 and no saved value, this returns 1488.
        return prefs(ctx).getInt(K_Y, (h * 0.62f).toInt())
    }
    /**
     * Both coordinates are written in one edit, so they are stored together.
     */
    fun savePos(ctx: Context, x: Int, y: Int) =
        prefs(ctx).edit().putInt(K_X, x).putInt(K_Y, y).apply()

    fun savePending(ctx: Context, path: String) =
        prefs(ctx).edit().putString(K_PENDING, path).apply()

    /** 取出并清除待导入截图路径 */
    fun takePending(ctx: Context): String? {
        val p = prefs(ctx).getString(K_PENDING, null) ?: return null
        // Removing the key after reading makes the path a one-shot value: a second call returns
        // null until savePending stores another path.
        prefs(ctx).edit().remove(K_PENDING).apply()
        return p
    }
}
