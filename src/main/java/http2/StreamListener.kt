package http2

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.BufferedSource

/**
 * HTTP/2 스트림의 헤더, 데이터, 리셋 이벤트를 처리하는 콜백 인터페이스입니다.
 */
interface StreamListener {

    /**
     * 요청 헤더와 함께 새로운 스트림이 열릴 때 호출됩니다.
     *
     * @param streamId 새로 생성된 스트림 ID
     * @param requestHeaders 요청 헤더 목록
     */
    fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean

    /**
     * 스트림의 헤더 프레임을 수신했을 때 호출됩니다.
     *
     * @param streamId 스트림 ID
     * @param responseHeaders 응답 헤더 목록
     * @param last 더 이상 데이터가 없으면 `true`
     */
    fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean

    /**
     * 스트림이 비정상 종료(RESET) 되었을 때 호출됩니다.
     *
     * @param streamId 스트림 ID
     * @param errorCode 종료 사유에 대한 에러 코드
     */
    fun onReset(streamId: Int, errorCode: ErrorCode): Unit

    /**
     * 스트림의 바디 데이터 프레임을 수신했을 때 호출됩니다.
     *
     * @param streamId 스트림 ID
     * @param source 바디 데이터 소스
     * @param byteCount 이번 프레임에서 수신된 바이트 수
     * @param last 더 이상 데이터가 없으면 `true`
     */
    fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean

    /**
     * NO_OP holds no state, so this one shared instance can serve any number of streams.
     */
    companion object {
        /** 모든 이벤트를 무시하는 기본 No-op 리스너 */
        @JvmField
        val NO_OP: StreamListener = NoOpStreamListener()

        /**
         * HTTP/2 스트림의 모든 이벤트를 수신하고 무시하는 기본 No-op 구현체입니다.
         */
        private class NoOpStreamListener : StreamListener {

            /**
             * 스트림이 비정상 종료되어도 별도 처리 없이 무시합니다.
             */
            override fun onReset(streamId: Int, errorCode: ErrorCode) = Unit

            /**
             * 요청 헤더를 수신해도 추가 처리 없이 `true`를 반환합니다.
             */
            override fun onRequest(streamId: Int, requestHeaders: List<Header>): Boolean = true

            /**
             * 응답 헤더를 수신해도 별도 처리 없이 `true`를 반환합니다.
             */
            override fun onHeaders(streamId: Int, responseHeaders: List<Header>, last: Boolean): Boolean = true

            /**
             * 수신된 데이터는 전부 소모(skip)하고 `true`를 반환합니다.
             */
            override fun onData(streamId: Int, source: BufferedSource, byteCount: Int, last: Boolean): Boolean {
                // 수신된 데이터를 버림
                source.skip(byteCount.toLong())
                // The payload must be consumed before returning. Skipping exactly byteCount bytes
                // leaves source just past this frame's data, even though it is discarded.
                return true
            }
        }
    }
}
