/*
 * Declares suspending calls to register, read and remove a card number and fetch card info.
 */
package auth

import auth.model.CardInfo

interface CardRepository {

    suspend fun registerCard(cardNo: String)

    suspend fun getCardNo(): String?

    suspend fun removeCard()

    /**
     * カードinfoを取得
     */
    suspend fun fetchCardInfo(): CardInfo

}
