package jp.co.midelor.plusm_data.apiAppV1

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Reads and writes the single-field JSON object {"refresh_token": ...} for RefreshTokenRequest
 * through Moshi. The read loop keeps the last refresh_token value and skips every other key. It
 * fails if the key is absent or its value is null. Writing emits only that key.
 */
class RefreshTokenRequestJsonAdapter(moshi: Moshi) : JsonAdapter<RefreshTokenRequest>() {
    private val options: JsonReader.Options = JsonReader.Options.of("refresh_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "refresh_token")

    override fun toString(): String = "GeneratedJsonAdapter(RefreshTokenRequest)"

    override fun fromJson(reader: JsonReader): RefreshTokenRequest {
        var refresh_token: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // Index 0 is refresh_token from options, and -1 covers names outside it. skipName and
            // skipValue are both needed so the reader moves past the unknown name and its value.
            when (reader.selectName(options)) {
                0 -> refresh_token = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("refresh_token", "refresh_token", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {} or {"other":1} reaches this point with refresh_token still null and throws
        // missingProperty.
        return RefreshTokenRequest(
                refresh_token = refresh_token ?: throw Util.missingProperty("refresh_token",
                        "refresh_token", reader)
        )
    }

    override fun toJson(writer: JsonWriter, value_: RefreshTokenRequest?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("refresh_token")
        stringAdapter.toJson(writer, value_.refresh_token)
        writer.endObject()
    }
}
