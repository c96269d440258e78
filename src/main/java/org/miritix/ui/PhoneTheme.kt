/*
 * Supplies the app's Compose theme and a set of Canvas-drawn icons. MiritixTheme uses one dark
 * flag to pick both a Material color scheme and a matching semantic color set. It provides the
 * first through MaterialTheme and the second through LocalMiritixPhoneColors, so content must sit
 * inside it to read either. Each icon sizes a square Canvas to its iconSize and gives every
 * coordinate as a fraction of the canvas width or height, so shapes scale with the size chosen.
 * The brand icon instead uses a 76-unit design grid, converted by the mapX, mapY and mapSize
 * helpers.
 */
package org.miritix.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.times
import kotlin.math.cos
import kotlin.math.sin

/**
 * Roles not passed here keep lightColorScheme's own defaults; public, so code outside MiritixTheme
 * can reuse the same values.
 */
val M3LightColorScheme = lightColorScheme(
    primary = Color(0xFF0B57D0),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFD3E3FD),
    onPrimaryContainer = Color(0xFF041E49),
    secondary = Color(0xFF0B57D0),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFC2E7FF),
    onSecondaryContainer = Color(0xFF001D35),
    tertiary = Color(0xFF0F5223),
    onTertiary = Color.White,
    tertiaryContainer = Color(0xFFC4EED0),
    onTertiaryContainer = Color(0xFF072711),
    background = Color(0xFFF7F9FC),
    onBackground = Color(0xFF1F1F1F),
    surface = Color.White,
    onSurface = Color(0xFF1F1F1F),
    surfaceVariant = Color(0xFFEDF1F8),
    onSurfaceVariant = Color(0xFF5F6368),
    error = Color(0xFFB3261E),
    onError = Color.White,
    errorContainer = Color(0xFFF9DEDC),
    onErrorContainer = Color(0xFF410E0B),
    outline = Color(0x1F1F1F1F),
    outlineVariant = Color(0x1F1F1F1F),
    surfaceContainer = Color(0xFFEDF1F8),
    surfaceContainerHigh = Color(0xFFE3E9F3),
    surfaceContainerHighest = Color(0xFFDCE3EF),
    surfaceContainerLow = Color.White,
    surfaceContainerLowest = Color.White
)

/**
 * Sets the same roles as the light scheme, one for one; MiritixTheme picks it when darkTheme is
 * true.
 */
val M3DarkColorScheme = darkColorScheme(
    primary = Color(0xFFA8C7FA),
    onPrimary = Color(0xFF062E6F),
    primaryContainer = Color(0xFF0842A0),
    onPrimaryContainer = Color(0xFFD3E3FD),
    secondary = Color(0xFFA8C7FA),
    onSecondary = Color(0xFF003258),
    secondaryContainer = Color(0xFF004A77),
    onSecondaryContainer = Color(0xFFC2E7FF),
    tertiary = Color(0xFF6DD58C),
    onTertiary = Color(0xFF072711),
    tertiaryContainer = Color(0xFF0F5223),
    onTertiaryContainer = Color(0xFFC4EED0),
    background = Color(0xFF111318),
    onBackground = Color(0xFFE3E3E3),
    surface = Color(0xFF1A1D24),
    onSurface = Color(0xFFE3E3E3),
    surfaceVariant = Color(0xFF22262F),
    onSurfaceVariant = Color(0xFF9AA0A6),
    error = Color(0xFFF2B8B5),
    onError = Color(0xFF601410),
    errorContainer = Color(0xFF8C1D18),
    onErrorContainer = Color(0xFFF9DEDC),
    outline = Color(0x24E3E3E3),
    outlineVariant = Color(0x24E3E3E3),
    surfaceContainer = Color(0xFF22262F),
    surfaceContainerHigh = Color(0xFF2A2F3A),
    surfaceContainerHighest = Color(0xFF333946),
    surfaceContainerLow = Color(0xFF1A1D24),
    surfaceContainerLowest = Color(0xFF111318)
)

/**
 * Arguments are positional, so their order must follow MiritixPhoneSemanticColors' parameter
 * order; adding or reordering a parameter there shifts every color here and in DarkSemanticColors
 * without a compile error while the types still match.
 */
