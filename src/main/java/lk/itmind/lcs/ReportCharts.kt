/*
 * Renders one machine's report as Compose charts built from a JSONObject: a
 * production-versus-target bar, a horizontally scrolling hourly column chart, per-hour downtime
 * bars, a ring with bars for the scheduled time breakdown, and loss bars by reason. Each section
 * reads its own keys with opt accessors that default to zero or empty, so missing data shows a
 * fallback message. ReportBar is the shared labelled bar that scales a value against a maximum,
 * and chartNumber formats every shown number. ReportCharts emits its children without a container,
 * so the caller's layout arranges them.
 */
package lk.itmind.lcs

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import org.json.JSONObject

private val productionColor = Color(0xFF087F6D)
private val downtimeColor = Color(0xFFD9534F)

/**
 * Locale.US keeps a dot as the decimal separator on every device, and one decimal place turns 7
 * into "7.0" and 0.04 into "0.0".
 */
private fun chartNumber(value: Double): String = String.format(Locale.US, "%.1f", value)

/**
 * Fills the bar by value divided by maximum, clamped to 0..1, and falls back to empty when the
 * maximum is not positive, which avoids dividing by zero; for example, 30 against 120 fills a
 * quarter.
 */
@Composable
private fun ReportBar(
    label: String,
    value: Double,
    maximum: Double,
    suffix: String,
    color: Color,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("$label · ${chartNumber(value)} $suffix", style = MaterialTheme.typography.bodyMedium)
        LinearProgressIndicator(
            progress = {
                if (maximum > 0.0) (value / maximum).toFloat().coerceIn(0f, 1f) else 0f
            },
            modifier = Modifier.fillMaxWidth().height(9.dp),
            color = color,
            trackColor = Color(0xFFE8EEEB),
        )
    }
}

