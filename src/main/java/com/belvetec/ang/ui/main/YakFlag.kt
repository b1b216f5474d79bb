/*
 * Renders a circular region avatar: YakFlagCircle turns an emoji flag into a two-letter code with
 * flagCountryCode, looks that code up in FLAGS and, on a hit, runs the stored DrawScope lambda
 * inside a Canvas. On a miss it shows the flag string as text, or the fallback initials when there
 * is no flag. Each FLAGS entry draws in proportion to the canvas size, so the same lambda scales
 * with the avatar. Colors are written as 24-bit RGB Longs and made opaque by c.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Circular avatar for a region. When [flag] is the regional-indicator emoji of a known country,
 * a simplified flag is drawn; otherwise [flag] is shown as text, or, without a flag, the first
 * two letters of [fallback].
 */
@Composable
fun YakFlagCircle(
    flag: String?,
    fallback: String,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Keyed on flag so the code parse and map lookup rerun only when flag changes; null means
    // either not a two-indicator emoji or a code with no FLAGS entry.
    val draw = remember(flag) { flagCountryCode(flag)?.let(FLAGS::get) }
    // clip comes before background and border, so the fill and any Canvas drawing are cut to the
    // circle and rectangular flags lose their corners.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.secondaryContainer)
            .border(BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant), CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        // Priority is drawn flag, then any non-null flag string as text (an unknown country's
        // emoji or plain text), then fallback initials; an empty fallback yields empty text.
        when {
            // The Canvas fills the box, so the lambda's size is the avatar size in pixels.
            draw != null -> Canvas(Modifier.fillMaxSize()) { draw() }
            // The font is 1.55 times the avatar (40.dp gives a 62.dp font converted to sp), and
            // unbounded wrapping lets the glyph overflow so the circle clip crops it to fill the
            // avatar.
            flag != null -> Text(
                text = flag,
                fontSize = with(LocalDensity.current) { (size * 1.55f).toSp() },
                modifier = Modifier.wrapContentSize(unbounded = true),
                softWrap = false,
                maxLines = 1,
            )
            else -> Text(
                text = fallback.take(2).uppercase(),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSecondaryContainer,
            )
        }
    }
}

/** ISO country code for a regional-indicator emoji flag, or null if [flag] isn't one. */
fun flagCountryCode(flag: String?): String? {
    // codePoints counts each supplementary character once, so a regional-indicator pair, four
    // UTF-16 chars, becomes two entries.
    val cps = flag?.codePoints()?.toArray() ?: return null
    // Accepts exactly two code points, both within the 26 regional indicators; anything else,
    // including extra modifiers, returns null.
    if (cps.size != 2 || cps.any { it !in 0x1F1E6..0x1F1FF }) return null
    // Each indicator maps to a letter by its offset from the first one, e.g. 0x1F1E9 is offset 3
    // and gives 'D', 0x1F1EA gives 'E', yielding "DE".
    return String(charArrayOf((cps[0] - 0x1F1E6 + 'A'.code).toChar(), (cps[1] - 0x1F1E6 + 'A'.code).toChar()))
}

/**
 * ORs full alpha into the top byte, so 0xDD0000 becomes 0xFFDD0000 for Color's ARGB Long.
 */
private fun c(rgb: Long): Color = Color(0xFF000000 or rgb)

// ---- geometry helpers (DrawScope) ----

private fun hStripes(colors: LongArray, weights: List<Float>? = null): DrawScope.() -> Unit = {
    val total = weights?.sum() ?: colors.size.toFloat()
    var y = 0f
    colors.forEachIndexed { i, col ->
        val h = size.height * (weights?.get(i) ?: 1f) / total
        // Stripe i gets height times weight over total; weights 2, 1, 2 on a 100px canvas give 40,
        // 20, 40 at y 0, 40, 60. A weights list shorter than colors would fail at get.
        drawRect(c(col), Offset(0f, y), Size(size.width, h + 1f)) // +1px guards seam rounding
        y += h
    }
}

/**
 * Equal-width columns, each widened by one pixel so the next column paints over the overlap.
 */
