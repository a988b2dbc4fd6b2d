package app.beacon

/**
 * ローカルコンテンツの送信設定.
 *
 * @property id                ID
 * @property contentsId        対象のローカルコンテンツ ID
 * @property popupDay          表示曜日
 * @property popupStartTime    表示開始時刻
 * @property popupEndTime      表示終了時刻
 * @property isNopopNatlholiday 祝日非表示フラグ
 * @property nopopDate         表示除外日
 */
data class LocalContentSendSetting(
    var id: Long = 0L,
    var contentsId: Long = 0L,
    var popupDay: String = "",
    var popupStartTime: String = "",
    var popupEndTime: String = "",
    var isNopopNatlholiday: Int = 0,
    var nopopDate: String = ""
)
