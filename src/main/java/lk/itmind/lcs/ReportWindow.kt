/*
 * The example window: reads a machine report JSON file named on the command line and shows
 * ReportCharts in a scrolling column.
 */
package lk.itmind.lcs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.singleWindowApplication
import java.io.File
import org.json.JSONObject

fun main(args: Array<String>) {
    val machine = JSONObject(File(args.single()).readText())
    singleWindowApplication(title = "Machine report") {
        MaterialTheme {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) { ReportCharts(machine) }
        }
    }
}
