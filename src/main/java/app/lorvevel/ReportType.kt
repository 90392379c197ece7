package app.lorvevel

/** The "type" of a report: the answer to a read, a push from the device, or the answer to a write. */
enum class ReportType(val value: Int) {
    READ(0),
    PUSH(1),
    WRITE(2);

    companion object {
        fun from(isRead: Boolean, isPush: Boolean): ReportType = when {
            isPush -> PUSH
            isRead -> READ
            else -> WRITE
        }
    }
}
