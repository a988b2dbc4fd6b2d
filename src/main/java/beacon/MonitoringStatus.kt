package beacon

/**
 * Status is held as lowercase strings, not integers like the other enums.
 */
enum class MonitoringStatus(val status: String) {
    RUNNING("running"),
    STOP("stop");

    /** The callers read the backing value as value. */
    val value get() = status
}
