/*
 * Gives the running and stop monitoring states their lowercase string values.
 */
package beacon

enum class MonitoringStatus(val value: String) {
    RUNNING("running"),
    STOP("stop")
}
