/*
 * Builds an Attribute, fifteen nullable strings describing where something is installed, from one
 * JSON object. fromJson reads each key through LibraryUtil.helper.optStringOrDefault and passes
 * the results positionally, so the argument list must follow the constructor's field order. A null
 * object, or any exception while reading, yields null instead of an Attribute.
 */
package jp.valnerio.worker.api

import app.log.LibraryUtil
import org.json.JSONObject

/**
 * 属性情報（不明時: null）
 */
data class Attribute(
    /* 設置場所： 都道府県（不明時: null） */
    val addressPrefecture: String?,
    /* 設置場所： 市区町村（不明時: null） */
    val addressCity: String?,
    /* 設置場所： 丁目番地号（不明時: null） */
    val addressDetail: String?,
    /* 設置場所： 設置場所建物名（不明時: null） */
    val buildingName: String?,
    /* 設置場所： 設置フロア（不明時: null） */
    val buildingFloor: String?,
    /* 設置カテゴリ */
    val installCategory: String?,
    /* 電源 */
    val powerSupply: String?,
    /* 固定設置 */
    val isFixed: String?,
    /* 屋外ビーコン */
    val isOoutdoor: String?,
    /* 公共エリア */
    val isPublicArea: String?,
    /* 設置場所カテゴリ1 */
    val installLocCat1id: String?,
    /* 設置場所カテゴリ2 */
    val installLocCat2id: String?,
    /* 設置場所名 */
    val installLocName: String?,
    /* 設置場所詳細情報 */
    val installLocDetail: String?,
    /* 設置メモ */
    val installMemo: String?,
){
    companion object {
        /**
         * Flag-like keys such as is_fixed and is_public_area stay strings and are not parsed to
         * booleans. The key is_outdoor fills the isOoutdoor field.
         */
        fun fromJson(json: JSONObject?): Attribute? {
            if(json == null){
                return null
            }
            try{
                val u = LibraryUtil.helper
                return Attribute(
                    u.optStringOrDefault(json, "address_prefecture"),
                    u.optStringOrDefault(json, "address_city"),
                    u.optStringOrDefault(json, "address_detail"),
                    u.optStringOrDefault(json, "building_name"),
                    u.optStringOrDefault(json, "building_floor"),
                    u.optStringOrDefault(json, "install_category"),
                    u.optStringOrDefault(json, "power_supply"),
                    u.optStringOrDefault(json, "is_fixed"),
                    u.optStringOrDefault(json, "is_outdoor"),
                    u.optStringOrDefault(json, "is_public_area"),
                    u.optStringOrDefault(json, "install_loc_cat1id"),
                    u.optStringOrDefault(json, "install_loc_cat2id"),
                    u.optStringOrDefault(json, "install_loc_name"),
                    u.optStringOrDefault(json, "install_loc_detail"),
                    u.optStringOrDefault(json, "install_memo")
                )
            }catch (e: Exception) {
                // The error is only printed, and callers get null just as for a null input, so the
                // two cases look the same to them.
                e.printStackTrace()
                return null
            }
        }
    }

}
