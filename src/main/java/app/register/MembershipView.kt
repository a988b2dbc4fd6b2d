/*
 * Defines the callback through which the view model hands request headers to a page.
 */
package app.register

interface MembershipView {
    fun loadHeaders(additionalHeaders: Map<String, String>)
}
