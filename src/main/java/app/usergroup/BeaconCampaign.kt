/*
 * Holds a group record (id, name, type, extra info) with the content ids and user group ids that
 * belong to it, and passes it between Android components as a Parcelable. writeToParcel packs
 * every field into one Bundle under string keys. CREATOR.createFromParcel reads that Bundle back
 * through the private constructors, so the keys on both sides must stay identical. Keys missing on
 * read fall back to 0, empty strings or empty lists.
 */
package app.usergroup

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

/**
 * 그룹 정보 클래스
 * 그룹에 속한 컨텐츠 ID 및 사용자 그룹 ID 정보 저장
 */
data class BeaconCampaign(
    val id: Long,                                 // 그룹 ID
    val name: String,                             // 그룹명
    val type: String,                             // 그룹 타입
    val extraInfo: String,                        // 그룹 추가 정보
    var contentIds: List<Long>,                   // 컨텐츠 ID 목록
    var userGroupIds: List<Long>                  // 사용자 그룹 ID 목록
) : Parcelable {
    // Parcelable 구현을 위한 보조 생성자
    private constructor(inParcel: Parcel) : this(inParcel.readBundle())
    /**
     * A null Bundle gives id 0, empty strings and empty lists, so unparcelling never produces null
     * fields.
     */
    private constructor(inBundle: Bundle?) : this(
        inBundle?.getLong("id") ?: 0,
        inBundle?.getString("name") ?: "",
        inBundle?.getString("type") ?: "",
        inBundle?.getString("extraInfo") ?: "",
        inBundle?.getLongArray("contentIds")?.toList() ?: emptyList(),
        inBundle?.getLongArray("userGroupIds")?.toList() ?: emptyList()
    )

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel?, flags: Int) {
        val bundle = Bundle()
        bundle.putLong("id", id)
        bundle.putString("name", name)
        bundle.putString("type", type)
        bundle.putString("extraInfo", extraInfo)
        // Bundle stores primitive long arrays, so each List<Long> is converted here and turned
        // back into a List by toList() in the Bundle constructor.
        bundle.putLongArray("contentIds", contentIds.toLongArray())
        bundle.putLongArray("userGroupIds", userGroupIds.toLongArray())
        // When dest is null nothing is written and the call returns silently.
        dest?.writeBundle(bundle)
    }

    /**
     * The companion is named CREATOR because this is the name Parcelable looks for when rebuilding
     * the object from a Parcel.
     */
    companion object CREATOR : Parcelable.Creator<BeaconCampaign> {
        override fun createFromParcel(source: Parcel): BeaconCampaign {
            return BeaconCampaign(source)
        }

        override fun newArray(size: Int): Array<BeaconCampaign?> {
            return arrayOfNulls(size)
        }
    }

    override fun toString(): String {
        // The label printed here is fixed text, not the class name, and the lists print through
        // their own toString.
        return "GroupInfo(id=$id, name=$name, type=$type, extraInfo=$extraInfo, " +
               "contentIds=$contentIds, userGroupIds=$userGroupIds)"
    }
}
