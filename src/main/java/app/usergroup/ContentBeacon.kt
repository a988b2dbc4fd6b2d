package app.usergroup

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 컨텐츠 발송 설정 정보를 담고 있는 클래스
 * 팝업 표시 조건을 위한 설정 정보 포함
 */
data class ContentBeacon(
    val popupDay: String = "",                     // 팝업 발송 요일
    val popupStartTime: String = "",               // 팝업 발송 시작 시간
    val popupEndTime: String = "",                 // 팝업 발송 종료 시간
    val isNopopNatlholiday: Int = 0,               // 국경일 팝업 제외 여부
    val nopopDate: String = ""                     // 지정 발송 제외 날짜
) : Parcelable {
    // Parcelable 구현을 위한 보조 생성자
    private constructor(inParcel: Parcel) : this(inParcel.readBundle())
    /**
     * Only strings and an int are stored, so readBundle() is called without a class loader. A null
     * bundle or a missing key yields "" or 0.
     */
    private constructor(inBundle: Bundle?) : this(
        inBundle?.getString("popupDay") ?: "",
        inBundle?.getString("popupStartTime") ?: "",
        inBundle?.getString("popupEndTime") ?: "",
        inBundle?.getInt("isNopopNatlholiday") ?: 0,
        inBundle?.getString("nopopDate") ?: ""
    )

    override fun describeContents(): Int = 0

    /**
     * Keys must match the bundle constructor; a mismatch silently gives defaults on read. A null
     * dest writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        val bundle = Bundle()
        bundle.putString("popupDay", popupDay)
        bundle.putString("popupStartTime", popupStartTime)
        bundle.putString("popupEndTime", popupEndTime)
        bundle.putInt("isNopopNatlholiday", isNopopNatlholiday)
        bundle.putString("nopopDate", nopopDate)
        dest?.writeBundle(bundle)
    }

    companion object CREATOR : Parcelable.Creator<ContentBeacon> {
        override fun createFromParcel(source: Parcel): ContentBeacon {
            return ContentBeacon(source)
        }

        override fun newArray(size: Int): Array<ContentBeacon?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String {
        return "ContentSendSettingInfo(popupDay=$popupDay, popupStartTime=$popupStartTime, " +
               "popupEndTime=$popupEndTime, isNopopNatlholiday=$isNopopNatlholiday, nopopDate=$nopopDate)"
    }
}
