/*
 * Carries one beacon group's data with zero or empty defaults.
 */
package app.beacon

/**
 * contents and userGroups are fixed at construction, while the two id lists can be reassigned.
 */
data class LocalBeaconGroup(
        var groupId: Long = 0L,
        var name: String = "",
        var type: String = "",
        var extraInfo: String = "",
        val contents: List<LocalContents> = listOf(),
        val userGroups: List<LocalUserGroup> = listOf(),
        var contentIdList: List<String> = listOf(),
        var userGroupIdList: List<String> = listOf()
)
