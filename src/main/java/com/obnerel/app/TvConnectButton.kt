/*
 * Draws a focusable, clickable circular button entirely on a Canvas: a dark disc, an accent ring,
 * a logo and two centred text lines. Callers push state through update, which stores the connected
 * and busy flags, refreshes the accessibility description and triggers a redraw. Focus changes
 * also redraw. When both flags are set, busy takes precedence in the title and subtitle.
 */
package com.obnerel.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.view.View

/** Fully custom D-pad focusable circular TV button. */
class TvConnectButton(context: Context) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The !! makes construction throw if the drawable cannot be loaded.
     */
    private val logo = context.getDrawable(R.drawable.teixugo_logo_mark)!!
    private val gold = Color.rgb(255, 208, 0)
    private val green = Color.rgb(67, 211, 89)
    private var connected = false
    private var busy = false

    init { isFocusable = true; isClickable = true; setOnFocusChangeListener { _, _ -> invalidate() } }
    fun update(connected: Boolean, busy: Boolean) { this.connected = connected; this.busy = busy; contentDescription = title(); invalidate() }
    private fun title() = when { busy -> "Aguarde…"; connected -> "Desconectar"; else -> "Conectar" }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Everything is scaled from the shorter side, so a 200x120 view draws a 120-unit circle
        // centred at (100, 60).
        val size = minOf(width, height).toFloat()
        val cx = width / 2f
        val cy = height / 2f
        val left = cx - size / 2f
        val top = cy - size / 2f
        val accent = if (connected) green else gold

        paint.style = Paint.Style.FILL
        paint.color = if (isFocused || isPressed) Color.rgb(37, 33, 10) else Color.rgb(12, 14, 14)
        canvas.drawCircle(cx, cy, size * 0.47f, paint)

        paint.style = Paint.Style.STROKE
        // Focus or press thickens the ring from 2.5% to 3.5% of size.
        paint.strokeWidth = size * if (isFocused || isPressed) 0.035f else 0.025f
        paint.color = accent
        canvas.drawCircle(cx, cy, size * 0.45f, paint)

        logo.setBounds((cx - size * 0.14f).toInt(), (top + size * 0.16f).toInt(), (cx + size * 0.14f).toInt(), (top + size * 0.50f).toInt())
        logo.draw(canvas)


        drawText(canvas, title(), cx, top + size * 0.64f, size * 0.72f, size * 0.135f, accent, true)
        drawText(canvas, if (busy) "Preparando VPN" else if (connected) "OK para desconectar" else "OK para conectar", cx, top + size * 0.76f, size * 0.56f, size * 0.075f, Color.rgb(166, 163, 156), false)
    }

    private fun drawText(canvas: Canvas, text: String, x: Float, centerY: Float, maxWidth: Float, maxHeight: Float, color: Int, bold: Boolean) {
        paint.style = Paint.Style.FILL
        paint.color = color
        paint.textAlign = Paint.Align.CENTER
        paint.typeface = if (bold) Typeface.DEFAULT_BOLD else Typeface.DEFAULT
        // Starts from 22sp bold or 12sp regular, capped at maxHeight, then shrinks proportionally
        // if the measured width exceeds maxWidth.
        paint.textSize = minOf((if (bold) 22f else 12f) * resources.displayMetrics.scaledDensity, maxHeight)
        val measured = paint.measureText(text)
        if (measured > maxWidth) paint.textSize *= maxWidth / measured
        // Offsetting by half of ascent plus descent centres the glyphs vertically on centerY
        // rather than placing the baseline there.
        val baseline = centerY - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
        canvas.drawText(text, x, baseline, paint)
    }

    override fun performClick(): Boolean = super.performClick()
}
