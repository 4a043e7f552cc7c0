/*
 * Draws a floating capsule button with a logo mark and two text lines, and turns raw touches into
 * tap, double-tap and drag callbacks. The constructor fixes the height hPx; applyPalette derives
 * the paint colors from tint and dark, then buildKnot lays out the mark and sets markWidth, which
 * measureViewW and onDraw use to size the width and place the text. Touch handling keeps state
 * across gestures: the window position at press, the time of the last unconfirmed tap, and a
 * delayed runnable that fires the single tap 350 ms after release unless a second press lands
 * within 350 ms of the first press. While pressed, pressScale animates and shrinks the capsule
 * that onDraw paints.
 */
package com.renrivex.qitai

import android.annotation.SuppressLint
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs
import kotlin.math.ceil

/**
 * 锦囊悬浮球：半透明毛玻璃胶囊 + Logo mark，双文案“锦囊 / 双击截屏”。
 * 外观跟随 tint 与深浅模式（dark）。
 */
@SuppressLint("ViewConstructor")
class BallView(
    context: Context,
    private val hPx: Int,
    private var tint: Int,
    private var dark: Boolean
) : View(context) {

    /**
     * Not called at release; it runs from a delayed runnable 350 ms later, and only if that
     * release did not become part of a double tap.
     */
    var onTap: (() -> Unit)? = null
    var onDoubleTap: (() -> Unit)? = null
    var onMoved: ((Int, Int) -> Unit)? = null  // 拖拽中（父据此定位窗口）
    var onDragEnd: (() -> Unit)? = null        // 拖拽结束（父据此吸附与保存）

    /** 逻辑尺寸（随文字宽度变化）。 */
    var viewW = dp(78f).toInt()
        private set

    // —— 胶囊 ——
    private val body = Paint(Paint.ANTI_ALIAS_FLAG)
    private val rim = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeWidth = dp(1f) }
    private val gloss = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeWidth = dp(1.2f) }

    // —— mark（Logo 路径，viewBox 87×87）——
    private val knot = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val twist = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE; strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND }
    private val dot = Paint(Paint.ANTI_ALIAS_FLAG)

    // —— 文字 ——
    private val textMain = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD); textAlign = Paint.Align.LEFT }
    private val textSub = Paint(Paint.ANTI_ALIAS_FLAG).apply { typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL); textAlign = Paint.Align.LEFT }

    // mark 几何（buildKnot 同时给出 markWidth，供文字定位）
    private val rect = RectF()
    private val knotPath = Path()
    private val twistPath = Path()
    private var dotX = 0f
    private var dotY = 0f
    private var dotR = 0f
    private var markWidth = 0f

    // 缩放动画（按压 0.92）
    private var pressScale = 1f

    // 真 Logo 位图 + 绘制目标（见 ball_mark PNG）
    private val markBmp = try {
        // A decode error gives null, which switches buildKnot and onDraw to the vector paths; this
        // field must be set before the init block because buildKnot reads it there.
        BitmapFactory.decodeResource(resources, R.drawable.ball_mark)
    } catch (t: Throwable) { null }
    private val markPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
    private val markDst = RectF()

    // 拖拽 / 双击
    private val slop = 8f * context.resources.displayMetrics.density
    private var downRawX = 0f
    private var downRawY = 0f
    private var downX = 0
    private var downY = 0
    private var downAt = 0L
    private var dragging = false
    private var pendingTap: Runnable? = null
    private var pendingDownAt = 0L

    /**
     * applyPalette must run before measureViewW, because buildKnot inside it sets the markWidth
     * that the width sum needs.
     */
    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)   // 阴影与胶囊边需软层渲染
        body.setShadowLayer(dp(6f), 0f, dp(2.5f), Color.argb(0x3D, 0x20, 0x22, 0x1E))
        textMain.textSize = dp(13f)
        textSub.textSize = dp(9f)
        applyPalette()
        viewW = measureViewW()
    }

    /** 按文字实际宽度算球宽（左 pad + mark + gap + 文字 + 右 pad）。 */
    private fun measureViewW(): Int {
        // The width comes from the sub label alone, plus paddings, gap and markWidth, and ceil
        // keeps the integer width from falling below the float sum.
        val textW = textSub.measureText(TEXT_SUB)
        return ceil(padLeft + markWidth + gapMarkText + textW + padRight).toInt()
    }

    // ---------- 调色 ----------

    private val padLeft get() = dp(12f)
    private val padRight get() = dp(13f)
    private val gapMarkText get() = dp(7f)

    private fun dp(v: Float) = v * resources.displayMetrics.density

    /**
     * Linear blend per channel, with alpha dropped so the result is opaque; e.g. red 0 toward 255
     * at t 0.78 gives 198.9, truncated to 198.
     */
    private fun mix(a: Int, b: Int, t: Float): Int {
        val r = (Color.red(a) + (Color.red(b) - Color.red(a)) * t).toInt().coerceIn(0, 255)
        val g = (Color.green(a) + (Color.green(b) - Color.green(a)) * t).toInt().coerceIn(0, 255)
        val b2 = (Color.blue(a) + (Color.blue(b) - Color.blue(a)) * t).toInt().coerceIn(0, 255)
        return Color.rgb(r, g, b2)
    }

    /** 淡色毛玻璃底：浅色时向近白混，深色时向近黑混。 */
    private fun frost(base: Int): Int {
        // Dark mode moves 66% of the way toward the near-black color, light mode 78% toward the
        // near-white one.
        val over = if (dark) Color.rgb(23, 27, 25) else Color.rgb(255, 253, 248)
        return mix(base, over, if (dark) 0.66f else 0.78f)
    }

    /** 在底色上取可读墨色。 */
    private fun inkOn(c: Int): Int {
        if (dark) return Color.rgb(0xF2, 0xEF, 0xE6)
        // Relative luminance from 0 to 1 using the Rec. 709 weights; a light frost such as pure
        // white gives 1.0, above 0.62, so the ink is dark gray.
        val l = (0.2126 * Color.red(c) + 0.7152 * Color.green(c) + 0.0722 * Color.blue(c)) / 255.0
        return if (l > 0.62f) Color.rgb(42, 42, 42) else Color.rgb(255, 253, 248)
    }

    private fun applyPalette() {
        val f = frost(tint)
        body.color = f
        rim.color = if (dark) Color.argb(61, 255, 255, 255) else Color.argb(140, 255, 255, 255)
        gloss.color = if (dark) Color.argb(46, 255, 255, 255) else Color.argb(153, 255, 255, 255)
        knot.color = if (dark) Color.rgb(232, 196, 107) else Color.rgb(201, 160, 99)
        twist.color = if (dark) Color.rgb(242, 193, 150) else Color.rgb(232, 168, 124)
        dot.color = if (dark) Color.rgb(0xF2, 0xAE, 0x78) else Color.rgb(0xEA, 0x9A, 0x5E)
        textMain.color = inkOn(f)
        textSub.color = if (dark) Color.rgb(0xC9, 0xC4, 0xB6) else Color.rgb(110, 106, 96)
        // Rebuilding the mark here means both init and restyle recompute markWidth before
        // measureViewW reads it.
        buildKnot()
    }

    /** 换 tint + 深浅，重算胶囊宽与各色。 */
    fun restyle(newTint: Int, newDark: Boolean) {
        tint = newTint; dark = newDark
        applyPalette()
        viewW = measureViewW()
        // requestLayout makes the parent measure again, so onMeasure reports the new viewW.
        requestLayout()
        invalidate()
    }

    /** 按 hPx 把 87×87 坐标系（y 下同）的 path 映射到当前局部坐标。 */
    private fun buildKnot() {
        if (markBmp != null) {
            // 整图缩放：Logo 占球高 ~0.42，markWidth 取画布 0.4792。
            val s = hPx * 0.42f / (KNOT_Y1 - KNOT_Y0)   // 图是 tight bbox 为画布 0.7708
            val top = (hPx - hPx * 0.42f) / 2f - KNOT_Y0 * s
            val left = padLeft - KNOT_X0 * s
            // markDst is a square of side s, so the whole image is drawn, offset so that the
            // mark's own box, not the image edge, sits at padLeft and is centred vertically.
            markDst.set(left, top, left + s, top + s)
            // The box width as a fraction of the image.
            markWidth = s * (KNOT_X1 - KNOT_X0)
            return
        }
        // Vector fallback: 87 path units map to 0.42 of the height, mx shifts the path so x = 36
        // lands at padLeft, and markWidth covers 50 units.
        val b = hPx * 0.42f / 87f
        val mx = padLeft - b * 36f
        val my = (hPx - b * 87f) / 2f - 16f * b
        markWidth = 50f * b
        knotPath.reset()
        // M41 97 V27 C67 21 85 35 81 52 ; C77 68 57 70 41 68 ; M54 69 C63 79 70 89 76 98
        knotPath.moveTo(mx + 41f * b, my + 97f * b)
        knotPath.lineTo(mx + 41f * b, my + 27f * b)
        knotPath.cubicTo(mx + 67f * b, my + 21f * b, mx + 85f * b, my + 35f * b, mx + 81f * b, my + 52f * b)
        knotPath.cubicTo(mx + 77f * b, my + 68f * b, mx + 57f * b, my + 70f * b, mx + 41f * b, my + 68f * b)
        knotPath.moveTo(mx + 54f * b, my + 69f * b)
        knotPath.cubicTo(mx + 63f * b, my + 79f * b, mx + 70f * b, my + 89f * b, mx + 76f * b, my + 98f * b)
        knot.strokeWidth = 10.5f * b
        // M56 67 C65 65 71 71 69 79
        twistPath.reset()
        twistPath.moveTo(mx + 56f * b, my + 67f * b)
        twistPath.cubicTo(mx + 65f * b, my + 65f * b, mx + 71f * b, my + 71f * b, mx + 69f * b, my + 79f * b)
        twist.strokeWidth = 7.5f * b
        // dot cx 55 cy 67 r 8.5
        dotX = mx + 55f * b; dotY = my + 67f * b; dotR = 8.5f * b
    }

    // ---------- 测量与绘制 ----------

    override fun onMeasure(wSpec: Int, hSpec: Int) {
        // The measure specs are ignored; the size is always viewW by hPx.
        setMeasuredDimension(viewW, hPx)
    }

    override fun onDraw(canvas: Canvas) {
        val vw = viewW.toFloat()
        val cx = vw / 2f
        val cy = hPx / 2f
        // The capsule is inset 3 dp and shrunk about its centre by pressScale; e.g. hPx 100 at
        // density 1 and pressScale 0.92 gives halfH (50 − 3) × 0.92 = 43.24. The mark and text are
        // not scaled.
        val halfW = (vw / 2f - dp(3f)) * pressScale
        val halfH = (hPx / 2f - dp(3f)) * pressScale
        rect.set(cx - halfW, cy - halfH, cx + halfW, cy + halfH)
        // A radius equal to half the height makes both ends semicircles.
        val radius = halfH
        canvas.drawRoundRect(rect, radius, radius, body)
        canvas.drawRoundRect(rect, radius, radius, rim)
        // 顶部高光弧
        val gi = dp(6f)
        val gr = RectF(rect.left + gi, rect.top + gi * 0.4f, rect.right - gi, rect.bottom - gi)
        // Angles run clockwise from 3 o'clock, so the sweep from 202° to 254° traces a highlight
        // across the upper left of the inset oval.
        canvas.drawArc(gr, 202f, 52f, false, gloss)

        // mark：真 Logo 位图（优先）或向量 fallback
        if (markBmp != null) {
            canvas.drawBitmap(markBmp, null, markDst, markPaint)
        } else {
            canvas.drawPath(knotPath, knot)
            canvas.drawPath(twistPath, twist)
            canvas.drawCircle(dotX, dotY, dotR, dot)
        }

        // 文字
        val tx = padLeft + markWidth + gapMarkText
        val mainBase = cy - dp(1f)             // 主文字基线（像素，紧贴上排）
        canvas.drawText(TEXT_MAIN, tx, mainBase, textMain)
        // 副文字基线
        val subBase = cy + dp(12.5f)
        canvas.drawText(TEXT_SUB, tx, subBase, textSub)
    }

    // ---------- 触摸：拖拽 / 双击 / 轻点 ----------

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downRawX = e.rawX; downRawY = e.rawY
                // Raw screen coordinates are used because the window itself moves during a drag,
                // which would shift view-local coordinates under the finger.
                downX = posX; downY = posY
                downAt = e.eventTime
                dragging = false
                // 若有待判的单击且本次也是单击起手，立即取消（可能成双击）
                if (pendingDownAt > 0 && downAt - pendingDownAt < DOUBLE_TAP_MS) {
                    pendingTap?.let { removeCallbacks(it) }
                    pendingTap = null
                }
                animateScale(0.92f)
            }
            MotionEvent.ACTION_MOVE -> {
                val dx = e.rawX - downRawX
                val dy = e.rawY - downRawY
                if (!dragging && (abs(dx) > slop || abs(dy) > slop)) {
                    dragging = true
                    cancelPendingTap()
                }
                // The new window position is the press-time position plus the total finger travel;
                // e.g. posX 200 and dx 35 gives 235.
                if (dragging) onMoved?.invoke((downX + dx).toInt(), (downY + dy).toInt())
            }
            MotionEvent.ACTION_UP -> {
                animateScale(1f)
                if (dragging) {
                    dragging = false
                    // A drag also drops any tap still waiting for a second press, so a quick tap
                    // followed by a drag reports neither a tap nor a double tap.
                    cancelPendingTap()
                    onDragEnd?.invoke()
                } else {
                    // 双击判定：与上一次 down 间隔小于阈值
                    if (pendingDownAt > 0 && downAt - pendingDownAt < DOUBLE_TAP_MS) {
                        pendingDownAt = 0; pendingTap = null
                        onDoubleTap?.invoke()
                    } else {
                        // 延迟执行单击，给双击机会
                        pendingDownAt = downAt
                        val r = Runnable {
                            // The fields are read when the runnable runs, so it fires only if no
                            // later press has changed downAt and nothing has cleared
                            // pendingDownAt.
                            if (pendingDownAt == downAt) {
                                pendingDownAt = 0; pendingTap = null
                                onTap?.invoke()
                            }
                        }
                        pendingTap = r
                        postDelayed(r, DOUBLE_TAP_MS)
                    }
                }
            }
            MotionEvent.ACTION_CANCEL -> {
                animateScale(1f)
                // A cancelled drag still calls onDragEnd, as ACTION_UP does.
                if (dragging) { dragging = false; onDragEnd?.invoke() }
                cancelPendingTap()
            }
        }
        return true
    }

    private fun cancelPendingTap() {
        pendingTap?.let { removeCallbacks(it) }
        pendingTap = null
        pendingDownAt = 0
    }

    // 父据此定位整窗口
    var posX = 0
    var posY = 0

    private fun animateScale(to: Float) {
        // Starting from the current pressScale lets a release during the press animation continue
        // from where it is; each frame invalidates so onDraw repaints the capsule.
        ValueAnimator.ofFloat(pressScale, to).apply {
            duration = if (to < 1f) 90 else 180
            addUpdateListener {
                pressScale = it.animatedValue as Float
                invalidate()
            }
        }.start()
    }

    companion object {
        private const val TEXT_MAIN = "锦囊"
        private const val TEXT_SUB = "双击截屏"
        private const val DOUBLE_TAP_MS = 350L
        // 真 Logo PNG 中 mark 点形的归一化包围盒。
        private const val KNOT_X0 = 0.2708f
        private const val KNOT_X1 = 0.7500f
        private const val KNOT_Y0 = 0.1302f
        private const val KNOT_Y1 = 0.9010f
    }
}
