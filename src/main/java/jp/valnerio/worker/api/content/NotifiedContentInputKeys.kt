package jp.valnerio.worker.api.content

/**
 * 通知コンテンツ取得 入力キー
 */
enum class NotifiedContentInputKeys(val key: String) {

    /** 配信種別 */
    SEND_CATEGORY("key.send_category"),
    /** ページ */
    PAGE("key.page"),
    /** 1ページ件数 */
    PAGE_SIZE("key.page_size"),
    /** いつ以降 */
    FROM("key.from"),
    /** いつまで */
    TO("key.to")

}
