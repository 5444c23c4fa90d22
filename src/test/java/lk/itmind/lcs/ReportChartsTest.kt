/*
 * The machine report charts for the sample report and the "No ..." messages for missing data.
 */
package lk.itmind.lcs

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import org.json.JSONObject
import org.junit.Test

/**
 * runComposeUiTest is experimental test API, which is why the opt-in is needed.
 */
@OptIn(ExperimentalTestApi::class)
class ReportChartsTest {
    @Test
    fun sectionsAndMissingDataMessages() = runComposeUiTest {
        // The report is held in Compose state, so each reassignment below recomposes ReportCharts
        // in the same content. The sample file path is relative to the working directory.
        var machine by mutableStateOf(JSONObject(File("examples/machine.json").readText()))
        setContent { MaterialTheme { Column { ReportCharts(machine) } } }
        listOf(
            "45.0 of 60.0 units · 75.0 %", "18.0", "08:00", "01 Dec 09:00 · 15.0 min", "3.0 h",
            "Running (includes slow cycles) · 140.0 min", "Other unobserved · 5.0 min", "Material shortage · 15.0 min",
        ).forEach { onNodeWithText(it).assertExists() }
        // With an empty report every section shows its "No ..." message, matched here as
        // substrings.
        machine = JSONObject()
        listOf("No production target", "No scheduled hours", "No scheduled time", "No measured losses")
            .forEach { onNodeWithText(it, substring = true).assertExists() }
        // A single hourly entry with zero units shows the no-downtime message for the period.
        machine = JSONObject("""{"hourly": [{"startMs": 0, "units": 0}]}""")
        onNodeWithText("No measured downtime in this period.").assertExists()
    }
}
