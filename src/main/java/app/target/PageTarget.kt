package app.target

/**
 * A screen that shows the errors of its page loads.
 */
interface PageTarget {
    /**
     * Receives the failure of one of the screen's page loads.
     */
    fun showError(error: Throwable)
}
