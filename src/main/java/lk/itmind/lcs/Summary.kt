/*
 * Builds one machine's summary from timestamped events: today's cycle and part counts, today's
 * downtime and the current state. Events are limited to 1..nowMs and sorted. Each group is then
 * scanned, turning slow STOP cycles and unresumed no_cycle events into downtime intervals, which
 * are merged from dayStartMs onward. The newest stop with no later cycle supplies the state's
 * start and duration only when it is also the latest event.
 */
package lk.itmind.lcs

internal object Summary {
    fun of(
        events: List<MachineEvent>,
        partsPerCycle: Int,
        idealMaximumMs: Long,
        dayStartMs: Long,
        nowMs: Long,
        liveGroup: String? = null,
        observedThroughMs: Long = 0L
    ): MachineSummary {
        // Sorting makes last() mean the newest event and firstOrNull below mean the next cycle.
        val ordered = events.filter { it.epochMs in 1..nowMs }.sortedBy { it.epochMs }
        val today = ordered.filter { it.epochMs >= dayStartMs && it.type in listOf("cycle", "cycle_baseline") }
        var openStop: MachineEvent? = null
        var openFrom = 0L
        var openEnd = 0L
        val intervals = mutableListOf<Pair<Long, Long>>()
        ordered.groupBy { it.group }.forEach { (group, groupEvents) ->
            val cycles = groupEvents.filter { it.type in listOf("cycle", "cycle_baseline") }
            // Stop intervals with no later cycle end here: at the group's last event, or for
            // liveGroup the later of that and observedThroughMs capped at nowMs.
            val observed = maxOf(groupEvents.last().epochMs, if (group == liveGroup) observedThroughMs.coerceAtMost(nowMs) else 0L)
            for (event in groupEvents) {
                val ideal = event.idealMs ?: idealMaximumMs
                if (event.type == "cycle" && event.state == "STOP") {
                    // Only time beyond the ideal counts. For example, a 90000 ms cycle with a
                    // 60000 ms ideal ending at 1000000 gives 970000 to 1000000, and shorter cycles
                    // give an empty interval.
                    intervals += maxOf(dayStartMs, event.epochMs - event.durationMs + ideal) to event.epochMs
                }
                if (event.type != "no_cycle") continue
                val nextCycle = cycles.firstOrNull { it.epochMs >= event.epochMs }
                // A stop whose following cycle started no later than the stop itself is not downtime.
                if (nextCycle != null && nextCycle.type == "cycle" && nextCycle.epochMs - nextCycle.durationMs <= event.epochMs - event.durationMs + 1L) continue
                val end = nextCycle?.epochMs ?: observed
                intervals += maxOf(dayStartMs, event.epochMs - event.durationMs + ideal) to end
                // Remember the newest stop that has not been resumed yet.
                if (nextCycle == null && (openStop == null || event.epochMs > openStop!!.epochMs)) {
                    openStop = event
                    openFrom = event.epochMs - event.durationMs
                    openEnd = end
                }
            }
        }
        // Merge overlapping intervals so that downtime is not counted twice.
        var downtime = 0L
        var coveredUntil = dayStartMs
        // Each interval counts only past coveredUntil, so (10,20) and (15,30) add 10 + 10;
        // starting at dayStartMs drops earlier time.
        intervals.sortedBy { it.first }.forEach { (start, end) ->
            val clipped = maxOf(start, coveredUntil)
            if (end > clipped) downtime += end - clipped
            coveredUntil = maxOf(coveredUntil, end)
        }
        val latest = ordered.filter { it.type != "observation" }.lastOrNull()?.let { candidate ->
            if (liveGroup != null && candidate.group != liveGroup && observedThroughMs >= candidate.epochMs) null
            else candidate
        }
        val state = when (latest?.type) {
            "cycle_baseline" -> "RUN"
            "cycle" -> if (latest.state == "STOP") "RUN" else latest.state.ifBlank { "RUN" }
            "no_cycle" -> "STOP"
            else -> "WAITING"
        }
        // Duration runs to the group's observed end, not to nowMs, and never goes below zero.
        val currentFrom = if (openStop != null && openStop == latest) openFrom else null
        return MachineSummary(
            state = state,
            stateSinceEpochMs = currentFrom ?: latest?.epochMs,
            todayCycles = today.size,
            todayParts = today.sumOf { (it.unitsPerCycle ?: partsPerCycle).coerceAtLeast(1).toLong() },
            lastCycleMs = ordered.lastOrNull { it.type == "cycle" }?.durationMs,
            todayDowntimeMs = downtime,
            currentDurationMs = currentFrom?.let { openEnd - it }?.coerceAtLeast(0L)
        )
    }
}
