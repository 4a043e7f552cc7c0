package com.renrivex.qitai

import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class BallBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var dart: Dart

    @Before fun start() {
        resetProcess()
        dart = Dart()
    }

    @Test fun isServiceEnabledMatchesShortAndFullNames() {
        assertEquals(false, dart.call("isServiceEnabled"))
        val key = Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        for ((value, enabled) in listOf(
            "com.other/.Service" to false,
            "com.other/.Service:com.renrivex.qitai/.FloatingBallService" to true,
            "com.renrivex.qitai/com.renrivex.qitai.FloatingBallService" to true,
        )) {
            Settings.Secure.putString(app.contentResolver, key, value)
            assertEquals(value, enabled, dart.call("isServiceEnabled"))
        }
    }

    @Test fun openAccessibilitySettingsStartsThemOrFails() {
        assertEquals(true, dart.call("openAccessibilitySettings"))
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started.action)
        assertTrue((started.flags and android.content.Intent.FLAG_ACTIVITY_NEW_TASK) != 0)
        shadowOf(app).checkActivities(true)
        assertEquals("error:no_settings", dart.call("openAccessibilitySettings"))
    }

    @Test fun showAndHideStoreFlagAndDriveRunningService() {
        assertEquals(true, dart.call("show"))
        assertTrue(BallPrefs.enabled(app))
        assertEquals(false, dart.call("isRunning"))
        assertEquals(false, dart.call("isShowing"))

        connectService()
        assertEquals(true, dart.call("isRunning"))
        assertEquals(true, dart.call("isShowing"))
        assertEquals(true, dart.call("hide"))
        assertFalse(BallPrefs.enabled(app))
        assertEquals(false, dart.call("isShowing"))
        assertEquals(true, dart.call("show"))
        assertEquals(true, dart.call("isShowing"))
    }

    @Test fun setStyleParsesColourAndDark() {
        val fallback = Color.rgb(0x7A, 0x99, 0x88)
        for ((args, style) in listOf(
            mapOf("color" to "#102030", "dark" to true) to (Color.rgb(0x10, 0x20, 0x30) to true),
            mapOf("color" to "80102030", "dark" to "true") to (Color.argb(0x80, 0x10, 0x20, 0x30) to false),
            mapOf("color" to "#10203") to (fallback to false),
            mapOf("color" to "#GG2030", "dark" to true) to (fallback to true),
        )) {
            assertEquals(true, dart.call("setStyle", args))
            assertEquals(args.toString(), style, BallPrefs.color(app) to BallPrefs.dark(app))
        }
    }

    @Test fun consumePendingGivesPathOnce() {
        BallPrefs.savePending(app, "/data/shot.png")
        assertEquals("/data/shot.png", dart.call("consumePending"))
        assertNull(dart.call("consumePending"))
    }

    @Test fun unknownMethodAndMissingContext() {
        assertEquals("notImplemented", dart.call("fly"))
        resetProcess()
        assertEquals("error:no_context", dart.call("show"))
    }

    @Test fun eventsReachLatestListenerOnMainThreadAndAreNotQueued() {
        BallBridge.emit(mapOf("type" to "tap"))
        ShadowLooper.idleMainLooper()
        val first = mutableListOf<Any?>()
        dart.listen { first += it }
        var onMain = false
        dart.listen { dart.events += it; onMain = Looper.myLooper() == Looper.getMainLooper() }
        Thread { BallBridge.emit(mapOf("type" to "tap")) }.apply { start(); join() }
        ShadowLooper.idleMainLooper()
        assertEquals(listOf(mapOf("type" to "tap")), dart.events)
        assertTrue(onMain)
        assertTrue(first.isEmpty())

        dart.cancel()
        BallBridge.emit(mapOf("type" to "tap"))
        ShadowLooper.idleMainLooper()
        assertEquals(1, dart.events.size)
    }
}
