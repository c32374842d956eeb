/*
 * Renders a vertical scale gauge onto an Android Canvas. draw takes an anchor x, a centre y, a
 * scale factor k and the current value. It lays out a pointer box holding the value text, then a
 * ladder of ticks clipped around that box, then a bracket frame. Spec holds every size in unscaled
 * units that draw multiplies by k, plus the value each tick stands for and the clamp range. Tick
 * positions come from the pure marks function in the companion, so the ladder scrolls smoothly as
 * the value moves between ticks. Both Paint objects are shared by every call on one instance, so
 * each step resets style, colour and size before drawing.
 */
package au.com.welvetro.mccsync

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Region
import android.graphics.Typeface
import android.os.Build
import java.util.Locale

/**
 * Draws a DJI-style tape meter (speed or altitude): a scrolling tick ladder inside a framework
 * bracket, with a boxed pointer showing the current value, its name and its unit.
 */
class DjiTape(private val spec: Spec) {
    /**
     * visibleCount ticks fill frameworkHeight, each worth offsetPerUnit, so SPEED shows 20 × 0.2 =
     * 4 units across the bracket and ALT shows 20 × 5 = 100.
     */
    data class Spec(
        val name: String,
        val offsetPerUnit: Float,
        val min: Float,
        val max: Float,
        val alignLeft: Boolean,
        val pointerHeight: Float,
        val pointerWidth: Float,
        val pointerLineInnerWidth: Float,
        val format: String,
        val shorthandFormat: String,
        val frameworkHeight: Float = 136f,
        val frameworkWidth: Float = 9f,
        val frameworkStrokeWidth: Float = 1f,
        val textPadding: Float = 2f,
        val calibrationTextPadding: Float = 4f,
        val calibrationTextSize: Float = 8f,
        val currentTextSize: Float = 16f,
        val currentValuePadding: Float = 8f,
        val degreeLineLong: Float = 8f,
        val degreeLineShort: Float = 5f,
        val nameTextSize: Float = 7f,
        val unitTextSize: Float = 7f,
        val attributePadding: Float = 8f,
        val borderWidth: Float = 0.6f,
        val borderRadius: Float = 2f,
        val visibleCount: Int = 20,
    ) {
        // Horizontal distance from the tape's x to the far edge of the pointer box, unscaled.
        val reach: Float
            get() = pointerLineInnerWidth + textPadding + pointerWidth

        companion object {
            /**
             * ALT takes the full float range as min and max, so its value is never clamped and
             * negative values still get ticks; SPEED clamps to 0..400.
             */
            val SPEED = Spec("SPD", 0.2f, 0f, 400f, false, 22f, 61f, 5f, "%04.1f", "%04.1f")
            val ALT = Spec("ALT", 5f, -Float.MAX_VALUE, Float.MAX_VALUE, true, 24f, 70f, 5f, "%05.1f", "%04.0f")
        }
    }

    /**
     * textWithStroke changes this paint's colour and style, so every drawing step sets the
     * properties it relies on first.
     */
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
    private val boldFace = Typeface.create("sans-serif-condensed", Typeface.BOLD)
    private val calibrationFace = Typeface.create("sans-serif-condensed", Typeface.NORMAL)

    // Scratch rect for measuring text bounds.
    private val digit = Rect()

    // Bounds of the pointer box, updated on every draw.
    val box = RectF()

