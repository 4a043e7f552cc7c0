package com.renrivex.qitai

import android.graphics.Bitmap
import android.graphics.ColorSpace
import android.hardware.HardwareBuffer
import android.os.SystemClock
import android.view.MotionEvent
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNativeBitmap
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

/** Launches MainActivity as Android does and plays the Dart side through the Flutter stand-in. */
class Dart {
    private val executor = Robolectric.buildActivity(MainActivity::class.java).setup().get().flutterEngine!!.dartExecutor
    val events = mutableListOf<Any?>()

    /** The reply as Dart sees it: the value, "error:CODE" or "notImplemented". */
    fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = "no reply"
        executor.invokeMethod(BallBridge.CHANNEL, method, arguments, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = result }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { reply = "error:$errorCode" }
            override fun notImplemented() { reply = "notImplemented" }
        })
        return reply
    }

    fun listen(onEvent: (Any?) -> Unit = { events += it }) = executor.listen(BallBridge.EVENT_CHANNEL, onEvent)
    fun cancel() = executor.cancel(BallBridge.EVENT_CHANNEL)
}

/** BallBridge and the service's instance live for the whole process: each test starts without them. */
fun resetProcess() {
    ReflectionHelpers.setField(BallBridge, "appContext", null)
    ReflectionHelpers.setField(BallBridge, "sink", null)
    ReflectionHelpers.setStaticField(FloatingBallService::class.java, "instance", null)
}

/** Binds FloatingBallService and connects it, as Android does once the user has enabled it. */
fun connectService(): ServiceController<FloatingBallService> =
    Robolectric.buildService(FloatingBallService::class.java).create().also {
        ReflectionHelpers.callInstanceMethod<Any>(it.get(), "onServiceConnected")
    }

fun FloatingBallService.ball(): BallView? = ReflectionHelpers.getField(this, "ball")

fun BallView.touch(action: Int, x: Float, y: Float, at: Long) {
    dispatchTouchEvent(MotionEvent.obtain(at, at, action, x, y, 0))
}

/** Taps the ball [times] times, 150 ms apart, then lets the double-tap wait pass. */
fun BallView.tap(times: Int) {
    val t = SystemClock.uptimeMillis()
    for (at in (0 until times).map { t + 150 * it }) {
        touch(MotionEvent.ACTION_DOWN, 5f, 5f, at)
        touch(MotionEvent.ACTION_UP, 5f, 5f, at + 40)
    }
    ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
}

/** Stands in for the device's GPU: a screenshot's buffer becomes a software bitmap of its size. */
@Implements(value = Bitmap::class, isInAndroidSdk = false, callNativeMethodsByDefault = true)
class ShadowGpuBitmap : ShadowNativeBitmap() {
    companion object {
        @JvmStatic
        @Implementation
        fun wrapHardwareBuffer(buffer: HardwareBuffer, colorSpace: ColorSpace?): Bitmap =
            Bitmap.createBitmap(buffer.width, buffer.height, Bitmap.Config.ARGB_8888)
    }
}