@Composable
fun ReportCharts(machine: JSONObject) {
    val units = machine.optDouble("units", 0.0)
    val target = machine.optDouble("targetUnits", 0.0)
    Text("Production target", style = MaterialTheme.typography.titleMedium)
    // Shown as a percentage against a fixed maximum of 100, so 45 of 60 units gives 75 and fills
    // three quarters. At 120 % the bar is full, but the label still reads 120.0.
    if (target > 0.0) {
        ReportBar(
            "${chartNumber(units)} of ${chartNumber(target)} units",
            100.0 * units / target,
            100.0,
            "%",
            productionColor,
        )
    } else Text("No production target for this period.")

    // A missing "hourly" array becomes an empty list, which selects the "no scheduled hours"
    // message below.
    val hours = machine.optJSONArray("hourly")?.let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    } ?: emptyList()
    Text("Hourly production", style = MaterialTheme.typography.titleMedium)
    Text("Units per hour · swipe to see all hours", style = MaterialTheme.typography.bodySmall)
    if (hours.isEmpty()) Text("No scheduled hours in this period.") else {
        // Sets the scale for the tallest column. The floor of 1.0 keeps the divisor positive when
        // every hour has zero units.
        val maximum = hours.maxOf { it.optDouble("units", 0.0) }.coerceAtLeast(1.0)
        // The zone and locale are fixed rather than taken from the device, so every viewer sees the
        // same hour labels and the month is always three letters. The pattern gives day and month
        // first, then the time, which the labels below slice apart.
        val format = DateTimeFormatter.ofPattern("dd MMM HH:mm", Locale.US).withZone(ZoneId.of("Asia/Colombo"))
        Row(
            modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            hours.forEach { hour ->
                val units = hour.optDouble("units", 0.0).coerceAtLeast(0.0)
                val fullDate = format.format(Instant.ofEpochMilli(hour.optLong("startMs")))
                Column(
                    modifier = Modifier.width(72.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(132.dp),
                        contentAlignment = Alignment.BottomCenter,
                    ) {
                        // Columns are scaled so the busiest hour reaches 108dp inside the 132dp
                        // box, so 20 units against a maximum of 40 gives 54dp. Hours with zero
                        // units draw no column but still keep their slot and labels.
                        if (units > 0.0) Box(
                            modifier = Modifier
                                .width(32.dp)
                                .height((108.0 * units / maximum).toFloat().dp)
                                .background(
                                    productionColor,
                                    RoundedCornerShape(topStart = 5.dp, topEnd = 5.dp),
                                ),
                        )
                    }
                    Text(chartNumber(units), style = MaterialTheme.typography.labelLarge)
                    // takeLast(5) keeps the HH:mm part of the formatted start, and take(6) keeps
                    // the day and month part.
                    Text(fullDate.takeLast(5), style = MaterialTheme.typography.bodySmall)
                    Text(fullDate.take(6), style = MaterialTheme.typography.labelSmall)
                }
            }
        }

        Text("Hourly downtime", style = MaterialTheme.typography.titleMedium)
        // Only hours with positive downtime get a bar. Milliseconds are divided by 60,000 to give
        // minutes, so 90,000 ms becomes 1.5 min, and the largest of these is the full-width bar.
        val hourlyDowntime = hours.filter { it.optDouble("downtimeMs", 0.0) > 0.0 }
        val hourlyMaximum = hourlyDowntime.maxOfOrNull { it.optDouble("downtimeMs") / 60_000 } ?: 0.0
        if (hourlyDowntime.isEmpty()) Text("No measured downtime in this period.")
        hourlyDowntime.forEach { hour ->
            ReportBar(
                format.format(Instant.ofEpochMilli(hour.optLong("startMs"))),
                hour.optDouble("downtimeMs") / 60_000,
                hourlyMaximum,
                "min",
                downtimeColor,
            )
        }
    }

    Text("Scheduled time breakdown", style = MaterialTheme.typography.titleMedium)
    val planned = machine.optDouble("plannedMs", 0.0)
    val offline = machine.optDouble("deviceOfflineMs", 0.0)
    val awaiting = machine.optDouble("awaitingDataMs", 0.0)
    // "Other unobserved" is unknownMs minus the offline and awaiting parts, floored at zero: with
    // 600,000 unknown, 200,000 offline and 100,000 awaiting, it is 300,000 ms.
    val segments = listOf(
        Triple("Running (includes slow cycles)", machine.optDouble("runningMs", 0.0), productionColor),
        Triple("Machine downtime", machine.optDouble("downtimeMs", 0.0), downtimeColor),
        Triple("Device offline", offline, Color(0xFF7D8A93)),
        Triple("Awaiting data", awaiting, Color(0xFFD6A142)),
        Triple("Other unobserved", (machine.optDouble("unknownMs", 0.0) - offline - awaiting).coerceAtLeast(0.0), Color(0xFFCCD6D1)),
    )
    if (planned > 0.0) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            Canvas(
                Modifier
                    .size(150.dp)
                    .padding(12.dp)
                    .semantics { contentDescription = "Scheduled time breakdown; values listed below" }
            ) {
                // The ring starts at the top and runs clockwise
                var start = -90f
                segments.forEach { (_, value, color) ->
                    val sweep = (value / planned * 360).toFloat().coerceIn(0f, 360f)
                    if (sweep > 0f) drawArc(color, start, sweep, false, style = Stroke(width = 20.dp.toPx()))
                    start += sweep
                }
            }
            // The ring's centre shows the planned time in hours, so 5,400,000 ms reads "1.5 h".
            Text("${chartNumber(planned / 3_600_000)} h", style = MaterialTheme.typography.titleLarge)
        }
        // Every bar here is measured against the planned minutes, so the bar lengths match the
        // ring's proportions.
        segments.forEach { (label, value, color) ->
            ReportBar(label, value / 60_000, planned / 60_000, "min", color)
        }
    } else Text("No scheduled time in this period.")

    Text("Losses by reason", style = MaterialTheme.typography.titleMedium)
    val reasonsArray = machine.optJSONArray("reasons")
    // The !! is only reached when the range is non-empty, which needs a non-null array. Sorting in
    // descending order puts the largest loss first, so that reason's minutes become the full-width
    // bar.
    val reasons = (0 until (reasonsArray?.length() ?: 0)).map { reasonsArray!!.getJSONObject(it) }
        .sortedByDescending { it.optDouble("totalLossMs", 0.0) }
    val max = reasons.maxOfOrNull { it.optDouble("totalLossMs", 0.0) / 60_000 } ?: 0.0
    if (reasons.isEmpty()) Text("No measured losses in this period.")
    reasons.forEach { reason ->
        ReportBar(
            reason.optString("reason", "Unassigned"),
            reason.optDouble("totalLossMs", 0.0) / 60_000,
            max,
            "min",
            downtimeColor,
        )
    }
}
