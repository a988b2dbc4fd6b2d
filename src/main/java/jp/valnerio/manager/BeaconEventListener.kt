package jp.valnerio.manager

import android.location.Location
import beacon.ResultStatusCode
import app.usergroup.BeaconCampaign
import app.usergroup.BeaconContent
import app.usergroup.UserGroupInfo

/**
 * Beacon Event Listener.
 * ビーコンをスキャンしたイベントをこのインターフェース経由で通知します。
 */
interface BeaconEventListener {
    /**
     * ビーコンが発見・切断後、登録内容(キャンペーン・ユーザーグループ)を更新した際に呼ばれます。
     *
     * @param eventMessageTime  イベントメッセージのタイムスタンプ
     * @param eventType ビーコンイベント種別(参照：beacon.ResultStatusCode)
     * @param campaigns ビーコンの変更後のキャンペーン情報リスト
     * @param userGroups    ビーコンの変更後のユーザーグループ情報リスト
     * @param contents  ビーコンの変更後のコンテンツ(プッシュメッセージ)リスト
     * @param changedExtra  ビーコンにセットされているユーザーイベント配信に使用する拡張パラメータ。
     */
    fun onBeaconsUpdated(eventMessageTime: Long, eventType: Int, campaigns: List<BeaconCampaign>, userGroups: List<UserGroupInfo>, contents: List<BeaconContent>, changedExtra: Map<String, String>)

    /**
     * ビーコンの状態(キャンペーン・ユーザーグループ)に変化があった際に呼ばれます。 (キャンペーン・ユーザーグループが変化していなくても呼ばれます)
     *
     * @param eventMessageTime  イベントメッセージのタイムスタンプ
     * @param campaigns ビーコンの変更後のキャンペーン情報リスト
     * @param userGroups    ビーコンの変更後のユーザーグループ情報リスト
     * @param contents  ビーコンの変更後のコンテンツ(プッシュメッセージ)リスト
     */
    fun onBeaconsChanged(eventMessageTime: Long, campaigns: List<BeaconCampaign>, userGroups: List<UserGroupInfo>, contents: List<BeaconContent>)

    /**
     * ビーコンスキャンに関するエラーが発生した際に呼ばれます。
     *
     * @param eventType ビーコンイベント種別(参照：beacon.ResultStatusCode)
     * @param message ビーコンスキャンに関するエラーメッセージ
     */
    fun onBeaconError(eventType: ResultStatusCode, message: String)
    /**
     * 端末の位置情報が更新された際に呼ばれます。
     *
     * @param location 位置情報
     */
    fun onLocationUpdated(location: Location)
}
