/*
 * Provides a touch drawing surface that paints pen and eraser strokes into a white 800x600 bitmap.
 * It scales that bitmap, centered and with its aspect ratio kept, into whatever size the view has.
 * Touches are mapped from view to bitmap coordinates and drawn as they arrive, and each finished
 * stroke is also stored as a point list, so undo can clear to white and replay the rest. The
 * bitmap is created lazily by whichever operation runs first, and clearing or restoring an image
 * wipes the stroke history. Exports compress the same bitmap to PNG, WebP or a WebP data URL.
 */
package com.daltavio.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.util.AttributeSet
import android.util.Base64
import android.view.MotionEvent
import android.view.View
import java.io.ByteArrayOutputStream

/**
 * Canvas drawing view with pen + eraser + undo + optional data-URL
 * restore. Drawing happens on a fixed-size 800x600 bitmap that is
 * letterboxed into the view; exports encode that bitmap.
 *
 * Strokes, clear and undo fire [Listener.onDrawingChanged]; the view
 * itself never uploads anything.
 */
class DrawingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : View(context, attrs, defStyleAttr) {

    interface Listener {
        /** Fired after a drawing mutation. */
        fun onDrawingChanged()
    }

    /**
     * Called on touch-down, clear and undo; move events and restoreDataUrl do not call it.
     */
    var listener: Listener? = null

    enum class Tool { PEN, ERASER }

    /** Fixed size of the drawing bitmap. */
    private val bufferWidth = 800
    private val bufferHeight = 600

    /**
     * Null until ensureBuffer runs; bufferCanvas is assigned in the same step, so every method
     * that touches bufferCanvas calls ensureBuffer first.
     */
    private var buffer: Bitmap? = null
    private lateinit var bufferCanvas: Canvas

