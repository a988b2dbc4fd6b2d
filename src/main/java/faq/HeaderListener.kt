/*
 * Receives the header map FaqViewModel builds from the device id.
 */
package faq

interface HeaderListener {
    fun loadWithHeaders(additionalHeaders: Map<String, String>)
}