    /**
     * x is the tape edge next to the pointer, cy the vertical centre, k the scale for every Spec
     * size, and shown the preformatted value text. When shown is null only the ladder and frame
     * are drawn, but box is still computed and clipped out.
     */
    fun draw(cv: Canvas, x: Float, cy: Float, k: Float, current: Float, shown: String?, unit: String) {
        val spec = this.spec
        // +1 when the tape grows to the right of x, -1 when it grows to the left.
        val dir = if (spec.alignLeft) 1f else -1f
        // Clamping only moves the ladder; shown is drawn exactly as passed.
        val displayValue = current.coerceIn(spec.min, spec.max)
        val lineThickness = 1f * k * 0.2f
        val indicatorThickness = 0.5f * k
        val indicatorHeight = spec.pointerHeight * k
        val indicatorWidth = spec.pointerWidth * k
        // With dir -1 (SPEED) and k = 2, boxX is x - 14 and the box extends pointerWidth × k
        // further left, so minOf and maxOf normalise box for either direction.
        val boxX = (spec.pointerLineInnerWidth + spec.textPadding) * dir * k + x
        val halfIndicatorHeight = indicatorHeight / 2f
        val boxTop = cy - halfIndicatorHeight
        val indicatorWidth2 = dir * indicatorWidth
        val boxEndX = boxX + indicatorWidth2
        box.set(minOf(boxX, boxEndX), boxTop, maxOf(boxX, boxEndX), boxTop + indicatorHeight)
        if (shown != null) {
            cv.save()
            // After translation the box's near edge sits at 0, and the pointer line runs back
            // toward the tape, across the negative side when aligned left.
            cv.translate(boxX, boxTop)
            paint.color = GREEN
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = spec.borderWidth * k
            // Triple line joining the framework to the pointer box.
            val pointerLineLength = (spec.pointerLineInnerWidth + spec.textPadding) * k
            val pointerLineStartX = if (spec.alignLeft) -pointerLineLength else 0f
            val pointerLineEndX = if (spec.alignLeft) 0f else pointerLineLength
            val offset = paint.strokeWidth / 2f
            val halfLineThickness = lineThickness / 2f
            cv.drawLine(pointerLineStartX, halfIndicatorHeight, pointerLineEndX, halfIndicatorHeight, paint)
            // The outer lines sit half a border width plus half a line thickness off the centre
            // line, so the three strokes read as one thicker bar with visible edges.
            val upperLineY = halfIndicatorHeight - offset - halfLineThickness
            cv.drawLine(pointerLineStartX, upperLineY, pointerLineEndX, upperLineY, paint)
            val lowerLineY = halfIndicatorHeight + offset + halfLineThickness
            cv.drawLine(pointerLineStartX, lowerLineY, pointerLineEndX, lowerLineY, paint)
            cv.drawRoundRect(minOf(0f, indicatorWidth2), 0f, maxOf(0f, indicatorWidth2), indicatorHeight, spec.borderRadius * k, spec.borderRadius * k, paint)

            paint.typeface = boldFace
            paint.textAlign = Paint.Align.LEFT
            paint.textSize = spec.currentTextSize * k
            val shownWidth = paint.measureText(shown)
            // With box height 22, ascent -15 and descent 4, the baseline is (22 - 4 - 15)/2 + 15 =
            // 16.5, leaving 1.5 above the glyphs and 1.5 below them.
            val fontMetrics = paint.fontMetrics
            // Baseline that centers the value vertically in the box.
            val valueBaseline = (indicatorHeight - fontMetrics.descent + fontMetrics.ascent) / 2f - fontMetrics.ascent
            // Aligned left, the value starts padding in from the near edge; otherwise the measured
            // shownWidth places its right end padding in from that edge.
            val valueX = if (spec.alignLeft) spec.currentValuePadding * k else -spec.currentValuePadding * k - shownWidth
            val colorDark: Int = DEEP
            textWithStroke(cv, shown, valueX, valueBaseline, indicatorThickness, colorDark, GREEN)

            paint.textSize = spec.nameTextSize * k
            paint.getTextBounds("0", 0, 1, digit)
            val nameWidth = paint.measureText(spec.name)
            // The name sits just above the middle and the unit sits below it by the height of a
            // "0" glyph, both against the far edge of the box.
            textWithStroke(
                cv,
                spec.name,
                if (spec.alignLeft) indicatorWidth - nameWidth - spec.attributePadding * k else -indicatorWidth + spec.attributePadding * k,
                halfIndicatorHeight - 1f,
                indicatorThickness,
                colorDark,
                Color.WHITE,
            )
            paint.textSize = spec.unitTextSize * k
            paint.getTextBounds("0", 0, 1, digit)
            val unitWidth = paint.measureText(unit)
            textWithStroke(
                cv,
                unit,
                if (spec.alignLeft) indicatorWidth - unitWidth - spec.attributePadding * k else -indicatorWidth + spec.attributePadding * k,
                halfIndicatorHeight + digit.height() + 1f,
                indicatorThickness,
                colorDark,
                Color.WHITE,
            )
            cv.restore()
        }

        cv.save()
        // Keep the tick ladder and framework from drawing over the pointer box.
        val path = Path()
        path.addRoundRect(box, spec.borderRadius * k, spec.borderRadius * k, Path.Direction.CW)
        // clipOutPath exists from API 26; older versions get the same exclusion through a
        // DIFFERENCE clip. The restore at the end removes the clip either way.
        if (Build.VERSION.SDK_INT >= 26) cv.clipOutPath(path) else cv.clipPath(path, Region.Op.DIFFERENCE)
        // Height of one tick step in scaled pixels, used to centre each label on its tick.
        val pixelsPerUnit = spec.frameworkHeight / spec.visibleCount * k
        // Centers the tick lines within the pointer line's width.
        val xCorrection = (spec.pointerLineInnerWidth - spec.degreeLineShort) / 2f * k * dir
        paint.typeface = calibrationFace
        for ((pixelY, gaugeValue, isMajor) in marks(spec, displayValue)) {
            val y = cy + pixelY * k
            // Major ticks use the long length and full green, minor ticks the short length and the
            // translucent green.
            val lineLength = (if (isMajor) spec.degreeLineLong else spec.degreeLineShort) * dir * k
            paint.style = Paint.Style.FILL
            paint.strokeWidth = indicatorThickness
            paint.color = if (isMajor) GREEN else GREEN_045
            val lineStartX = x + xCorrection
            val lineEndX = lineStartX + lineLength
            cv.drawLine(lineStartX, y, lineEndX, y, paint)
            // Dark outline around the tick for contrast against the video.
            strokePaint.style = Paint.Style.STROKE
            strokePaint.strokeWidth = lineThickness
            strokePaint.color = SHALLOW
            cv.drawRect(minOf(lineStartX, lineEndX), y - indicatorThickness, maxOf(lineStartX, lineEndX), y + indicatorThickness, strokePaint)

            if (isMajor) {
                // labelX is measured from x and lies past the tick's end plus padding. On the
                // right-growing side the label's measured width is subtracted, so the text ends at
                // that point rather than starting there.
                var labelX = 2f * xCorrection + lineLength + spec.calibrationTextPadding * dir * k
                paint.textAlign = Paint.Align.LEFT
                paint.textSize = spec.calibrationTextSize * k
                val label = markText(gaugeValue)
                paint.getTextBounds(label, 0, label.length, digit)
                val fontMetricsInt = paint.fontMetricsInt
                // Centres the label in a cell one tick step high, which is then centred on y.
                val textHeight = (pixelsPerUnit - fontMetricsInt.bottom + fontMetricsInt.top) / 2f - fontMetricsInt.top
                if (!spec.alignLeft) {
                    labelX -= digit.width().toFloat()
                }
                textWithStroke(cv, label, x + labelX, textHeight + y - pixelsPerUnit / 2f, lineThickness, SHALLOW, GREEN)
            }
        }

        // Bracket enclosing the tick ladder, open on the pointer side.
        paint.typeface = boldFace
        val strokeLength = spec.frameworkHeight * k
        val frameWidth = dir * spec.frameworkWidth * k
        val frameTop = cy - strokeLength / 2f
        val linePath = Path()
        val frameX = x + frameWidth
        linePath.moveTo(frameX, frameTop)
        linePath.lineTo(x, frameTop)
        val frameBottom = frameTop + strokeLength
        linePath.lineTo(x, frameBottom)
        linePath.lineTo(frameX, frameBottom)
        paint.style = Paint.Style.STROKE
        // The bracket is stroked twice, first wider in the dark colour and then at normal width in
        // green, which leaves a dark rim on both sides.
        paint.strokeWidth = spec.frameworkStrokeWidth * k + 2f * lineThickness
        paint.color = SHALLOW
        cv.drawPath(linePath, paint)
        paint.strokeWidth = spec.frameworkStrokeWidth * k
        paint.color = GREEN
        cv.drawPath(linePath, paint)
        cv.restore()
    }