private fun vStripes(vararg colors: Long): DrawScope.() -> Unit = {
    val w = size.width / colors.size
    colors.forEachIndexed { i, col ->
        drawRect(c(col), Offset(i * w, 0f), Size(w + 1f, size.height))
    }
}

/**
 * The cross's vertical bar sits at 38% of the width and the horizontal bar at mid-height. With
 * inner, a 0.28-width cross is painted and a 0.14-width one on top, so at width 100 each side
 * keeps a 7px border.
 */
private fun nordic(bg: Long, cross: Long, inner: Long? = null): DrawScope.() -> Unit = {
    drawRect(c(bg))
    val cx = size.width * 0.38f
    fun bars(color: Long, thick: Float) {
        // Both bar thicknesses derive from width, so the arms match even when the canvas isn't
        // square.
        drawRect(c(color), Offset(cx - thick / 2f, 0f), Size(thick, size.height))
        drawRect(c(color), Offset(0f, size.height / 2f - thick / 2f), Size(size.width, thick))
    }
    bars(cross, size.width * (if (inner != null) 0.28f else 0.22f))
    if (inner != null) bars(inner, size.width * 0.14f)
}

/**
 * Builds a five-pointed star from 10 vertices alternating outer and inner radius (inner is 40% of
 * outer), spaced PI/5 apart.
 */
private fun DrawScope.star(center: Offset, outer: Float, color: Color) {
    val path = Path()
    val inner = outer * 0.4f
    repeat(10) { i ->
        val r = if (i % 2 == 0) outer else inner
        // Starting at -PI/2 puts the first point straight up, since y grows downward.
        val a = -PI / 2 + i * PI / 5
        val x = center.x + (r * cos(a)).toFloat()
        val y = center.y + (r * sin(a)).toFloat()
        // The first vertex starts the subpath; close joins the last inner vertex back to it.
        if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
    }
    path.close()
    drawPath(path, color)
}

// ---- the flags themselves ----

private val usa: DrawScope.() -> Unit = {
    val h = size.height / 13f
    repeat(13) { i -> drawRect(c(if (i % 2 == 0) 0xB22234L else 0xFFFFFFL), Offset(0f, i * h), Size(size.width, h + 1f)) }
    val w = size.width * 0.52f
    val bh = h * 7f
    drawRect(c(0x3C3B6EL), Offset.Zero, Size(w, bh))
    // 9 stars on a 3x3 grid
    repeat(3) { row -> repeat(3) { col ->
        star(Offset(w * (0.34f + col * 0.24f), bh * (0.34f + row * 0.24f)), size.width * 0.045f, Color.White)
    } }
}

/**
 * drawCircle defaults to the canvas center, giving a centered disc of radius 0.3 width.
 */
private val japan: DrawScope.() -> Unit = {
    drawRect(Color.White)
    drawCircle(c(0xBC002D), size.width * 0.30f)
}

/**
 * Two white rectangles centered on the canvas, 0.2 by 0.6 of the width each, overlap to form a
 * plus.
 */
private val switzerland: DrawScope.() -> Unit = {
    drawRect(c(0xDA291C))
    val t = size.width * 0.2f
    val arm = size.width * 0.6f
    drawRect(Color.White, Offset(center.x - t / 2, center.y - arm / 2), Size(t, arm))
    drawRect(Color.White, Offset(center.x - arm / 2, center.y - t / 2), Size(arm, t))
}

/**
 * The red circle is drawn after the white one and offset right, leaving only a white crescent;
 * swapping the order would lose it.
 */
private val turkey: DrawScope.() -> Unit = {
    drawRect(c(0xE30A17))
    val r = size.width * 0.25f
    // crescent = white circle overlapped by a slightly-offset red circle, star beside
    drawCircle(Color.White, r, center.copy(x = size.width * 0.42f))
    drawCircle(c(0xE30A17), size.width * 0.20f, center.copy(x = size.width * 0.48f))
    star(Offset(size.width * 0.68f, center.y), size.width * 0.10f, Color.White)
}

