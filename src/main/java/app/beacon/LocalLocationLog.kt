package app.beacon

import java.util.TimeZone

/**
 * 位置情報ログ用のローカルエンティティ
 */

data class LocalLocationLog(
    val id: Long = 0,
    val eventKind: Int = 0,
    val latitude: Double = 0.0,       // 緯度
    val longitude: Double = 0.0,      // 経度
    val altitude: Double = 0.0,       // 高度
    val acch: Float = 0f,
    val acca: Float = 0f,
    val locationDate: Long = 0,
    val localTime: Long = 0,
    val timezone: String = TimeZone.getDefault().id,
    val debug: String = ""
)