private val LightSemanticColors = MiritixPhoneSemanticColors(
    Color(0xFFFFEDD5),
    Color(0xFF7C2D12),
    Color(0x14000000),
    Color(0x2410B981),
    Color(0xFF059669),
    Color(0xFF10B981),
    Color(0x2464748B),
    Color(0xFF64748B),
    Color(0xFF94A3B8),
    Color(0xFF059669),
    Color(0xFF059669),
    Color(0xFFE11D48),
    Color.White,
    Color(0xFFE11D48),
    Color(0x1F1F1F1F),
    Color(0xFFF43F5E)
)

/**
 * Must list the same number of values in the same order as LightSemanticColors, because
 * MiritixTheme swaps the two sets whole.
 */
private val DarkSemanticColors = MiritixPhoneSemanticColors(
    Color(0xFF4A2800),
    Color(0xFFFFDCC2),
    Color(0x24FFFFFF),
    Color(0x2910B981),
    Color(0xFF34D399),
    Color(0xFF10B981),
    Color(0x2964748B),
    Color(0xFF94A3B8),
    Color(0xFF94A3B8),
    Color(0xFF34D399),
    Color(0xFF059669),
    Color(0xFFE11D48),
    Color.White,
    Color(0xFFFB7185),
    Color(0x24E3E3E3),
    Color(0xFFF43F5E)
)

/**
 * Falls back to the light set when no provider is above the reader, so semantic colors read
 * outside MiritixTheme stay light even in dark mode. As a static local, a change of the provided
 * value recomposes the whole provided subtree rather than tracking single readers; that suits a
 * value that only flips with the theme.
 */
val LocalMiritixPhoneColors = staticCompositionLocalOf { LightSemanticColors }

/**
 * darkTheme defaults to the system setting; pass it explicitly to force one mode.
 */
@Composable
fun MiritixTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Both picks below key off the same flag, so Material and semantic colors never mix modes.
    val colorScheme = if (darkTheme) M3DarkColorScheme else M3LightColorScheme
    val semantic = if (darkTheme) DarkSemanticColors else LightSemanticColors

    // The semantic provider wraps MaterialTheme so content sees both, and icon color defaults from
    // either source resolve inside this block.
    CompositionLocalProvider(LocalMiritixPhoneColors provides semantic) {
        MaterialTheme(colorScheme = colorScheme, content = content)
    }
}

// ---------------------------------------------------------------------------
//  Brand icon — drawn on a 76x76 design grid whose origin sits at (16, 16)
// ---------------------------------------------------------------------------
// Maps design-grid coordinates and lengths onto the canvas.
private fun Float.mapX(viewBoxLeft: Float, canvasWidth: Float): Float =
    (this - viewBoxLeft) / 76f * canvasWidth

/**
 * Same conversion on the vertical axis: subtract the grid origin, then scale 76 units to the
 * canvas height.
 */
private fun Float.mapY(viewBoxTop: Float, canvasHeight: Float): Float =
    (this - viewBoxTop) / 76f * canvasHeight

/**
 * Converts a length, not a position, so no origin is subtracted. It scales by width only, and
 * callers pass w for heights as well, which agrees with mapY because the canvas is sized square.
 */
private fun Float.mapSize(canvasSize: Float): Float = this / 76f * canvasSize

/**
 * Draws the brand mark in a fixed layer order, each later layer painting over the earlier ones, on
 * a square canvas clipped to corners of 22% of iconSize (6.16dp at the default 28dp).
 */
