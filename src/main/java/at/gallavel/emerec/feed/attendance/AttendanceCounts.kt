package at.gallavel.emerec.feed.attendance

/** How many members answered coming, later and not coming. */
data class AttendanceCounts(val accepted: Int, val later: Int, val rejected: Int)
