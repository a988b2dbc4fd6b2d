package jp.co.midelor.plusm_data.apiAppV1

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * Reads and writes the single-field JSON object {"access_token": ...} for RefreshTokenResponse
 * through Moshi. Reading keeps the last access_token seen and skips every other key. It fails when
 * the key is absent or null. Writing produces exactly one key.
 */
class RefreshTokenResponseJsonAdapter(moshi: Moshi) : JsonAdapter<RefreshTokenResponse>() {
    private val options: JsonReader.Options = JsonReader.Options.of("access_token")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "access_token")

    override fun toString(): String = "GeneratedJsonAdapter(RefreshTokenResponse)"

    override fun fromJson(reader: JsonReader): RefreshTokenResponse {
        var access_token: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            when (reader.selectName(options)) {
                // An explicit JSON null, as in {"access_token":null}, throws unexpectedNull at
                // once instead of being treated as missing.
                0 -> access_token = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("access_token", "access_token", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        return RefreshTokenResponse(
                access_token = access_token ?: throw Util.missingProperty("access_token",
                        "access_token", reader)
        )
    }

    /**
     * Passing a null response throws; as the message states, callers who need nullable output must
     * use the adapter's nullSafe wrapper.
     */
    override fun toJson(writer: JsonWriter, value_: RefreshTokenResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("access_token")
        stringAdapter.toJson(writer, value_.access_token)
        writer.endObject()
    }
}
