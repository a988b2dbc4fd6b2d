package jp.valnerio.logic.ui

/**
 * UIの設定情報のJSONのオブジェクトモデル
 */
internal data class UiModel(
    val terms: Terms?,
    val richPush: RichPush?
)
