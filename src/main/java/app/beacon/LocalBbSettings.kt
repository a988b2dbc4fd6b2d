package app.beacon

/**
 * Every property has a default, so a no-argument instance exists; settingId defaults to 1, and timestamp
 * and user fields to 0 or empty.
 */
data class LocalBbSettings(
        val settingId: Int = 1,
        var apiKey: String = "",
        var agreementTimeStamp: Long = 0L,
        var userId: Long = 0L,
        var extra1: String = "",
        var extra2: String = "",
        var isRealmDataMigrated: Boolean = false
)
