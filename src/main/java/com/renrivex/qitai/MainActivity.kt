package com.renrivex.qitai

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

/** 启动页：Flutter 宿主，把悬浮球通道注册到引擎。 */
class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        BallBridge.register(this, flutterEngine.dartExecutor)
    }
}