@Composable
fun PhoneBrandIcon(modifier: Modifier = Modifier, iconSize: Dp = 28.dp) {
    Canvas(
        modifier = modifier
            .size(iconSize)
            .clip(RoundedCornerShape(0.22f * iconSize))
    ) {
        // Worked mapping: with w = 152 px, the glow center x of 54 maps to (54 - 16) / 76 * 152 =
        // 76, the canvas midpoint, and the radius of 56 maps to 112 px.
        val w = size.width
        // Layers 4 to 6 share one center. The dot sits at grid (29.5, 72.5), and the ring boxes
        // center there too: 20.3 + 18.4/2 and 13.1 + 32.8/2 both give 29.5, for radii of 9.2 and
        // 16.4. A start of -90 with a sweep of 90 draws the top-right quarter, because Compose
        // measures angles clockwise from three o'clock. The tall bar's gradient runs from 42.5 to
        // 65.5, exactly its top and bottom.
        val h = size.height

        // Layer 0 — Background fill
        drawRect(color = Color(0xFF0B0D12))

        // Layer 1 — Radial glow A: cx=54, cy=42, r=56
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xD91A2433), Color(0xD9090B0F)),
                center = Offset(54f.mapX(16f, w), 42f.mapY(16f, h)),
                radius = 56f.mapSize(w)
            )
        )

        // Layer 2 — Radial glow B: cx=54, cy=25, r=42
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color(0x2E4AC4D4), Color(0x004AC4D4)),
                center = Offset(54f.mapX(16f, w), 25f.mapY(16f, h)),
                radius = 42f.mapSize(w)
            )
        )

        // Layer 3 — Main outline path, round caps and joins
        val path = Path().apply {
            // The outline is an open path: up the left side, across the top, down the right, then
            // back along the bottom to x 53, which leaves the bottom-left free for the dot and
            // rings.
            moveTo(28.5f.mapX(16f, w), 48.2f.mapY(16f, h))
            // Stops at 40.7, the vertical center of the first corner box (34.5 + 12.4/2), so the
            // arc below starts exactly where this line ends.
            lineTo(28.5f.mapX(16f, w), 40.7f.mapY(16f, h))
            // Each corner box is 12.4 units square, a radius of 6.2; sweeping from 180 by 90
            // degrees turns from the left edge onto the top edge. forceMoveTo = false joins the
            // arc to the current point instead of starting a new contour.
            arcTo(
                rect = Rect(
                    28.5f.mapX(16f, w), 34.5f.mapY(16f, h),
                    40.9f.mapX(16f, w), 46.9f.mapY(16f, h)
                ),
                startAngleDegrees = 180f, sweepAngleDegrees = 90f, forceMoveTo = false
            )
            // Ends at x 73.3, the horizontal center of the next corner box (67.1 + 6.2), which is
            // where that arc's 270-degree start lies.
            lineTo(73.3f.mapX(16f, w), 34.5f.mapY(16f, h))
            arcTo(
                rect = Rect(
                    67.1f.mapX(16f, w), 34.5f.mapY(16f, h),
                    79.5f.mapX(16f, w), 46.9f.mapY(16f, h)
                ),
                startAngleDegrees = 270f, sweepAngleDegrees = 90f, forceMoveTo = false
            )
            // Ends at 67.3, the center line of the lower-right box (61.1 + 6.2), where its
            // 0-degree start lies. That arc then ends at (73.3, 73.5), the start of the bottom
            // edge.
            lineTo(79.5f.mapX(16f, w), 67.3f.mapY(16f, h))
            arcTo(
                rect = Rect(
                    67.1f.mapX(16f, w), 61.1f.mapY(16f, h),
                    79.5f.mapX(16f, w), 73.5f.mapY(16f, h)
                ),
                startAngleDegrees = 0f, sweepAngleDegrees = 90f, forceMoveTo = false
            )
            lineTo(53.0f.mapX(16f, w), 73.5f.mapY(16f, h))
        }
        // The stroke is 4.6 grid units wide; round caps soften the path's two open ends and round
        // joins smooth the points where lines meet arcs.
        drawPath(
            path = path,
            color = Color(0xFFF3F4F6),
            style = Stroke(
                width = 4.6f.mapSize(w),
                cap = StrokeCap.Round,
                join = StrokeJoin.Round
            )
        )

        // Layer 4 — Dot: cx=29.5, cy=72.5, r=3
        drawCircle(
            color = Color(0xFF5CD6E5),
            radius = 3f.mapSize(w),
            center = Offset(29.5f.mapX(16f, w), 72.5f.mapY(16f, h))
        )

        // Layer 5 — Inner quarter ring: x=20.3 y=63.3 w=h=18.4, stroke=4.2
        drawArc(
            color = Color(0xFF4AC4D4),
            startAngle = -90f, sweepAngle = 90f, useCenter = false,
            topLeft = Offset(20.3f.mapX(16f, w), 63.3f.mapY(16f, h)),
            size = Size(18.4f.mapSize(w), 18.4f.mapSize(w)),
            style = Stroke(width = 4.2f.mapSize(w), cap = StrokeCap.Round)
        )

        // Layer 6 — Outer quarter ring: x=13.1 y=56.1 w=h=32.8, stroke=4.2
        drawArc(
            color = Color(0xFF4AC4D4),
            startAngle = -90f, sweepAngle = 90f, useCenter = false,
            topLeft = Offset(13.1f.mapX(16f, w), 56.1f.mapY(16f, h)),
            size = Size(32.8f.mapSize(w), 32.8f.mapSize(w)),
            style = Stroke(width = 4.2f.mapSize(w), cap = StrokeCap.Round)
        )

        // Layer 7 — Short bar: x=50.5 y=42.5 w=9.3 h=20 rx=2.4
        drawRoundRect(
            color = Color(0x6B4AC4D4),
            topLeft = Offset(50.5f.mapX(16f, w), 42.5f.mapY(16f, h)),
            size = Size(9.3f.mapSize(w), 20f.mapSize(w)),
            cornerRadius = CornerRadius(2.4f.mapSize(w), 2.4f.mapSize(w))
        )

        // Layer 8 — Tall bar with vertical gradient: x=62.6 y=42.5 w=9.8 h=23 rx=2.4
        drawRoundRect(
            brush = Brush.verticalGradient(
                colors = listOf(Color(0xFF6CE0EE), Color(0xFF29A3B5)),
                startY = 42.5f.mapY(16f, h),
                endY = 65.5f.mapY(16f, h)
            ),
            topLeft = Offset(62.6f.mapX(16f, w), 42.5f.mapY(16f, h)),
            size = Size(9.8f.mapSize(w), 23f.mapSize(w)),
            cornerRadius = CornerRadius(2.4f.mapSize(w), 2.4f.mapSize(w))
        )

        // Faint rounded border just inside the edge
        drawRoundRect(
            color = Color(0x1CFFFFFF),
            topLeft = Offset(w * 0.008f, h * 0.008f),
            size = Size(w * 0.984f, h * 0.984f),
            cornerRadius = CornerRadius(w * 0.212f, h * 0.212f),
            style = Stroke(width = w * 0.015f)
        )
    }
}

