/*
 * Shows a full-screen red splash overlay that animates a logo, ring arcs, orbiting dots, a light
 * sweep and a tagline, all from one 0-to-1 timeline, then fades itself out and calls onFinished.
 * Every visual phase is derived from timeline.value, so a single Animatable drives the whole
 * layout on each recomposition. When a provisioning progress value is passed, the overlay also
 * shows its title, a percent bar, detail text and a retry button. In that case it stays up until
 * the progress is ready or needs auth. An input-absorbing layer sits under the content and keeps
 * touches from reaching whatever lies beneath.
 */
package com.evdatra.app

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.text.isBlank
import kotlin.text.take

/**
 * With provisioning null the splash only waits for the timeline before fading out; reducedMotion
 * skips the intro animation and all rotating or sweeping decoration.
 */
@Composable
fun YorenLogoActivationSplash(
    reducedMotion: Boolean,
    provisioning: PosOfflineUnifiedProvisioningR617Fix16.Progress? = null,
    onRetryProvisioning: () -> Unit = {},
    onFinished: () -> Unit,
) {
    // Drives every phase value below from 0 to 1, while overlayAlpha separately fades the whole
    // overlay from opaque to clear at the end.
    val timeline = remember { Animatable(0f) }
    val overlayAlpha = remember { Animatable(1f) }

    LaunchedEffect(Unit) {
        // Reduced motion jumps straight to the finished frame, so the logo and tagline appear
        // fully drawn at once.
        if (reducedMotion) timeline.snapTo(1f) else timeline.animateTo(1f, tween(860, easing = LinearEasing))
    }

    // Null progress counts as ready, and authRequired also lets the splash close, handing over
    // without a progress bar.
    val canContinue = provisioning == null || provisioning.ready || provisioning.authRequired
    // Keyed on the code too, so a new progress code while closing is allowed restarts the exit
    // sequence; if a key changes mid-sequence, the running coroutine is cancelled before
    // onFinished.
    LaunchedEffect(canContinue, provisioning?.code) {
        if (!canContinue) return@LaunchedEffect
        // Finishes the intro quickly when readiness arrives early, and this animateTo interrupts
        // the 860 ms animation started by the first effect. For example, at progress 0.4 the
        // remaining 0.6 plays in 360 ms instead of about 516 ms.
        if (timeline.value < 1f) timeline.animateTo(1f, tween(if (reducedMotion) 180 else 360, easing = FastOutSlowInEasing))
        // A short hold lets the full frame show: 180 ms when provisioning is ready, and 45 ms for
        // the null or authRequired cases.
        delay(if (provisioning?.ready == true) 180L else 45L)
        overlayAlpha.animateTo(0f, tween(if (reducedMotion) 120 else 175, easing = FastOutSlowInEasing))
        // Called only after the fade completes, so the caller removes an overlay that is already
        // invisible.
        onFinished()
    }

    val progress = timeline.value
    // Each phase maps its own window of progress onto 0..1 and then eases it. The logo runs from
    // 0.04 to 0.56, so progress 0.30 gives (0.30-0.04)/0.52 = 0.5 before easing. Lines run from
    // 0.14 to 0.82 and text from 0.48 to 0.82, so all three finish before the timeline ends.
    val logoIn = FastOutSlowInEasing.transform(((progress - 0.04f) / 0.52f).coerceIn(0f, 1f))
    val lineIn = FastOutSlowInEasing.transform(((progress - 0.14f) / 0.68f).coerceIn(0f, 1f))
    val textIn = FastOutSlowInEasing.transform(((progress - 0.48f) / 0.34f).coerceIn(0f, 1f))
    // Two and a half sine cycles over the timeline, mapped to 0..1; at progress 1, sin(5π) is 0,
    // so the glow settles at 0.5.
    val pulse = ((sin(progress * PI * 5.0) + 1.0) * 0.5).toFloat()

    // The background gradient uses a fixed 1650 px radius from the box centre rather than one
    // scaled to the screen.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer { alpha = overlayAlpha.value }
            .background(
                Brush.radialGradient(
                    colors = listOf(Color(0xFFE20B14), Color(0xFFB10008), Color(0xFF610006)),
                    radius = 1650f,
                )
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        // Lop nay hap thu moi cu cham de khong lot xuong noi dung phia duoi.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(provisioning?.code, provisioning?.terminal, provisioning?.ready) {
                    // The loop never exits on its own and is restarted whenever the progress code,
                    // terminal flag or ready flag changes. The Column is declared later in the
                    // outer Box, so it sits on top and its retry button still receives taps first.
                    awaitPointerEventScope {
                        while (true) {
                            val event = awaitPointerEvent()
                            event.changes.forEach { it.consume() }
                        }
                    }
                }
        )

        // Centred vertically in the overlay while its children stack from the top, with 24 dp side
        // padding.
        Column(
            modifier = Modifier.align(Alignment.Center).fillMaxWidth().padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Square stage at 76% of the width, capped at 356 dp; the two canvases and the logo
            // below all share it.
            Box(
                modifier = Modifier.fillMaxWidth(0.76f).widthIn(max = 356.dp).aspectRatio(1f),
                contentAlignment = Alignment.Center,
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    // Arcs sit on a ring at 43% of the smaller side, inside the halo that reaches
                    // 50%.
                    val ring = size.minDimension * 0.43f
                    // Soft halo whose centre alpha breathes between 0.11 and 0.145 with pulse.
                    drawCircle(
                        brush = Brush.radialGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.11f + pulse * 0.035f),
                                Color(0xFFFF2A32).copy(alpha = 0.06f),
                                Color.Transparent,
                            ),
                            center = center,
                            radius = size.minDimension * 0.5f,
                        ),
                        center = center,
                        radius = size.minDimension * 0.5f,
                    )
                    if (!reducedMotion) {
                        // The arc pair turns up to 54 degrees as lineIn grows and fades in with
                        // it. Stroke widths scale with size but stay at least 1.5 px and 1 px.
                        rotate(degrees = 54f * lineIn, pivot = center) {
                            drawArc(
                                color = Color.White.copy(alpha = 0.22f * lineIn),
                                startAngle = 202f,
                                sweepAngle = 82f,
                                useCenter = false,
                                topLeft = Offset(center.x - ring, center.y - ring),
                                size = Size(ring * 2, ring * 2),
                                style = Stroke(width = maxOf(size.minDimension * 0.0045f, 1.5f)),
                            )
                            drawArc(
                                color = Color.White.copy(alpha = 0.13f * lineIn),
                                startAngle = 24f,
                                sweepAngle = 48f,
                                useCenter = false,
                                topLeft = Offset(center.x - ring, center.y - ring),
                                size = Size(ring * 2, ring * 2),
                                style = Stroke(width = maxOf(size.minDimension * 0.0028f, 1.0f)),
                            )
                        }
                        // Three dots 120 degrees apart orbit 165 degrees across the timeline. Each
                        // later dot sits on a smaller radius (0.95, 0.905 and 0.86 of the ring),
                        // is smaller (0.0065, 0.0057 and 0.0049 of the side) and is fainter (alpha
                        // 0.40, 0.32 and 0.24 at full lineIn).
                        repeat(3) { i ->
                            val angle = (progress * 165f + i * 120f) * PI / 180.0
                            val r = ring * (0.95f - i * 0.045f)
                            val dot = Offset(center.x + cos(angle).toFloat() * r, center.y + sin(angle).toFloat() * r)
                            drawCircle(
                                color = Color.White.copy(alpha = lineIn * (0.40f - i * 0.08f)),
                                radius = size.minDimension * (0.0065f - i * 0.0008f),
                                center = dot,
                            )
                        }
                    }
                }

                Image(
                    painter = painterResource(R.drawable.splash_logo_yoren_r4),
                    contentDescription = "Yoren",
                    modifier = Modifier
                        .fillMaxSize(0.91f)
                        .graphicsLayer {
                            // The logo fades in while growing from 95.5% to full scale.
                            alpha = logoIn
                            val scale = 0.955f + logoIn * 0.045f
                            scaleX = scale
                            scaleY = scale
                        },
                    contentScale = ContentScale.Fit,
                )

                // Drawn after the logo at the same 91% size, so the light sweep passes over the
                // image.
                Canvas(modifier = Modifier.fillMaxSize(0.91f)) {
                    // Skipped at exactly 0 and 1, so no streak lingers before or after the sweep.
                    if (!reducedMotion && lineIn > 0f && lineIn < 1f) {
                        val x = size.width * lineIn
                        // Brightest when lineIn is 0.56 and fading linearly on either side; at
                        // 0.28 and at 0.84 the value is 0.5, and it is then scaled to at most
                        // 0.36.
                        val alpha = (1f - abs(lineIn - 0.56f) / 0.56f).coerceIn(0f, 1f)
                        // A slightly tilted streak whose ends are offset in opposite directions by
                        // 3.5% of the width, spanning 8% to 92% of the height.
                        drawLine(
                            brush = Brush.verticalGradient(listOf(Color.Transparent, Color.White, Color.Transparent)),
                            start = Offset(x - size.width * 0.035f, size.height * 0.08f),
                            end = Offset(x + size.width * 0.035f, size.height * 0.92f),
                            strokeWidth = size.width * 0.018f,
                            alpha = alpha * 0.36f,
                        )
                    }
                }
            }

            Spacer(Modifier.height(10.dp))
            Text(
                text = stringResource(R.string.yoren_ecosystem_tagline),
                color = Color.White.copy(alpha = 0.92f * textIn),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                letterSpacing = 1.2.sp,
                maxLines = 1,
                modifier = Modifier.graphicsLayer {
                    // The tagline fades in and rises 12 px into place as textIn goes from 0 to 1;
                    // its colour alpha is also scaled by textIn.
                    alpha = textIn
                    translationY = (1f - textIn) * 12f
                },
            )
            Spacer(Modifier.height(11.dp))
            // The progress block appears only while provisioning exists and no auth is needed;
            // otherwise a decorative underline takes its place.
            if (provisioning != null && !provisioning.authRequired) {
                Spacer(Modifier.height(14.dp))
                Text(
                    provisioning.title,
                    color = Color.White.copy(alpha = 0.96f),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                )
                Spacer(Modifier.height(8.dp))
                Canvas(modifier = Modifier.width(214.dp).height(3.dp)) {
                    drawLine(
                        color = Color.White.copy(alpha = 0.20f),
                        start = Offset(0f, size.height / 2f),
                        end = Offset(size.width, size.height / 2f),
                        strokeWidth = size.height,
                    )
                    // The filled length is the clamped percent of the 214 dp track, so 37 fills
                    // 0.37 of it, and values above 100 or below 0 show a full or empty bar.
                    drawLine(
                        color = Color.White,
                        start = Offset(0f, size.height / 2f),
                        end = Offset(size.width * (provisioning.percent.coerceIn(0, 100) / 100f), size.height / 2f),
                        strokeWidth = size.height,
                    )
                }
                Spacer(Modifier.height(6.dp))
                // The detail text is added only when non-blank and is cut to 48 characters so the
                // line stays short.
                Text(
                    "${provisioning.percent.coerceIn(0,100)}%" + if (provisioning.detail.isBlank()) "" else "  •  ${provisioning.detail.take(48)}",
                    color = Color.White.copy(alpha = 0.78f),
                    fontSize = 10.sp,
                    maxLines = 1,
                )
                // Retry appears only for a terminal state that is not ready. Such a state keeps
                // canContinue false, so the overlay stays until the caller supplies new progress.
                if (provisioning.terminal && !provisioning.ready) {
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(onClick = onRetryProvisioning) { Text("Thử lại", color = Color.White, fontSize = 12.sp) }
                }
            } else {
                Spacer(Modifier.height(11.dp))
                Canvas(modifier = Modifier.width(176.dp).height(2.dp)) {
                    // The line grows outward from the centre as textIn rises; at textIn 0.5 it
                    // spans 25% to 75% of the 176 dp width, and its alpha reaches at most 0.68.
                    drawLine(
                        brush = Brush.horizontalGradient(listOf(Color.Transparent, Color.White, Color.Transparent)),
                        start = Offset(size.width * 0.5f * (1f - textIn), size.height / 2f),
                        end = Offset(size.width * (0.5f + textIn * 0.5f), size.height / 2f),
                        strokeWidth = 1.5f,
                        alpha = textIn * 0.68f,
                    )
                }
            }
        }
    }
}
