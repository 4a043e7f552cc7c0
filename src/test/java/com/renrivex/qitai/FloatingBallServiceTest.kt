package com.renrivex.qitai

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ShadowGpuBitmap::class])
class FloatingBallServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: Dart

    @Before fun start() {
        resetProcess()
        dart = Dart()
        dart.listen()
    }

    @Test fun connectShowsBallOnlyWhenEnabledAndGoingAwayRemovesIt() {
        val off = connectService()
        assertTrue(FloatingBallService.isRunning())
        assertSame(off.get(), FloatingBallService.getInstance())
        assertNull(off.get().ball())
        off.destroy()
        assertFalse(FloatingBallService.isRunning())

        BallPrefs.setEnabled(app, true)
        val on = connectService()
        val ball = on.get().ball()!!
        val lp = ball.layoutParams as WindowManager.LayoutParams
        assertEquals(WindowManager.LayoutParams.TYPE_ACCESSIBILITY_OVERLAY, lp.type)
        assertEquals(0, lp.x)
        assertEquals((470 * 0.62f).toInt(), lp.y)
        on.unbind()
        assertNull(on.get().ball())
        assertNull(FloatingBallService.getInstance())
    }

    @Test fun dragSnapsToNearerEdgeAndNextShowStartsThere() {
        BallPrefs.setEnabled(app, true)
        val service = connectService().get()
        // From the left edge 200 px right (nearer the right edge), then 200 px back.
        for ((dx, edge) in listOf(200f to 320 - service.ball()!!.viewW, -200f to 0)) {
            val ball = service.ball()!!
            val lp = ball.layoutParams as WindowManager.LayoutParams
            val (x0, y0) = lp.x to lp.y
            val t = SystemClock.uptimeMillis()
            ball.touch(MotionEvent.ACTION_DOWN, 100f, 10f, t)
            ball.touch(MotionEvent.ACTION_MOVE, 100f + dx, 40f, t + 50)
            assertEquals(x0 + dx.toInt() to y0 + 30, lp.x to lp.y)
            assertEquals(lp.x to lp.y, ball.posX to ball.posY)
            ball.touch(MotionEvent.ACTION_UP, 100f + dx, 40f, t + 100)
            assertEquals(edge, lp.x)
            assertEquals(edge, ball.posX)
            val y = lp.y
            service.hideBall()
            service.showBall()
            val again = service.ball()!!.layoutParams as WindowManager.LayoutParams
            assertEquals(edge to y, again.x to again.y)
        }
    }

    @Test fun ballShowsSavedStyleAndRestylesLive() {
        BallPrefs.setEnabled(app, true)
        val service = connectService().get()
        fun bodyPixel(): Int {
            val ball = service.ball()!!
            val bmp = Bitmap.createBitmap(ball.viewW, 44, Bitmap.Config.ARGB_8888)
            ball.draw(Canvas(bmp))
            return bmp.getPixel(ball.viewW - 8, 22)
        }
        val before = bodyPixel()
        assertEquals(true, dart.call("setStyle", mapOf("color" to "#B03020", "dark" to true)))
        val restyled = bodyPixel()
        assertNotEquals(before, restyled)
        service.hideBall()
        service.showBall()
        assertEquals(restyled, bodyPixel())
    }

    @Test fun tapEmitsTapAndOpensApp() {
        BallPrefs.setEnabled(app, true)
        connectService().get().ball()!!.tap(1)
        assertEquals(listOf(mapOf("type" to "tap")), dart.events)
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, opened.component?.className)
        assertTrue((opened.flags and Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
    }

    @Test fun doubleTapSavesScreenshotAndOpensApp() {
        BallPrefs.setEnabled(app, true)
        connectService().get().ball()!!.tap(2)
        val path = BallPrefs.takePending(app)!!
        assertEquals(listOf(mapOf("type" to "screenshot", "path" to path)), dart.events)
        val png = File(path).readBytes()
        assertEquals("PNG", String(png, 1, 3))
        assertTrue(path.startsWith(app.filesDir.path))
        assertNotNull(shadowOf(app).nextStartedActivity)
    }

    @Test fun failedScreenshotEmitsCodeAndSavesNothing() {
        BallPrefs.setEnabled(app, true)
        val service = connectService().get()
        shadowOf(service).setTakeScreenshotErrorCode(AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT)
        service.ball()!!.tap(2)
        assertEquals(listOf(mapOf("type" to "screenshot_failed", "code" to AccessibilityService.ERROR_TAKE_SCREENSHOT_INTERVAL_TIME_SHORT)), dart.events)
        assertNull(BallPrefs.takePending(app))
    }
}