// ---------------------------------------------------------------------------
//  Icon Car — front view of a car with roof, body, lamps and wheels
// ---------------------------------------------------------------------------
@Composable
fun PhoneIconCar(
    modifier: Modifier = Modifier,
    iconSize: Dp = 22.dp,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    // All positions below are fractions of w or h, so the glyph scales with iconSize.
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        // One stroke width, 8% of the width, is shared by the path, the outlined body and the
        // lines.
        val sw = w * 0.08f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Car roof outline (trapezoid)
        val roof = Path().apply {
            // The roof's lower corners sit at 0.45h, the body's top edge, so the open trapezoid
            // rests on the body and needs no closing stroke.
            moveTo(0.22f * w, 0.45f * h)  // left-bottom
            lineTo(0.32f * w, 0.24f * h)  // left-top
            lineTo(0.68f * w, 0.24f * h)  // right-top
            lineTo(0.78f * w, 0.45f * h)  // right-bottom
        }
        drawPath(roof, color, style = stroke)

        // Car body outline
        drawRoundRect(
            color, topLeft = Offset(0.14f * w, 0.45f * h), size = Size(0.72f * w, 0.28f * h),
            cornerRadius = CornerRadius(0.10f * w),
            style = stroke
        )

        // Lamps
        val lampR = 0.055f * w
        // These are filled circles, centered at 0.59h, halfway between the body's top at 0.45 and
        // its bottom at 0.73.
        drawCircle(color, radius = lampR, center = Offset(0.29f * w, 0.59f * h))
        drawCircle(color, radius = lampR, center = Offset(0.71f * w, 0.59f * h))

        // Wheels
        drawLine(color, Offset(0.25f * w, 0.73f * h), Offset(0.25f * w, 0.80f * h), sw, StrokeCap.Round)
        // Both lines start at the body's bottom edge (0.45 + 0.28 = 0.73) and run to 0.80h, placed
        // symmetrically at 0.25w and 0.75w.
        drawLine(color, Offset(0.75f * w, 0.73f * h), Offset(0.75f * w, 0.80f * h), sw, StrokeCap.Round)
    }
}

