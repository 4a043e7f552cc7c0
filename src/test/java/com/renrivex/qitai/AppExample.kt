package com.renrivex.qitai

import android.provider.Settings
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: launches the app, lets the user enable the service and Android connect it,
 * and plays the Dart side, printing each reply and event.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowGpuBitmap::class])
class AppExample {
    @Test fun run() {
        val dart = Dart()
        dart.listen { println("event: $it") }
        fun call(method: String, arguments: Any? = null) =
            println("$method ${arguments ?: ""} -> ${dart.call(method, arguments)}")

        call("isServiceEnabled")
        call("openAccessibilitySettings")
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            "com.renrivex.qitai/.FloatingBallService")
        call("isServiceEnabled")
        val service = connectService().get()
        call("isRunning")
        call("show")
        call("isShowing")
        call("setStyle", mapOf("color" to "#B03020", "dark" to true))
        println("(tap)")
        service.ball()!!.tap(1)
        println("(double tap)")
        service.ball()!!.tap(2)
        call("consumePending")
        call("consumePending")
        call("hide")
        call("isShowing")
        call("fly")
    }
}
