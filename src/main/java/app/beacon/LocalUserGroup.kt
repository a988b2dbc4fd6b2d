/*
 * Holds a group's ids, name, extra info and contents, each defaulting to zero or empty.
 */
package app.beacon

/**
 * Only contents is val, so replacing it needs copy().
 */
data class LocalUserGroup (
    var localId: Long = 0,
    var groupName: String = "",
    var extraInfo: String = "",
    var groupId: Long = 0,
    val contents: List<LocalContents> = emptyList(),
    var contentIdList: List<String> = emptyList()
)
