/*
 * One machine's summary as Summary.of builds it: current state and its start, today's cycles,
 * parts and downtime, the last cycle time and the current stop's duration.
 */
package lk.itmind.lcs

data class MachineSummary(
    val state: String,
    val stateSinceEpochMs: Long?,
    val todayCycles: Int,
    val todayParts: Long,
    val lastCycleMs: Long?,
    val todayDowntimeMs: Long,
    val currentDurationMs: Long?,
)
