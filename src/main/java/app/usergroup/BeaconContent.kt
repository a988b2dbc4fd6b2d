/*
 * Holds one content item: its URLs, text, thumbnail rect, popup timing, publish window, popup send
 * settings and owning group ids. The item is parcelled like BeaconCampaign, with all fields packed
 * into a single Bundle. sendSettings travels inside that Bundle as a parcelable ArrayList of
 * ContentBeacon. The Bundle is read with this class's class loader so those nested objects can be
 * rebuilt. fromJson builds an item from a JSON document and fills only the id, URLs, title,
 * message, thumbnail rect and userGroupId. Every other field keeps its constructor default.
 */
package app.usergroup

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import app.log.LibraryUtil
import org.json.JSONObject

/**
 * 컨텐츠 정보 클래스
 */
data class BeaconContent(
    val id: Long,                                  // 컨텐츠 ID
    val url: String = "",                          // 컨텐츠 URL
    val richUrl: String = "",                      // 콘텐츠 Rich URL
    val imageUrl: String = "",                     // 이미지 URL
    val title: String = "",                        // 컨텐츠 제목
    val message: String = "",                      // 컨텐츠 메시지
    val thumbnailRect: String = "",                // 썸네일 Rect
    val popupInterval: Int = 0,                    // 팝업 표시 간격
    val popupEvent: Int = 0,                       // 팝업 이벤트
    val pubFrom: String = "",                      // 게시 시작 시간
    val pubTo: String = "",                        // 게시 종료 시간
    val sendSettings: List<ContentBeacon> = emptyList(),  // 팝업 발송 설정 정보
    val groupId: Long = 0,                         // 그룹 ID
    val userGroupId: Long = 0                      // 사용자 그룹 ID
) : Parcelable {
    // Parcelable 구현을 위한 보조 생성자
    private constructor(inParcel: Parcel) : this(inParcel.readBundle(BeaconContent::class.java.classLoader))
    /**
     * Keys must match those written in writeToParcel. getParcelableArrayList returns null when the
     * key is absent, so sendSettings falls back to an empty list.
     */
    private constructor(inBundle: Bundle?) : this(
        inBundle?.getLong("id") ?: 0,
        inBundle?.getString("url") ?: "",
        inBundle?.getString("richUrl") ?: "",
        inBundle?.getString("imageUrl") ?: "",
        inBundle?.getString("title") ?: "",
        inBundle?.getString("message") ?: "",
        inBundle?.getString("thumbnailRect") ?: "",
        inBundle?.getInt("popupInterval") ?: 0,
        inBundle?.getInt("popupEvent") ?: 0,
        inBundle?.getString("pubFrom") ?: "",
        inBundle?.getString("pubTo") ?: "",
        inBundle?.getParcelableArrayList("sendSettings") ?: emptyList(),
        inBundle?.getLong("groupId") ?: 0,
        inBundle?.getLong("userGroupId") ?: 0
    )

    /**
     * Returns 0 to declare no special contents such as file descriptors.
     */
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        val bundle = Bundle()
        bundle.putLong("id", id)
        bundle.putString("url", url)
        bundle.putString("richUrl", richUrl)
        bundle.putString("imageUrl", imageUrl)
        bundle.putString("title", title)
        bundle.putString("message", message)
        bundle.putString("thumbnailRect", thumbnailRect)
        bundle.putInt("popupInterval", popupInterval)
        bundle.putInt("popupEvent", popupEvent)
        bundle.putString("pubFrom", pubFrom)
        bundle.putString("pubTo", pubTo)
        // putParcelableArrayList requires an ArrayList, so the list is copied into a new one here.
        bundle.putParcelableArrayList("sendSettings", ArrayList(sendSettings))
        bundle.putLong("groupId", groupId)
        bundle.putLong("userGroupId", userGroupId)
        // When dest is null the Bundle is built but never written.
        dest?.writeBundle(bundle)
    }

    companion object CREATOR : Parcelable.Creator<BeaconContent> {
        /**
         * JSON 문자열로부터 BeaconContent 객체를 생성하는 팩토리 메서드
         */
        fun fromJson(jsonString: String): BeaconContent? {
            // Any exception thrown while parsing makes the whole call return null instead of a
            // partial object.
            return try {
                // The JSONObject constructor throws on text that is not a valid JSON object, which
                // sends control to the catch.
                val jsonObj = JSONObject(jsonString)
                
                // usergroup_id 읽기 (결과는 사용하지 않음)
                val groupId = LibraryUtil.helper.optLongOrDefault(jsonObj, "usergroup_id")
                
                // 컨텐츠 정보 객체 읽기
                val contentJson = jsonObj.getJSONObject("content")
                
                // 컨텐츠 ID 및 관련 정보 읽기
                val contentId = LibraryUtil.helper.optLongOrDefault(contentJson, "content_id")
                // The URL, rich URL, image URL and thumbnail rect are read from keys ending in
                // _android, while title and message use keys without that suffix.
                val contentUrl = LibraryUtil.helper.optStringOrDefault(contentJson, "content_url_android")
                val contentRichUrl = LibraryUtil.helper.optStringOrDefault(contentJson, "content_rich_url_android")
                val contentTitle = LibraryUtil.helper.optStringOrDefault(contentJson, "content_title")
                val contentMsg = LibraryUtil.helper.optStringOrDefault(contentJson, "content_msg")
                val contentImgUrl = LibraryUtil.helper.optStringOrDefault(contentJson, "content_img_url_android")
                // The resulting object keeps defaults for groupId, popupInterval, popupEvent,
                // pubFrom, pubTo and sendSettings. For example, a valid document yields groupId 0
                // and an empty sendSettings list.
                val contentRect = LibraryUtil.helper.optStringOrDefault(contentJson, "content_thumbnail_rect_android")
                
                // usergroup_id 읽기
                val userGroupId = LibraryUtil.helper.optLongOrDefault(jsonObj, "usergroup_id")
                
                // BeaconContent 객체 생성
                BeaconContent(
                    id = contentId,
                    url = contentUrl,
                    richUrl = contentRichUrl,
                    imageUrl = contentImgUrl,
                    title = contentTitle,
                    message = contentMsg,
                    thumbnailRect = contentRect,
                    userGroupId = userGroupId
                )
            }
            catch (ex: Exception) {
                // Callers see only null on failure; the exception is neither logged nor rethrown.
                null
            }
        }

        /**
         * Delegates to the private Parcel constructor, which reads the Bundle written by
         * writeToParcel.
         */
        override fun createFromParcel(source: Parcel): BeaconContent {
            return BeaconContent(source)
        }

        override fun newArray(size: Int): Array<BeaconContent?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String {
        return "ContentInfo(id=$id, url=$url, richUrl=$richUrl, imageUrl=$imageUrl, title=$title, " +
                "message=$message, thumbnailRect=$thumbnailRect, popupInterval=$popupInterval, popupEvent=$popupEvent, " +
                "pubFrom=$pubFrom, pubTo=$pubTo, sendSettings=$sendSettings, groupId=$groupId, userGroupId=$userGroupId)"
    }
}
