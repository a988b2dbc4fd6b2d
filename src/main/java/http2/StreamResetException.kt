package http2

import java.io.IOException
import okhttp3.internal.http2.ErrorCode

/**
 * 연산 도중 스트림이 해당 에러 코드와 함께 리셋되었음을 나타내는 예외입니다.
 *
 * @property errorCode 리셋의 원인이 되는 HTTP/2 에러 코드
 */
class StreamResetException(@JvmField val errorCode: ErrorCode) : IOException("stream was reset: $errorCode")
