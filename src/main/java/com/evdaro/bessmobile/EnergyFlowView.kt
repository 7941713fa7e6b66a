/*
 * Draws a power-flow diagram for a CloudSite. onDraw places three nodes at fixed fractions of the
 * view size and calls drawNode for each one. drawNode draws the spoke to the centre hub, adds an
 * arrow at the spoke's midpoint when the power is non-zero, then draws the node circle, its label
 * and the unsigned kW value. Setting site calls invalidate, which is what makes new data redraw.
 */
package com.evdaro.bessmobile

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import java.util.Locale
import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin

/**
 * Grid and BESS at the top, the load below, each joined to a hub in the middle; the arrow on each
 * link points the way the power flows (positive grid power is import, positive BESS power is
 * discharge). Nothing is drawn while site is null.
 */
class EnergyFlowView(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    var site: CloudSite? = null
        set(value) {
            field = value
            invalidate()
        }

    private val density = resources.displayMetrics.density
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(87, 96, 106)
        strokeWidth = 3 * density
    }
    private val nodePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE
        textAlign = Paint.Align.CENTER
        textSize = 13 * density
        isFakeBoldText = true
    }
    private val arrow = Path()

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val site = site ?: return
        canvas.drawCircle(width / 2f, height / 2f, 6 * density, linePaint)
        // Grid and BESS arrows point at the hub when their power is positive. The load passes
        // false, so its arrow always points away from the hub, whatever the sign of its power.
        drawNode(canvas, width * 0.18f, height * 0.27f, Color.rgb(21, 101, 192), "L\u01b0\u1edbi", site.gridPowerKw, site.gridPowerKw > 0)
        drawNode(canvas, width * 0.82f, height * 0.27f, Color.rgb(46, 125, 50), String.format(Locale.US, "BESS %.0f%%", site.socPct), site.bessPowerKw, site.bessPowerKw > 0)
        drawNode(canvas, width * 0.5f, height * 0.78f, Color.rgb(230, 81, 0), "T\u1ea3i", site.loadPowerKw, false)
    }

    private fun drawNode(canvas: Canvas, x: Float, y: Float, color: Int, label: String, kw: Double, towardHub: Boolean) {
        val hubX = width / 2f
        val hubY = height / 2f
        canvas.drawLine(x, y, hubX, hubY, linePaint)
        if (kw != 0.0) {
            // Swapping the operands turns the node-to-hub direction round by pi. For example, on a
            // 1000 by 1000 view the grid node is at (180, 270) and the hub at (500, 500), so
            // atan2(230, 320) is about 0.62 rad, pointing down and right at the hub.
            val angle = if (towardHub) atan2(hubY - y, hubX - x) else atan2(y - hubY, x - hubX)
            val midX = (x + hubX) / 2
            val midY = (y + hubY) / 2
            val size = 12 * density
            arrow.reset()
            arrow.moveTo(midX + size * cos(angle), midY + size * sin(angle))
            arrow.lineTo(midX + size * cos(angle + 2.5f), midY + size * sin(angle + 2.5f))
            arrow.lineTo(midX + size * cos(angle - 2.5f), midY + size * sin(angle - 2.5f))
            arrow.close()
            canvas.drawPath(arrow, linePaint)
        }
        nodePaint.color = color
        // This is drawn after the spoke so that the circle hides the line's end. Its radius is a
        // fifth of the shorter side of the view.
        canvas.drawCircle(x, y, minOf(width, height) * 0.2f, nodePaint)
        canvas.drawText(label, x, y - 2 * density, textPaint)
        // The sign is dropped, so -38.6 shows as 38.6 kW and only the arrow tells the direction.
        canvas.drawText(String.format(Locale.US, "%.1f kW", abs(kw)), x, y + textPaint.textSize, textPaint)
    }
}