    private val drawPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        isDither = true
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
        strokeCap = Paint.Cap.ROUND
        strokeWidth = 4f
    }
    private val fillPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    var tool: Tool = Tool.PEN
        set(value) {
            field = value
            updatePaint()
        }
    var color: Int = Color.BLACK
        set(value) {
            field = value
            updatePaint()
        }

    /**
     * Keeps drawPaint in step with tool and color: the eraser paints white at width 24 and ignores
     * color, and the pen uses color at width 4.
     */
    private fun updatePaint() {
        when (tool) {
            Tool.PEN -> {
                drawPaint.color = color
                drawPaint.strokeWidth = 4f
            }
            Tool.ERASER -> {
                drawPaint.color = Color.WHITE
                drawPaint.strokeWidth = 24f
            }
        }
    }

    // Vector undo history: each entry is one stroke (replayable from the
    // buffer's blank white). Kept separate from bitmap ops so undo is
    // straightforward without snapshotting pixel data per stroke.
    private data class Stroke(
        val tool: Tool,
        val color: Int,
        val points: MutableList<Pair<Float, Float>>,
    )
    /**
     * Finished strokes in drawing order, which undo replays; the stroke in progress stays in
     * currentStroke until the finger lifts or the gesture is cancelled.
     */
    private val strokes = ArrayDeque<Stroke>()
    private var currentStroke: Stroke? = null

    init {
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        isFocusable = true
        isFocusableInTouchMode = true
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // The buffer has a fixed size and is only letterboxed into the view,
        // so a resize leaves it untouched.
    }

    private fun ensureBuffer() {
        if (buffer != null) return
        val b = Bitmap.createBitmap(bufferWidth, bufferHeight, Bitmap.Config.ARGB_8888)
        buffer = b
        bufferCanvas = Canvas(b)
        bufferCanvas.drawColor(Color.WHITE)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        ensureBuffer()
        val b = buffer ?: return
        // Letterbox the fixed-size buffer into the current view, preserving
        // aspect ratio and centering, so touch coords map deterministically.
        val vw = width.toFloat()
        val vh = height.toFloat()
        // The smaller axis ratio makes the whole buffer fit. A 1000x600 view gives scale min(1.25,
        // 1.0) = 1.0, so the 800x600 image sits at left 100, top 0.
        val scale = minOf(vw / bufferWidth, vh / bufferHeight)
        val dw = bufferWidth * scale
        val dh = bufferHeight * scale
        val left = (vw - dw) / 2f
        val top = (vh - dh) / 2f
        canvas.drawBitmap(b, null, RectF(left, top, left + dw, top + dh), null)
    }

    // ---- touch ------------------------------------------------------

    /** Maps view coordinates to buffer coordinates; null if the view has no size. */
    private fun viewToBuffer(x: Float, y: Float): Pair<Float, Float>? {
        val vw = width.toFloat()
        val vh = height.toFloat()
        val scale = minOf(vw / bufferWidth, vh / bufferHeight)
        val dw = bufferWidth * scale
        val dh = bufferHeight * scale
        val left = (vw - dw) / 2f
        val top = (vh - dh) / 2f
        // A zero-size view gives scale 0, and dividing by it below would give infinite or NaN
        // coordinates, so the touch is rejected.
        if (scale <= 0f) return null
        // Touches in the letterbox bars are pinned to the nearest buffer edge. In the 1000x600
        // example, x = 50 maps to (50 - 100) / 1.0 = -50 and clamps to 0.
        val bx = ((x - left) / scale).coerceIn(0f, bufferWidth.toFloat())
        val by = ((y - top) / scale).coerceIn(0f, bufferHeight.toFloat())
        return bx to by
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        ensureBuffer()
        // Returning false on a down event declines the rest of that gesture for this view.
        val (bx, by) = viewToBuffer(event.x, event.y) ?: return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // The stroke stores the tool and color in effect at touch-down; replay later uses
                // these stored values.
                currentStroke = Stroke(tool, color, mutableListOf(bx to by))
                // Dot so single-tap strokes still leave a mark.
                drawDot(tool, color, bx, by)
                invalidate()
                listener?.onDrawingChanged()
            }
            MotionEvent.ACTION_MOVE -> {
                // A move with no preceding down has no stroke, so it is consumed without drawing.
                val s = currentStroke ?: return true
                val last = s.points.last()
                // Draw incremental segment directly onto the bitmap (fast,
                // and avoids re-replaying the whole stroke every move event).
                val path = Path().apply {
                    moveTo(last.first, last.second)
                    lineTo(bx, by)
                }
                drawPaint.color = if (tool == Tool.ERASER) Color.WHITE else color
                drawPaint.strokeWidth = if (tool == Tool.ERASER) 24f else 4f
                bufferCanvas.drawPath(path, drawPaint)
                s.points.add(bx to by)
                invalidate()
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                // A cancel commits the partial stroke just as an up does, so the history matches
                // segments already on the bitmap.
                currentStroke?.let { strokes.addLast(it) }
                currentStroke = null
            }
        }
        return true
    }

    // ---- drawing ops -------------------------------------------------

    fun clear() {
        ensureBuffer()
        bufferCanvas.drawColor(Color.WHITE)
        strokes.clear()
        currentStroke = null
        invalidate()
        listener?.onDrawingChanged()
    }

    /**
     * Restore a drawing from a WebP/PNG data URL. Works with both
     * formats since [BitmapFactory] decodes either.
     *
     * The decoded image replaces the buffer contents and the undo history
     * is cleared.
     *
     * Returns true if the data URL decoded and was drawn, false otherwise
     * (malformed base64, non-image bytes, etc.).
     */
    fun restoreDataUrl(dataUrl: String): Boolean {
        val comma = dataUrl.indexOf(',')
        // Rejects input with no comma or with nothing after the comma, such as "data:,".
        // Everything after the first comma is treated as base64.
        if (comma < 0 || dataUrl.indexOf(',') == dataUrl.length - 1) return false
        val b64 = dataUrl.substring(comma + 1)
        return try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            // decodeByteArray returns null for bytes that are not a decodable image. Base64.decode
            // throws IllegalArgumentException on malformed input, and the catch below turns that
            // into false.
            val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return false
            ensureBuffer()
            // Clear to the same blank-white canvas fresh strokes draw onto,
            // then draw the decoded image scaled to the buffer size.
            bufferCanvas.drawColor(Color.WHITE)
            // A null source rect and the full destination rect stretch any image size to 800x600,
            // without keeping its aspect ratio.
            bufferCanvas.drawBitmap(
                src,
                null,
                Rect(0, 0, bufferWidth, bufferHeight),
                null,
            )
            src.recycle()
            // Cleared because replay starts from blank white and cannot reproduce the restored
            // image.
            strokes.clear()
            currentStroke = null
            invalidate()
            true
        } catch (e: IllegalArgumentException) {
            false
        }
    }

    fun undo() {
        if (strokes.isEmpty()) return
        strokes.removeLast()
        // Replay remaining strokes onto a blank canvas instead of keeping
        // per-stroke bitmap snapshots.
        redrawAll()
        listener?.onDrawingChanged()
    }

    /**
     * Rebuilds the pixels from history alone: white first, then each stored stroke's dot and
     * segments in order.
     */
    private fun redrawAll() {
        ensureBuffer()
        bufferCanvas.drawColor(Color.WHITE)
        for (s in strokes) {
            replay(s)
        }
        invalidate()
    }

    private fun replay(stroke: Stroke) {
        // Copying drawPaint keeps its anti-aliasing, round caps and joins and stroke style,
        // without changing the live paint's color or width.
        val paint = Paint(drawPaint).apply {
            color = if (stroke.tool == Tool.ERASER) Color.WHITE else stroke.color
            strokeWidth = if (stroke.tool == Tool.ERASER) 24f else 4f
        }
        // The dot from touch-down first, as onTouchEvent draws it, so a single tap survives replay.
        val (sx, sy) = stroke.points[0]
        drawDot(stroke.tool, stroke.color, sx, sy)
        // Starting at 1 draws one segment per consecutive pair of points.
        for (i in 1 until stroke.points.size) {
            val (ax, ay) = stroke.points[i - 1]
            val (bx, by) = stroke.points[i]
            bufferCanvas.drawLine(ax, ay, bx, by, paint)
        }
    }

    /** The round mark a touch-down leaves: white and wider for the eraser. */
    private fun drawDot(tool: Tool, color: Int, x: Float, y: Float) {
        fillPaint.color = if (tool == Tool.ERASER) Color.WHITE else color
        bufferCanvas.drawCircle(x, y, if (tool == Tool.ERASER) 12f else 2.5f, fillPaint)
    }

    // ---- export ---------------------------------------------------------

    /** PNG bytes of the current buffer. */
    fun exportPng(): ByteArray? {
        ensureBuffer()
        val b = buffer ?: return null
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        b.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    /** WebP bytes of the current buffer; [quality] 0..100. */
    fun exportWebP(quality: Int = 60): ByteArray? {
        ensureBuffer()
        val b = buffer ?: return null
        val out = ByteArrayOutputStream()
        // The plain WEBP format constant is deprecated on newer platform levels, hence the
        // suppression; a lower quality gives smaller, lossier output.
        @Suppress("DEPRECATION")
        b.compress(Bitmap.CompressFormat.WEBP, quality, out)
        return out.toByteArray()
    }

    /** Full data-URL form (`data:image/webp;base64,...`). */
    fun exportDataUrl(quality: Int = 60): String? {
        val bytes = exportWebP(quality) ?: return null
        // NO_WRAP keeps the base64 on a single line, as a data URL needs, and restoreDataUrl
        // accepts this output.
        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
        return "data:image/webp;base64,$b64"
    }
}
