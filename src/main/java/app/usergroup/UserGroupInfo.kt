/*
 * Describes a user group and makes it Parcelable by packing every field into one Bundle.
 * writeToParcel writes that Bundle, and CREATOR reads it back through the Parcel constructor,
 * which passes it to the Bundle constructor. A null Bundle or missing keys give 0, an empty string
 * or an empty list.
 */
package app.usergroup

import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable

data class UserGroupInfo(
    val id: Long,
    val name: String,
    val extraInfo: String,
    val groupId: Long,
    var contentIds: List<Long>
) : Parcelable {

    private constructor(bundle: Bundle?) : this(
        bundle?.getLong("id") ?: 0,
        bundle?.getString("name") ?: "",
        bundle?.getString("extraInfo") ?: "",
        bundle?.getLong("groupId") ?: 0,
        bundle?.getLongArray("contentIds")?.toList() ?: listOf()
    )

    private constructor(source: Parcel) : this(source.readBundle())

    override fun describeContents() = 0

    /**
     * A null destination writes nothing.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        dest?.writeBundle(Bundle().apply {
            putLong("id", id)
            putString("name", name)
            putString("extraInfo", extraInfo)
            putLong("groupId", groupId)
            putLongArray("contentIds", contentIds.toLongArray())
        })
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserGroupInfo> =
            object : Parcelable.Creator<UserGroupInfo> {

                override fun createFromParcel(source: Parcel) = UserGroupInfo(source)

                override fun newArray(size: Int): Array<UserGroupInfo?> = arrayOfNulls(size)
            }
    }

}
