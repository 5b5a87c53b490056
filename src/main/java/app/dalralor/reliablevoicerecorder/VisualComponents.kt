/*
 * Draws the recorder's three status visuals with Compose: a ringed circular glyph whose color
 * animates and whose icon changes with the recording phase, a bar-style microphone level meter,
 * and a fixed check-mark glyph for a saved state. The two glyphs give their icons no content
 * description, while the meter publishes its own description, state wording and progress range for
 * accessibility. Each composable holds no state beyond its animation state, so callers drive it by
 * passing a new phase or level when they recompose.
 */
package app.dalralor.reliablevoicerecorder

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.unit.dp
import app.dalralor.reliablevoicerecorder.recording.RecordingPhase

@Composable
internal fun RecordingStatusGlyph(
    phase: RecordingPhase,
    modifier: Modifier = Modifier,
) {
    // Only Active selects the secondary color; every other phase, Paused included, uses primary,
    // and changes fade over 180 ms.
    val activeColor by animateColorAsState(
        targetValue = if (phase == RecordingPhase.Active) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary,
        animationSpec = tween(durationMillis = 180),
        label = "recording-status-color",
    )
    // The outer 96 dp ring reuses the animated color at low alpha for both fill and border, so all
    // three layers follow the same transition.
    Surface(
        modifier = modifier.size(96.dp),
        shape = CircleShape,
        color = activeColor.copy(alpha = 0.10f),
        border = BorderStroke(2.dp, activeColor.copy(alpha = 0.42f)),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Surface(
                modifier = Modifier.size(58.dp),
                shape = CircleShape,
                color = activeColor,
            ) {
                Box(contentAlignment = Alignment.Center) {
                    // Paused shows the pause drawable; any other phase, Active included, shows the
                    // microphone drawable.
                    Icon(
                        painter = painterResource(
                            if (phase == RecordingPhase.Paused) R.drawable.ic_pause else R.drawable.ic_mic
                        ),
                        contentDescription = null,
                        modifier = Modifier.size(30.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

@Composable
internal fun AudioLevelMeter(
    level: Float,
    paused: Boolean,
    modifier: Modifier = Modifier,
) {
    // Clamping first keeps the animation target and the spoken wording inside 0..1, so an input of
    // 1.4 behaves exactly like 1.
    val clampedLevel = level.coerceIn(0f, 1f)
    val displayedLevel by animateFloatAsState(
        targetValue = clampedLevel,
        animationSpec = tween(durationMillis = 120),
        label = "microphone-level",
    )
    val inactiveColor = MaterialTheme.colorScheme.outline
    val activeColor = MaterialTheme.colorScheme.secondary
    val trackColor = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.10f)
    val levelDescription = stringResource(R.string.microphone_level)
    // Paused overrides the level wording; otherwise a level under 0.08 is quiet, 0.08 up to 0.62
    // is audible, and 0.62 or more is strong, so 0.5 reads as audible.
    val levelState = stringResource(
        when {
            paused -> R.string.microphone_level_paused
            clampedLevel < 0.08f -> R.string.microphone_level_quiet
            clampedLevel < 0.62f -> R.string.microphone_level_audible
            else -> R.string.microphone_level_strong
        }
    )
    // The same count sets each bar's width and maps the level onto lit bars.
    val barCount = 18

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .semantics {
                contentDescription = levelDescription
                stateDescription = levelState
                // Reports the clamped target level rather than the animated one, and zero steps
                // marks the range as continuous.
                progressBarRangeInfo = ProgressBarRangeInfo(clampedLevel, 0f..1f, 0)
            },
        shape = RoundedCornerShape(22.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.58f),
    ) {
        // Vertical padding of 15 dp on each side leaves a 42 dp tall drawing area inside the 72 dp
        // canvas.
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(72.dp)
                .padding(horizontal = 18.dp, vertical = 15.dp),
        ) {
            val gap = 5.dp.toPx()
            // Splits the width left after 17 gaps among 18 bars, with a 2 dp minimum bar width.
            val barWidth = ((size.width - gap * (barCount - 1)) / barCount).coerceAtLeast(2.dp.toPx())
            val radius = CornerRadius(barWidth / 2f, barWidth / 2f)
            // Scales the animated level to bar units: a level of 0.5 gives 9.0, so bars 0 to 8 are
            // fully lit.
            val activeBars = displayedLevel * barCount
            repeat(barCount) { index ->
                val x = index * (barWidth + gap)
                // Runs from 0 at the first bar to 1 at the last, so track heights grow from 34% to
                // 92% of the canvas height.
                val envelope = index / (barCount - 1).toFloat()
                val barHeight = size.height * (0.34f + envelope * 0.58f)
                // Centering each bar vertically keeps the row symmetric about the middle line.
                val top = (size.height - barHeight) / 2f
                drawRoundRect(
                    color = trackColor,
                    topLeft = Offset(x, top),
                    size = Size(barWidth, barHeight),
                    cornerRadius = radius,
                )
                // Fractional coverage of this bar: with activeBars at 9.4, index 9 gets 0.4 and
                // index 10 gets 0.
                val fill = (activeBars - index).coerceIn(0f, 1f)
                if (fill > 0f) {
                    // A lit bar spans 72% to 100% of its track height and 42% to full alpha by
                    // coverage; 0.4 gives 83.2% height at 65.2% alpha, in the outline color while
                    // paused.
                    val fillHeight = barHeight * (0.72f + 0.28f * fill)
                    drawRoundRect(
                        color = (if (paused) inactiveColor else activeColor).copy(alpha = 0.42f + fill * 0.58f),
                        topLeft = Offset(x, (size.height - fillHeight) / 2f),
                        size = Size(barWidth, fillHeight),
                        cornerRadius = radius,
                    )
                }
            }
        }
    }
}

@Composable
internal fun SavedStatusGlyph(modifier: Modifier = Modifier) {
    // Uses the same 96 dp ring as the recording glyph, so the two occupy identical space.
    Surface(
        modifier = modifier.size(96.dp),
        shape = CircleShape,
        color = MaterialTheme.colorScheme.primaryContainer,
        border = BorderStroke(2.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.36f)),
    ) {
        Box(contentAlignment = Alignment.Center) {
            Icon(
                imageVector = Icons.Filled.CheckCircle,
                contentDescription = null,
                modifier = Modifier.size(48.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
        }
    }
}
