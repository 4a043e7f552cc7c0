/*
 * Connects a Flutter front end to the native floating ball over a method channel for commands and
 * an event channel for pushed events. register must run first to store an application context and
 * attach both handlers, though onServiceReady can also supply the context. Commands save state
 * through BallPrefs and then, if FloatingBallService.getInstance() returns an instance, apply the
 * change to the live service. emit posts service events to the main thread for the current Flutter
 * listener.
 */
package com.renrivex.qitai

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.text.TextUtils
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

object BallBridge {
    const val CHANNEL = "qitai/ball"
    const val EVENT_CHANNEL = "qitai/ball_events"
    /**
     * Handler on the main looper, so event sink calls run on the main thread whatever thread emit
     * is called from.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Set while Flutter listens on the event channel and null otherwise, so an event emitted with
     * no listener is dropped.
     */
    private var sink: EventChannel.EventSink? = null
    private var appContext: Context? = null

    fun register(context: Context, messenger: BinaryMessenger) {
        appContext = context.applicationContext
        MethodChannel(messenger, CHANNEL).setMethodCallHandler { call, result ->
            handle(call, result)
        }
        EventChannel(messenger, EVENT_CHANNEL)
            .setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, events: EventChannel.EventSink?) { sink = events }
                override fun onCancel(arguments: Any?) { sink = null }
            })
    }

    fun onServiceReady(service: FloatingBallService) {
        appContext = service.applicationContext
    }

    /** 服务回调 → 推给 Flutter（确保在主线程派发） */
    fun emit(event: Map<String, Any?>) {
        main.post { sink?.success(event) }
    }

    private fun handle(call: MethodCall, result: MethodChannel.Result) {
        val ctx = appContext
        // Every command fails with no_context until register or onServiceReady has stored a
        // context.
        if (ctx == null) { result.error("no_context", "BallBridge 未初始化", null); return }
        when (call.method) {
            "isServiceEnabled" -> result.success(isAccessibilityEnabled(ctx))
            "openAccessibilitySettings" -> {
                try {
                    ctx.startActivity(
                        Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                    result.success(true)
                } catch (e: Exception) {
                    result.error("no_settings", e.message, null)
                }
            }
            "show" -> {
                // The flag is saved before the service is touched, so with no service instance the
                // choice is still kept.
                BallPrefs.setEnabled(ctx, true)
                FloatingBallService.getInstance()?.showBall()
                result.success(true)
            }
            "hide" -> {
                BallPrefs.setEnabled(ctx, false)
                FloatingBallService.getInstance()?.hideBall()
                result.success(true)
            }
            "isRunning" -> result.success(FloatingBallService.isRunning())
            "isShowing" -> result.success(FloatingBallService.getInstance()?.isShowing() == true)
            "consumePending" -> result.success(BallPrefs.takePending(ctx))
            "setStyle" -> {
                val hex = call.argument<String>("color") ?: "#7A9988"
                // Only a Boolean true counts, so a missing key or any other value gives false.
                val dark = call.argument<Any>("dark") == true
                val argb = parseHex(hex)
                BallPrefs.saveStyle(ctx, argb, dark)
                FloatingBallService.getInstance()?.restyle(argb, dark)
                result.success(true)
            }
            else -> result.notImplemented()
        }
    }

    fun isAccessibilityEnabled(context: Context): Boolean {
        val expected = ComponentName(context, FloatingBallService::class.java)
        // Returns false when the secure setting is absent.
        val enabled = Settings.Secure.getString(
            context.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // The setting holds flattened component names separated by colons, and each one is
        // unflattened and compared with this app's FloatingBallService.
        val splitter = TextUtils.SimpleStringSplitter(':')
        splitter.setString(enabled)
        while (splitter.hasNext()) {
            val cn = ComponentName.unflattenFromString(splitter.next())
            if (cn != null && cn == expected) return true
        }
        return false
    }

    private fun parseHex(hex: String): Int {
        return try {
            val s = hex.trim().removePrefix("#")
            // For example, "#102030" has 6 digits and gives Color.rgb(16, 32, 48), "#80FF0000" has
            // 8 and gives Color.argb(128, 255, 0, 0) with alpha first, and "#FFF" falls to the
            // default.
            when (s.length) {
                6 -> {
                    val r = s.substring(0, 2).toInt(16)
                    val g = s.substring(2, 4).toInt(16)
                    val b = s.substring(4, 6).toInt(16)
                    Color.rgb(r, g, b)
                }
                8 -> {
                    val a = s.substring(0, 2).toInt(16)
                    val r = s.substring(2, 4).toInt(16)
                    val g = s.substring(4, 6).toInt(16)
                    val b = s.substring(6, 8).toInt(16)
                    Color.argb(a, r, g, b)
                }
                else -> Color.rgb(0x7A, 0x99, 0x88)
            }
        } catch (e: Exception) {
            // A non-hex digit, as in "#GG0000", makes toInt throw, which also yields the default
            // colour.
            Color.rgb(0x7A, 0x99, 0x88)
        }
    }
}
