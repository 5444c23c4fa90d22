/*
 * One timestamped machine event as Summary.of reads it; a null idealMs or unitsPerCycle means the
 * caller's idealMaximumMs or partsPerCycle applies.
 */
package lk.itmind.lcs

data class MachineEvent(
    val epochMs: Long,
    val type: String,
    val group: String,
    val idealMs: Long?,
    val state: String,
    val durationMs: Long,
    val unitsPerCycle: Int?,
)
