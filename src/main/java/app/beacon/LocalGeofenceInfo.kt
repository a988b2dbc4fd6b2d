package app.beacon

/**
 * ジオフェンス情報.
 *
 * @property id              ID
 * @property name            ジオフェンス名
 * @property longitude       ジオフェンス中心の経度
 * @property latitude        ジオフェンス中心の緯度
 * @property altitude        ジオフェンス中心の高度
 * @property radius          ジオフェンス半径
 * @property notifiedEnter   進入通知済みフラグ
 * @property notifiedExit    退出通知済みフラグ
 * @property firstEnterTime  最初に進入した日時
 * @property firstExitTime   最初に退出した日時
 * @property groupIds        ビーコングループ ID
 * @property groups          ビーコングループリスト
 */
data class LocalGeofenceInfo(
    var id: Long = 0L,
    var name: String = "",
    var longitude: Double = 0.0,
    var latitude: Double = 0.0,
    var altitude: Double = 0.0,
    var radius: Double = 0.0,
    var notifiedEnter: Boolean = false,
    var notifiedExit: Boolean = false,
    var firstEnterTime: Long = 0L,
    var firstExitTime: Long = 0L,
    var groupIds: String = "",
    val groups: List<LocalBeaconGroup> = emptyList()
)
