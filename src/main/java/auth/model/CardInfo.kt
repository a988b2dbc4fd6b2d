/*
 * Bundles a card number, an Int point value and the reflectedAt text.
 */
package auth.model

data class CardInfo(val cardNo: String, val point: Int, val reflectedAt: String)
