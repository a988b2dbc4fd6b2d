/*
 * Stores the member card number locally in MemberPreference and fetches card details from the
 * authenticated API. registerCard and removeCard set the field and then call save(), and getCardNo
 * reads the field back.
 */
package app.repository

import app.api.ApiAppWithAuthV1
import app.storage.MemberPreference
import auth.CardRepository
import auth.model.CardInfo

/**
 * 会員カードの登録や取得、ローカル保存で使用するクラス
 */
class MemberRepository constructor(
    private val apiAppWithAuthV1: ApiAppWithAuthV1,
    private val memberPreference: MemberPreference,
) : CardRepository {
    override suspend fun registerCard(cardNo: String) {
        memberPreference.cardNo = cardNo
        memberPreference.save()
    }

    override suspend fun removeCard() {
        memberPreference.cardNo = null
        memberPreference.save()
    }

    override suspend fun getCardNo(): String? {
        return memberPreference.cardNo
    }

    /**
     * Ignores the locally stored card number and maps the response's card_no, point and time_stamp
     * into CardInfo.
     */
    override suspend fun fetchCardInfo(): CardInfo {
        val result = apiAppWithAuthV1.getCard()
        return CardInfo(
            cardNo = result.card_no,
            point = result.point,
            reflectedAt = result.time_stamp
        )
    }
}