// ---------------------------------------------------------------------------
//  Icon QR — simplified QR code glyph with 3 corner finders + data cells
// ---------------------------------------------------------------------------
@Composable
fun PhoneIconQr(
    modifier: Modifier = Modifier,
    iconSize: Dp = 32.dp,
    color: Color = MaterialTheme.colorScheme.onPrimaryContainer
) {
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        val sw = w * 0.08f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Each finder spans 0.29 of the axis. At offsets 0.14 and 0.57 they cover 0.14 to 0.43 and
        // 0.57 to 0.86, leaving equal 0.14 margins on all sides.
        val finderW = w * 0.29f
        val finderH = h * 0.29f
        // A single-argument CornerRadius uses the same value for x and y.
        val radius = CornerRadius(w * 0.05f)
        val inset = w * 0.14f

        // Corner finders (3 standard QR corners)
        // Top-left
        drawRoundRect(color, Offset(inset, h * 0.14f), Size(finderW, finderH), radius, style = stroke)
        // Top-right
        drawRoundRect(color, Offset(w * 0.57f, h * 0.14f), Size(finderW, finderH), radius, style = stroke)
        // Bottom-left
        drawRoundRect(color, Offset(inset, h * 0.57f), Size(finderW, finderH), radius, style = stroke)

        // Inner filled squares (dots inside finders)
        val dotW = w * 0.10f
        // With an offset of 0.235 and a size of 0.10, each dot centers at 0.285, which is 0.14 +
        // 0.29/2, the middle of its finder; the far dots center at 0.715 = 0.57 + 0.145.
        val dotH = h * 0.10f
        drawRect(color, Offset(w * 0.235f, h * 0.235f), Size(dotW, dotH))
        drawRect(color, Offset(w * 0.665f, h * 0.235f), Size(dotW, dotH))
        drawRect(color, Offset(w * 0.235f, h * 0.665f), Size(dotW, dotH))

        // Scattered data dots (bottom-right region)
        val dataW = w * 0.11f
        // The four cells, at 0.57 and 0.75 with size 0.11, end at 0.86, filling the bottom-right
        // block to the same extent as the finders.
        val dataH = h * 0.11f
        drawRect(color, Offset(w * 0.57f, h * 0.57f), Size(dataW, dataH))
        drawRect(color, Offset(w * 0.75f, h * 0.57f), Size(dataW, dataH))
        drawRect(color, Offset(w * 0.57f, h * 0.75f), Size(dataW, dataH))
        drawRect(color, Offset(w * 0.75f, h * 0.75f), Size(dataW, dataH))
    }
}

// ---------------------------------------------------------------------------
//  Custom vector icons — Canvas-drawn, coordinates given as fractions of the
//  icon size. Color defaults come from the theme's color tokens.
// ---------------------------------------------------------------------------

@Composable
fun PhoneIconWifi(
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    // Both arcs share the center (0.5w, 0.62h): 0.08 + 0.84/2 and 0.24 + 0.52/2 give 0.5 across,
    // 0.20 + 0.42 and 0.36 + 0.26 give 0.62 down. Sweeping from -135 to -45 degrees draws the top
    // quarter, symmetric about the vertical, and the dot sits below that shared center at 0.76h.
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        // The stroke is 9% of the width, with round caps on both arc ends.
        val sw = w * 0.09f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round)

        // Outer arc — wide
        drawArc(
            color = color,
            startAngle = -135f, sweepAngle = 90f, useCenter = false,
            topLeft = Offset(w * 0.08f, h * 0.20f),
            size = Size(w * 0.84f, h * 0.84f),
            style = stroke
        )
        // Middle arc
        drawArc(
            color = color,
            startAngle = -135f, sweepAngle = 90f, useCenter = false,
            topLeft = Offset(w * 0.24f, h * 0.36f),
            size = Size(w * 0.52f, h * 0.52f),
            style = stroke
        )
        // Inner dot
        drawCircle(color, radius = w * 0.065f, center = Offset(w * 0.5f, h * 0.76f))
    }
}

/**
 * Draws a lightning shape as one closed six-point polygon; it is stroked, not filled, so the
 * inside shows whatever lies beneath.
 */
