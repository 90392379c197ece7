package app.lorvevel

/** The keys of the left and right battery levels in reportBatteryLevels. */
enum class BatterySide(val value: String) {
    LEFT("left"),
    RIGHT("right"),
}