    // Draws text with a dark outline underneath the fill.
    private fun textWithStroke(cv: Canvas, text: String, x: Float, baseline: Float, strokeWidth: Float, strokeColor: Int, textColor: Int) {
        paint.strokeWidth = strokeWidth
        paint.color = strokeColor
        paint.style = Paint.Style.STROKE
        cv.drawText(text, x, baseline, paint)
        paint.color = textColor
        paint.style = Paint.Style.FILL
        cv.drawText(text, x, baseline, paint)
    }

    companion object {
        /**
         * DEEP is 60% black; SHALLOW's alpha is about 30% and GREEN_045's about 45% of the opaque
         * GREEN.
         */
        val DEEP = Color.argb(153, 0, 0, 0)
        const val BLACK_30 = 0x4D000000
        const val SHALLOW = 0x4D000000
        const val GREEN = 0xFF00EE8B.toInt()
        const val GREEN_045 = 0x7300EE8B

        // Switches to the shorthand format once the value would round past 1000.
        fun displayText(spec: Spec, displayValue: Float): String =
            String.format(Locale.ROOT, if (0.05f + displayValue > 1000f) spec.shorthandFormat else spec.format, displayValue)

        // Tick label, zero-padded to two digits ("05", "-05").
        fun markText(calibrationValue: Float): String {
            // Rounds half up: 3.4 gives "03", -3.6 rounds to -4 and gives "-04", 0 gives "00", and
            // 12 or -12 print unchanged.
            val round = Math.round(calibrationValue)
            if (round < 0) {
                if (round > -10) {
                    return "-0${-round}"
                }
            } else if (round < 10) {
                return "0$round"
            }
            return round.toString()
        }

        // Ticks around the current value as (y offset from center, tick value, is major);
        // every 5th tick index is major. Ticks outside min..max or the framework are skipped.
        fun marks(spec: Spec, current: Float): List<Triple<Float, Float, Boolean>> {
            val result = mutableListOf<Triple<Float, Float, Boolean>>()
            val pixelsPerUnit = spec.frameworkHeight / spec.visibleCount
            // For SPEED at 12.3, pixelsPerUnit is 6.8, scroll 61.5, baseTick 61 and frac 3.4. The
            // 12.2 tick (i = 0) then sits 3.4 below centre and 12.4 sits 3.4 above, so the value
            // falls between them, with larger values drawn higher.
            val scroll = current / spec.offsetPerUnit
            // toInt truncates toward zero, so for negative values frac is negative too. ALT at -7
            // gives baseTick -1 and frac about -2.72, which puts the -5 tick just above centre.
            val baseTick = scroll.toInt()
            val frac = (scroll - baseTick) * pixelsPerUnit
            for (i in -spec.visibleCount / 2..spec.visibleCount / 2) {
                val idx = baseTick - i
                val y = i * pixelsPerUnit + frac
                val gaugeValue = idx * spec.offsetPerUnit
                if (gaugeValue > spec.max || gaugeValue < spec.min) continue
                // Of the 21 candidates spaced 6.8 apart, the outermost one on the side frac pushes
                // outward lands past ±68 whenever frac is not zero and is dropped.
                if (y > spec.frameworkHeight / 2f || y < -spec.frameworkHeight / 2f) continue
                // idx % 5 is also 0 for negative multiples of five, so major ticks keep the same
                // spacing below zero.
                result.add(Triple(y, gaugeValue, idx % 5 == 0))
            }
            return result
        }
    }
}
