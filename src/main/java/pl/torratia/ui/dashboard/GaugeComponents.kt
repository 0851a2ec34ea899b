/*
 * Draws dashboard gauges in Compose by layering a needle over a drawable background image. The
 * speed and RPM gauges turn their value into an angle and pass it to FullCircleNeedle, which spins
 * a Canvas-drawn needle about the box center. The fuel, temperature and battery gauges pass their
 * own range, unit and image to ArcGauge, which spins its needle about a point near the bottom.
 * Every gauge finds its angle as start angle plus the value's fraction of its range times the
 * sweep, and writes the value as a bold readout in NeedleColor, the color all needles share.
 */
package pl.torratia.ui.dashboard

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pl.torratia.R

// Colors
private val NeedleColor = Color(0xFF00BFFF)
private val TextColor = Color.White
private val IconColor = Color.White

/**
 * Speedometer drawn over a drawable background.
 */
@Composable
fun SpeedometerGauge(
    speed: Float,
    modifier: Modifier = Modifier
) {
    // Range: 0 - 200
    // Angle: -138 to 140 (278 deg range)
    val maxSpeed = 200f
    val minSpeed = 0f
    val startAngle = -138f
    val sweepAngle = 278f

    // aspectRatio(1f) keeps the box square, so the image, the needle's center pivot and the
    // readout share one square frame.
    Box(
        modifier = modifier.aspectRatio(1f),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.dashboard_gauge_speed),
            contentDescription = "Speedometer",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )

        // Needle
        val percentage = (speed.coerceAtMost(maxSpeed) - minSpeed) / (maxSpeed - minSpeed)
        // Speed is only capped from above, so a negative speed gives a negative fraction and a
        // needle below -138°. For example, speed 100 gives 0.5, so -138 + 0.5 × 278 = 1°, and any
        // speed above 200 pins at 140°.
        val needleRotation = startAngle + (percentage * sweepAngle)

        // The needle fills the same Box as the image, so its rotation center is the image's
        // center.
        FullCircleNeedle(
            rotation = needleRotation
        )

        // Digital Readout (below / at bottom)
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 15.dp), // Bottom Center
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The readout uses the uncapped speed, and toInt truncates, so 250.7 reads "250" while
            // the needle stays at 140°.
            Text(
                text = "${speed.toInt()} ",
                color = NeedleColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Tachometer drawn over a drawable background.
 */
@Composable
fun TachometerGauge(
    rpm: Float, // RPM
    modifier: Modifier = Modifier
) {
    // Range: 0 - 8000 RPM
    // Angle: -120 to 120 (240 deg range)
    val maxRpm = 8000f
    val minRpm = 0f
    val startAngle = -120f
    val sweepAngle = 240f

    Box(
        modifier = modifier.aspectRatio(1f),
        contentAlignment = Alignment.Center
    ) {
        Image(
            painter = painterResource(id = R.drawable.dashboard_gauge_rpm),
            contentDescription = "Tachometer",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit
        )

        // Needle
        val percentage = (rpm.coerceAtMost(maxRpm) - minRpm) / (maxRpm - minRpm)
        // Here rpm 4000 gives 0.5, so -120 + 120 = 0° and the needle points straight up. rpm 9000
        // is capped to 8000, which gives 120°.
        val needleRotation = startAngle + (percentage * sweepAngle)

        FullCircleNeedle(
            rotation = needleRotation
        )

        // Digital Readout (below / at bottom)
        Column(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 15.dp), // Bottom Center
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
             // As with speed, the text shows the raw rpm, so it can pass 8000 while the needle
             // rests at its limit.
             Text(
                text = "${rpm.toInt()} ",
                color = NeedleColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
        }
    }
}

/**
 * Fuel level gauge.
 */
@Composable
fun FuelGauge(
    fuelLevel: Float, // 0-100%
    modifier: Modifier = Modifier
) {
    ArcGauge(
        value = fuelLevel,
        minValue = 0f,
        maxValue = 100f,
        unit = "%",
        iconRes = R.drawable.dashboard_gauge_fuel,
        modifier = modifier
    )
}

/**
 * Temperature gauge.
 */
@Composable
fun TemperatureGauge(
    temperature: Float, // °C
    modifier: Modifier = Modifier
) {
    // Readings under 50 °C pin the needle at -60° and readings over 130 °C pin it at 60°. For
    // example, 90 °C gives (90 - 50) / 80 = 0.5, so the needle sits at 0°.
    ArcGauge(
        value = temperature,
        minValue = 50f,
        maxValue = 130f,
        unit = "°C",
        iconRes = R.drawable.dashboard_gauge_temp,
        modifier = modifier
    )
}

/**
 * Battery voltage gauge.
 */
@Composable
fun BatteryGauge(
    voltage: Float, // Volts
    modifier: Modifier = Modifier
) {
    // "%.0f" rounds to a whole number using the default locale, where the default formatter
    // truncates. So 14.6 shows "15 V", and 15 V puts the needle at 0°.
    ArcGauge(
        value = voltage,
        minValue = 11.0f,
        maxValue = 19.0f,
        unit = "V",
        iconRes = R.drawable.dashboard_gauge_battery,
        formatValue = { String.format("%.0f", it) },
        modifier = modifier
    )
}

/**
 * Private helper for Arc-like gauges (Fuel, Temp, Battery)
 * using Image background and Canvas needle.
 */
@Composable
private fun ArcGauge(
    value: Float,
    minValue: Float,
    maxValue: Float,
    unit: String,
    iconRes: Int,
    formatValue: (Float) -> String = { it.toInt().toString() },
    modifier: Modifier = Modifier
) {
    // Semi-circle gauges have a pivot at bottom center roughly.
    // Their sweep is about -60 to 60 (120 degrees).
    val startAngle = -60f
    // The needle is drawn upright, so 0° points straight up and positive rotationZ turns it
    // clockwise, giving -60° at minValue and 60° at maxValue.
    val sweepAngle = 120f

    // With ratio 1.8 the width is 1.8 times the height. The needle length and pivot below come
    // from the height.
    Box(
        modifier = modifier.aspectRatio(1.8f), // Wide aspect ratio for arc shapes
        contentAlignment = Alignment.BottomCenter
    ) {
        // Background Image
        Image(
            painter = painterResource(id = iconRes),
            contentDescription = null,
            modifier = Modifier.fillMaxSize(),
            alignment = Alignment.BottomCenter,
            contentScale = ContentScale.Fit
        )

        // Needle
        val clampedValue = value.coerceAtLeast(minValue).coerceAtMost(maxValue)
        // The value is clamped on both sides first, so for the three callers' ranges the fraction
        // stays within 0..1.
        val percentage = (clampedValue - minValue) / (maxValue - minValue)
        val rotation = startAngle + (percentage * sweepAngle) // -60 to 60 relative to vertical

        // Canvas for Needle
        // Rotate around the bottom center of this Box
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer {
                    // The rotation turns the whole layer, Canvas included, about
                    // TransformOrigin(0.5, 0.9). The Canvas draws the needle base and cap at that
                    // same point, so the two must change together or the needle will swing off its
                    // cap.
                    rotationZ = rotation
                    // Set pivot to bottom center (0.5, 0.9)
                    transformOrigin = TransformOrigin(0.5f, 0.9f)
                },
            contentAlignment = Alignment.TopStart
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val needleWidth = 4.dp.toPx()
                // The needle runs from 90% of the height up to 30%. The readout below uses
                // formatValue on the unclamped value, so it can show numbers outside the gauge
                // range.
                val needleHeightVal = size.height * 0.6f // Needle length

                // Rotation is applied to the enclosing Box, so the needle is drawn
                // upright from the pivot at 90% height.

                drawLine(
                    color = NeedleColor,
                    start = Offset(size.width / 2f, size.height * 0.9f), // Start at "pivot" Y (which is 0.9 in Box)
                    end = Offset(size.width / 2f, size.height * 0.9f - needleHeightVal), // Go up
                    strokeWidth = needleWidth
                )

                // Draw cap at pivot
                drawCircle(
                    color = Color.DarkGray,
                    radius = 8.dp.toPx(),
                    center = Offset(size.width / 2f, size.height * 0.9f)
                )
            }
        }

        // Value Text (below pivot)
        Text(
            text = "${formatValue(value)} $unit",
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .offset(y = 30.dp),
            color = NeedleColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Helper for full circle gauges like typical Speedometer/Tach images.
 */
@Composable
private fun FullCircleNeedle(
    rotation: Float
) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Modifier.rotate turns about the layout's center, which is where the Canvas starts the
        // needle, so the needle swings about its own base.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .rotate(rotation),
            contentAlignment = Alignment.TopCenter
        ) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val needleWidth = 4.dp.toPx()
                // The needle reaches 35% of the box height up from the center before rotation.
                val needleLength = size.height * 0.35f // Needle length relative to height

                drawLine(
                    color = NeedleColor,
                    start = center,
                    end = Offset(center.x, center.y - needleLength),
                    strokeWidth = needleWidth
                )

                // The cap is drawn after the line so it covers the needle's base at the center.
                drawCircle(
                    color = Color.DarkGray,
                    radius = 12.dp.toPx(),
                    center = center
                )
            }
        }
    }
}
