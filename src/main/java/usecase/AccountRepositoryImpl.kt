package usecase

import auth.CardRepository
import auth.model.CardInfo

/**
 * [AccountRepository] 인터페이스의 구현체입니다.
 * 내부적으로 [CardRepository]를 위임 호출하여 카드 관련 기능을 처리합니다.
 *
 * @property memberRepository 카드 정보 등록, 삭제, 조회를 담당하는 실제 구현체
 */
class AccountRepositoryImpl(
    private val memberRepository: CardRepository,
) : AccountRepository {

    /**
     * [CardRepository.registerCard]를 호출하여 카드 정보를 등록합니다.
     *
     * @param cardNo 카드 번호
     */
    override suspend fun registerCard(cardNo: String) {
        // This is a pass-through. Any exception from the delegate propagates unchanged.
        memberRepository.registerCard(cardNo)
    }

    /**
     * This returns the card number from CardRepository.getCardNo, not a separate member id.
     */
    override suspend fun getMemberId(): String? {
        return memberRepository.getCardNo()
    }

    /**
     * [CardRepository.removeCard]를 호출하여 저장된 카드 정보를 삭제합니다.
     */
    override suspend fun unregister() {
        memberRepository.removeCard()
    }

    /**
     * [CardRepository.fetchCardInfo]를 호출하여 카드 정보를 조회합니다.
     *
     * @return 카드 정보 객체
     */
    override suspend fun getCardInfo(): CardInfo {
        return memberRepository.fetchCardInfo()
    }
}
