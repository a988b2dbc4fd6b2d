package usecase

import auth.model.CardInfo

/**
 * 사용자 카드 관련 기능을 정의하는 인터페이스입니다.
 * 카드 등록, 철회, 조회 기능을 제공합니다.
 */
interface AccountRepository {
    /**
     * 전달된 카드 번호로 카드 정보를 등록합니다.
     *
     * @param cardNo 카드 번호
     */
    suspend fun registerCard(cardNo: String)

    /**
     * 현재 등록된 카드 번호를 반환합니다.
     *
     * @return 카드 번호 문자열
     */
    suspend fun getMemberId(): String?

    /**
     * 등록된 카드 정보를 삭제합니다.
     */
    suspend fun unregister()

    /**
     * 현재 등록된 카드 정보를 조회합니다.
     *
     * @return 카드 정보 모델
     */
    suspend fun getCardInfo(): CardInfo
}