/**
 * A simplified field with a disc above center and a bar below it.
 */
private val kazakhstan: DrawScope.() -> Unit = {
    drawRect(c(0x00AFCA)) // turquoise field
    // golden sun (simplified emblem)
    drawCircle(c(0xFEC50C), size.width * 0.17f, center.copy(y = size.height * 0.45f))
    // eagle wings, simplified to a golden bar
    val wingY = size.height * 0.68f
    drawRect(c(0xFEC50C), Offset(size.width * 0.30f, wingY), Size(size.width * 0.40f, size.height * 0.05f))
}

/**
 * Draws the two halves first so the blue triangle painted afterwards covers their left side.
 */
private val czechia: DrawScope.() -> Unit = {
    drawRect(Color.White, size = Size(size.width, size.height / 2))
    drawRect(c(0xD7141A), Offset(0f, size.height / 2), Size(size.width, size.height / 2))
    // blue wedge
    drawPath(Path().apply {
        // Triangle from both left corners to the center point.
        moveTo(0f, 0f); lineTo(size.width * 0.5f, size.height / 2); lineTo(0f, size.height); close()
    }, c(0x11457E))
}

/**
 * Invokes the stripe lambda with this scope as receiver, then paints the hoist bar over the left
 * 30%, so it must come second.
 */
private val emirates: DrawScope.() -> Unit = {
    hStripes(longArrayOf(0x00732F, 0xFFFFFF, 0x000000))(this)
    drawRect(c(0xFF0000), size = Size(size.width * 0.3f, size.height))
}

// code → draw
private val FLAGS: Map<String, DrawScope.() -> Unit> = mapOf(
    // horizontal tricolors / stripes
    "DE" to hStripes(longArrayOf(0x000000, 0xDD0000, 0xFFCE00)),
    "EE" to hStripes(longArrayOf(0x0072CE, 0x000000, 0xFFFFFF)),
    "NL" to hStripes(longArrayOf(0xAE1C28, 0xFFFFFF, 0x21468B)),
    "PL" to hStripes(longArrayOf(0xFFFFFF, 0xDC143C)),
    "RU" to hStripes(longArrayOf(0xFFFFFF, 0x0039A6, 0xD52B1E)),
    "AT" to hStripes(longArrayOf(0xED2939, 0xFFFFFF, 0xED2939)),
    "LV" to hStripes(longArrayOf(0x9E3039, 0xFFFFFF, 0x9E3039), listOf(2f, 1f, 2f)),
    "LT" to hStripes(longArrayOf(0xFDB913, 0x006A44, 0xC1272D)),
    "UA" to hStripes(longArrayOf(0x0057B7, 0xFFD700)),
    "HU" to hStripes(longArrayOf(0xCE2939, 0xFFFFFF, 0x477050)),
    "BG" to hStripes(longArrayOf(0xFFFFFF, 0x00966E, 0xD62612)),
    "LU" to hStripes(longArrayOf(0xED2939, 0xFFFFFF, 0x00A1DE)),
    // vertical tricolors
    "FR" to vStripes(0x0055A4, 0xFFFFFF, 0xEF4135),
    "IT" to vStripes(0x009246, 0xFFFFFF, 0xCE2B37),
    "IE" to vStripes(0x169B62, 0xFFFFFF, 0xFF883E),
    "BE" to vStripes(0x000000, 0xFAE042, 0xED2939),
    "RO" to vStripes(0x002B7F, 0xFCD116, 0xCE1126),
    // nordic crosses
    "FI" to nordic(0xFFFFFF, 0x003580),
    "SE" to nordic(0x006AA7, 0xFECC00),
    "DK" to nordic(0xC8102E, 0xFFFFFF),
    "NO" to nordic(0xBA0C2F, 0xFFFFFF, 0x00205B),
    "IS" to nordic(0x02529C, 0xFFFFFF, 0xDC1E35),
    // distinct
    "US" to usa,
    "JP" to japan,
    "CH" to switzerland,
    "TR" to turkey,
    "KZ" to kazakhstan,
    "CZ" to czechia,
    "AE" to emirates,
)
