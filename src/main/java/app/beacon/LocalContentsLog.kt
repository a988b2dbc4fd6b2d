package app.beacon

import java.util.TimeZone

/**
 * ローカルコンテンツログ.
 *
 * @property id                   ID
 * @property logCategory          ログ種別
 * @property contentsId           ローカルコンテンツ ID
 * @property beaconId             ビーコン ID
 * @property groupId              ビーコングループ ID
 * @property userGroupId          ユーザーグループ ID
 * @property detectedTime         コンテンツ検出時刻
 * @property timezone             タイムゾーン名 (デフォルトは端末の設定)
 * @property latitude             緯度
 * @property longitude            経度
 * @property altitude             高度
 * @property accuracyHorizontal   水平方向の位置精度
 * @property accuracyVertical     垂直方向の位置精度
 * @property timeLag              時間差
 */
data class LocalContentsLog(
    val id: Long = 0L,
    val logCategory: Int = 0,
    val contentsId: Long = 0L,
    val beaconId: Long = 0L,
    val groupId: Long = 0L,
    val userGroupId: Long = 0L,
    val detectedTime: Long = 0L,
    val timezone: String = TimeZone.getDefault().id,
    val latitude: Double? = 0.0,
    val longitude: Double? = 0.0,
    val altitude: Double? = 0.0,
    val accuracyHorizontal: Float? = 0f,
    val accuracyVertical: Float? = 0f,
    val timeLag: Long = 0L
)
