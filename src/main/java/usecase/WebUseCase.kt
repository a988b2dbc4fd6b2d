package usecase

import auth.AuthRepository
import auth.TokenProvider
import auth.model.AuthEntity

/**
 * 인증 및 토큰 관련 기능을 담당하는 [ContentRepository]의 구현체입니다.
 * [TokenProvider]와 [AuthRepository]에 위임하여 인증 상태 확인, 토큰 추출, 인증 초기화 기능을 제공합니다.
 *
 * @param appCoreRepository 토큰 조회
 * @param authenticationRepository 인증 정보 저장, 조회 및 초기화
 */
class WebUseCase(
    private val appCoreRepository: TokenProvider,
    private val authenticationRepository: AuthRepository,
) : ContentRepository {
    // 쿠키 문자열에서 AccessToken과 RefreshToken 값을 추출하는 패턴
    private val cookiePattern = "^.*AccessToken=(.+?);.*RefreshToken=(.+?);.*".toRegex()

    override suspend fun getAccessToken(): String? {
        return authenticationRepository.getSessionId()
    }

    override suspend fun getDeviceId(): String? {
        return appCoreRepository.getAccessToken()
    }

    override suspend fun refreshAuth() {
        authenticationRepository.refreshAuth()
    }

    override suspend fun isLoggedIn(): Boolean {
        return authenticationRepository.isLoggedIn()
    }

    override suspend fun clearSession() {
        authenticationRepository.logout()
    }

    override suspend fun receiveAccessor(cookieStr: String?) {
        if (cookieStr != null) {
            // If the pattern does not match, the method returns early and the stored auth entity
            // is left unchanged.
            val result = cookiePattern
                .matchEntire(cookieStr)
                ?.destructured ?: return

            // For "AccessToken=a; RefreshToken=b; path=/", group 1 is "a" and group 2 is "b". The
            // refresh token must be followed by ";" or nothing matches.
            val token = result.match.groupValues[1]
            val refresh = result.match.groupValues[2]
            authenticationRepository.saveAuthEntity(
                authEntity = AuthEntity(token, refresh)
            )
        }
    }

    override suspend fun isCookieValid(cookieStr: String?): Boolean {
        // A null cookie is treated as the empty string, which never matches because "AccessToken="
        // is required.
        return cookiePattern.matches(cookieStr ?: "")
    }
}
