/*
 * Machine summary from events: counts, downtime merging and the current state.
 */
package lk.itmind.lcs

import org.junit.Assert.assertEquals
import org.junit.Test

class SummaryTest {
    private fun event(epochMs: Long, type: String, group: String = "g", state: String = "RUN", durationMs: Long = 0, unitsPerCycle: Int? = null) =
        MachineEvent(epochMs, type, group, null, state, durationMs, unitsPerCycle)

    private fun summary(vararg events: MachineEvent, liveGroup: String? = null, observedThroughMs: Long = 0) =
        Summary.of(events.toList(), 3, 60_000, 1_000_000, 2_000_000, liveGroup, observedThroughMs)

    @Test
    fun summaryOfTodaysEvents() {
        val result = summary(
            event(900_000, "cycle", durationMs = 40_000),
            event(1_100_000, "cycle", durationMs = 50_000, unitsPerCycle = 5),
            event(1_300_000, "cycle", state = "STOP", durationMs = 90_000),
            event(1_500_000, "no_cycle", durationMs = 100_000),
            event(2_000_001, "cycle"),
        )
        assertEquals(MachineSummary("STOP", 1_400_000, 2, 8, 90_000, 70_000, 100_000), result)
    }

    @Test
    fun downtimeMergesOverlapsAndSkipsResumedStops() {
        val result = summary(
            event(1_050_000, "no_cycle", "a", durationMs = 200_000),
            event(1_200_000, "cycle", "a", durationMs = 10_000),
            event(1_150_000, "no_cycle", "b", durationMs = 100_000),
            event(1_250_000, "cycle", "b", durationMs = 10_000),
            // The cycle after this stop began before it, so the stop is no downtime.
            event(1_400_000, "no_cycle", "c", durationMs = 100_000),
            event(1_500_000, "cycle", "c", state = "SLOW", durationMs = 300_000),
        )
        assertEquals(250_000, result.todayDowntimeMs)
        assertEquals("SLOW", result.state)
        assertEquals(null, result.currentDurationMs)
    }

    @Test
    fun currentState() {
        assertEquals(MachineSummary("WAITING", null, 0, 0, null, 0, null), summary())
        assertEquals("RUN", summary(event(1_100_000, "cycle_baseline")).state)
        assertEquals("RUN", summary(event(1_100_000, "cycle", state = "STOP")).state)
        assertEquals("RUN", summary(event(1_100_000, "cycle", state = "")).state)
        // An open stop in the live group runs to observedThroughMs.
        val live = summary(event(1_500_000, "no_cycle", "live", durationMs = 100_000), liveGroup = "live", observedThroughMs = 1_800_000)
        assertEquals(MachineSummary("STOP", 1_400_000, 0, 0, null, 340_000, 400_000), live)
        // A later event of another group that the live group has observed past no longer counts.
        assertEquals("WAITING", summary(event(1_100_000, "cycle", "old"), liveGroup = "live", observedThroughMs = 1_200_000).state)
    }
}
