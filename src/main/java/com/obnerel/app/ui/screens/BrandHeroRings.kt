/*
 * Draws two circles centred on the canvas and sized to it: a radial gradient that fades to
 * transparent, then a faint white ring stroked 28 dp wide over it.
 */
package com.obnerel.app.ui.screens

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp

internal fun DrawScope.drawBrandHeroRings() {
    drawCircle(
        brush = Brush.radialGradient(
            listOf(Color(0x44F5B725), Color.Transparent),
        ),
    )
    drawCircle(
        color = Color.White.copy(alpha = 0.05f),
        style = Stroke(width = 28.dp.toPx()),
    )
}
