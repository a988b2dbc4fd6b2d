package http2

/**
 * HTTP/2 SETTINGS 프레임에서 정의된 설정 값을 저장하는 클래스입니다.
 *
 * 각 설정 값은 비트 플래그(`flags`)를 통해 설정 여부를 관리하며,
 * 값이 설정되지 않은 경우 각 조회 함수의 기본값을 반환합니다.
 */
class Settings {

    /**
     * 설정이 정의된 필드의 플래그 비트 마스크
     */
    private var flags: Int = 0

    /**
     * 설정 값 배열. 인덱스가 설정 ID이며, 기본값은 0입니다.
     */
    private val values = IntArray(10) // 설정 항목 최대 10개

    /**
     * 특정 설정 ID의 값을 반환합니다.
     *
     * @param id 설정 ID (0~9)
     * @return 해당 설정의 값
     * @throws ArrayIndexOutOfBoundsException id가 범위를 벗어난 경우
     */
    fun get(id: Int): Int = values[id]

    /**
     * 헤더 테이블 크기 (ID 1)를 반환합니다. 설정되지 않았으면 -1을 반환합니다.
     */
    fun getHeaderTableSize(): Int {
        // The bit for an id in flags tells an explicit value apart from the array's default 0. An
        // unset header table size reads as -1, not 0.
        return if (flags and (1 shl 1) != 0) values[1] else -1
    }

    /**
     * 초기 윈도우 크기 (ID 7)를 반환합니다. 설정되지 않았으면 65535를 반환합니다.
     */
    fun getInitialWindowSize(): Int {
        // 65535 is the HTTP/2 initial window size before any SETTINGS change it.
        return if (flags and (1 shl 7) != 0) values[7] else 65535
    }

    /**
     * 최대 동시 스트림 수 (ID 4)를 반환합니다. 설정되지 않았으면 `Int.MAX_VALUE`를 반환합니다.
     */
    fun getMaxConcurrentStreams(): Int {
        // Unset means no limit, shown as Int.MAX_VALUE.
        return if (flags and (1 shl 4) != 0) values[4] else Int.MAX_VALUE
    }

    /**
     * 최대 프레임 크기 (ID 5)를 반환합니다. 설정되지 않았으면 [defaultValue]를 반환합니다.
     */
    fun getMaxFrameSize(defaultValue: Int): Int {
        // The caller supplies the fallback; this class applies no fixed default for frame size.
        return if (flags and (1 shl 5) != 0) values[5] else defaultValue
    }

    /**
     * 해당 설정 ID가 정의되었는지 여부를 반환합니다.
     *
     * @param id 설정 ID (0~9)
     * @return 설정이 존재하는 경우 `true`
     */
    fun isSet(id: Int): Boolean = flags and (1 shl id) != 0

    /**
     * 다른 Settings 객체의 설정을 이 객체에 병합합니다.
     *
     * @param other 다른 Settings 인스턴스
     */
    fun merge(other: Settings) {
        // Only ids set in other are copied. Ids unset there keep this object's value and flag, so
        // a merge only ever adds bits to flags.
        for (i in 0 until values.size) {
            // Tests the flag, not the value, so an explicit 0 in other is still copied.
            if (other.isSet(i)) {
                set(i, other.get(i))
            }
        }
    }

    /**
     * 지정된 ID에 정수 값을 설정하며 플래그도 설정합니다.
     * id가 범위를 벗어난 경우 아무것도 하지 않습니다.
     *
     * @param id 설정 ID (0~9)
     * @param value 설정 값
     * @return 현재 객체 자신 (빌더 패턴 지원)
     */
    fun set(id: Int, value: Int): Settings {
        // Out-of-range ids, including negative ones, are silently ignored. Without this check, 1
        // shl id would wrap for ids of 32 and above, and values[id] would throw.
        if (id >= 0 && id < values.size) {
            // For example, set(4, 100) then set(7, 16384) gives flags 0b10010000 (144), and size()
            // returns 2.
            flags = flags or (1 shl id)
            // Overwrites any earlier value for the id; the flag bit is already set.
            values[id] = value
        }
        // Returns this even when the id was ignored, so a chained call gives no sign of the skip.
        return this
    }

    /**
     * 현재 정의된 설정 항목의 수를 반환합니다.
     *
     * @return 설정된 항목 수
     */
    fun size(): Int = Integer.bitCount(flags)
}