@Composable
fun PhoneIconBolt(
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
    color: Color = MaterialTheme.colorScheme.onErrorContainer
) {
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            moveTo(0.54f * w, 0.10f * h)
            lineTo(0.20f * w, 0.56f * h)
            lineTo(0.48f * w, 0.56f * h)
            lineTo(0.42f * w, 0.90f * h)
            lineTo(0.80f * w, 0.44f * h)
            lineTo(0.52f * w, 0.44f * h)
            // close() adds the final edge back to the start, so round joins apply at every corner,
            // including the first.
            close()
        }
        drawPath(path, color, style = Stroke(width = w * 0.085f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

/**
 * The default color comes from LocalMiritixPhoneColors rather than MaterialTheme, so outside
 * MiritixTheme it takes the light semantic set.
 */
@Composable
fun PhoneIconRefresh(
    modifier: Modifier = Modifier,
    iconSize: Dp = 18.dp,
    color: Color = LocalMiritixPhoneColors.current.onWarnContainer
) {
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        val sw = w * 0.09f
        // The arc runs clockwise from -50 to 235 degrees on a circle of radius 0.34 centered at
        // (0.5, 0.5), leaving a 75-degree gap at the top. Its start point is about (0.5 + 0.34·cos
        // 50°, 0.5 − 0.34·sin 50°) ≈ (0.72w, 0.24h).
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Circular arc
        drawArc(
            color = color,
            startAngle = -50f, sweepAngle = 285f, useCenter = false,
            topLeft = Offset(w * 0.16f, h * 0.16f),
            size = Size(w * 0.68f, h * 0.68f),
            style = stroke
        )
        // Arrow head
        val arrow = Path().apply {
            // The three-point arrowhead brackets the arc's start near (0.72w, 0.24h), with its tip
            // at 0.82w.
            moveTo(0.66f * w, 0.15f * h)
            lineTo(0.82f * w, 0.28f * h)
            lineTo(0.64f * w, 0.34f * h)
        }
        drawPath(arrow, color, style = stroke)
    }
}

@Composable
fun PhoneIconCheck(
    modifier: Modifier = Modifier,
    iconSize: Dp = 16.dp,
    color: Color = MaterialTheme.colorScheme.onTertiaryContainer
) {
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        // A two-segment open polyline with its bend at (0.40w, 0.76h); the 12% stroke is thicker
        // than in the other icons.
        val path = Path().apply {
            moveTo(0.18f * w, 0.54f * h)
            lineTo(0.40f * w, 0.76f * h)
            lineTo(0.84f * w, 0.26f * h)
        }
        drawPath(path, color, style = Stroke(width = w * 0.12f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}

// ---------------------------------------------------------------------------
//  Icon Settings — gear with 8 teeth
// ---------------------------------------------------------------------------
@Composable
fun PhoneIconSettings(
    modifier: Modifier = Modifier,
    iconSize: Dp = 20.dp,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        // The gear is centered on the canvas, and the ring, hub and teeth all use radii
        // proportional to w.
        val cx = w / 2f
        val cy = h / 2f
        val sw = w * 0.085f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Outer ring
        drawCircle(color, radius = w * 0.25f, center = Offset(cx, cy), style = stroke)
        // Inner hub
        drawCircle(color, radius = w * 0.10f, center = Offset(cx, cy), style = stroke)

        // 8 gear teeth
        val innerR = w * 0.27f
        val outerR = w * 0.40f
        for (i in 0 until 8) {
            // Steps of π/4 give eight evenly spaced teeth. i = 0 points right, and larger angles
            // turn clockwise because canvas y grows downward; i = 2 points straight down.
            val angle = Math.PI / 4 * i
            val cos = cos(angle).toFloat()
            val sin = sin(angle).toFloat()
            drawLine(
                color,
                Offset(cx + innerR * cos, cy + innerR * sin),
                Offset(cx + outerR * cos, cy + outerR * sin),
                sw, StrokeCap.Round
            )
        }
    }
}

// ---------------------------------------------------------------------------
//  Icon Back — left arrow
// ---------------------------------------------------------------------------
@Composable
fun PhoneIconBack(
    modifier: Modifier = Modifier,
    iconSize: Dp = 16.dp,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        val sw = w * 0.11f
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Horizontal line
        drawLine(color, Offset(0.78f * w, 0.5f * h), Offset(0.22f * w, 0.5f * h), sw, StrokeCap.Round)
        // Arrow head
        val arrow = Path().apply {
            // The arrowhead's tip at 0.20w lies just past the shaft's end at 0.22w, so the round
            // caps and join overlap into one point.
            moveTo(0.46f * w, 0.24f * h)
            lineTo(0.20f * w, 0.50f * h)
            lineTo(0.46f * w, 0.76f * h)
        }
        drawPath(arrow, color, style = stroke)
    }
}

// ---------------------------------------------------------------------------
//  Icon ChevronRight — ">" arrow pointing right
// ---------------------------------------------------------------------------
@Composable
fun PhoneIconChevronRight(
    modifier: Modifier = Modifier,
    iconSize: Dp = 16.dp,
    color: Color = MaterialTheme.colorScheme.onSurfaceVariant
) {
    Canvas(modifier = modifier.size(iconSize)) {
        val w = size.width
        val h = size.height
        val path = Path().apply {
            // The chevron's tip is at (0.64w, 0.5h), and its arms reach 0.22h and 0.78h, symmetric
            // about the middle line.
            moveTo(0.36f * w, 0.22f * h)
            lineTo(0.64f * w, 0.50f * h)
            lineTo(0.36f * w, 0.78f * h)
        }
        drawPath(path, color, style = Stroke(width = w * 0.11f, cap = StrokeCap.Round, join = StrokeJoin.Round))
    }
}
