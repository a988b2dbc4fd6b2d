package app.beacon

/**
 * ローカルコンテンツ.
 *
 * @property id                    ID
 * @property contentUrl            コンテンツのページ URL
 * @property contentRichUrl        コンテンツのリッチページ URL
 * @property contentImageUrl       コンテンツの画像 URL
 * @property contentTitle          コンテンツのタイトル
 * @property contentMessage        コンテンツのメッセージ
 * @property contentThumbnailRect  サムネイルの領域
 * @property contentPopupInterval  通知間隔 (null 可)
 * @property contentPopupEvent     通知イベント種別
 * @property contentPubFrom        公開開始日時
 * @property contentPubTo          公開終了日時
 * @property sendSettings          送信設定リスト
 * @see LocalContentSendSetting
 */
data class LocalContents(
    var id: Long = 0L,
    var contentUrl: String = "",
    var contentRichUrl: String = "",
    var contentImageUrl: String = "",
    var contentTitle: String = "",
    var contentMessage: String = "",
    var contentThumbnailRect: String = "",
    var contentPopupInterval: Int? = null,
    var contentPopupEvent: Int = 0,
    var contentPubFrom: String = "",
    var contentPubTo: String = "",
    val sendSettings: List<LocalContentSendSetting> = emptyList()
)
