package app.storage

import android.content.Context

/**
 * The member card number last shown on this device; save() writes it.
 */
class MemberPreference(context: Context) {
    private val preferences = context.getSharedPreferences("member", Context.MODE_PRIVATE)

    /**
     * Read once here. Setting it writes nothing until save().
     */
    var cardNo: String? = preferences.getString("card_no", null)

    fun save() {
        preferences.edit().putString("card_no", cardNo).commit()
    }
}
