/*
 * Converts CardResponse to and from a JSON object through Moshi. Reading matches each key against
 * a fixed option table and hands the value to a shared String or Int adapter. It skips unknown
 * keys and builds the object only if all three fields were seen with non-null values. Writing
 * emits the three fields in a fixed order.
 */
package jp.co.midelor.plusm_data.apiAppV1

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

class CardResponseJsonAdapter(moshi: Moshi) : JsonAdapter<CardResponse>() {
    /**
     * The position of each name here is the index selectName returns, so the when branches 0, 1
     * and 2 depend on this order.
     */
    private val options: JsonReader.Options = JsonReader.Options.of("card_no", "point", "time_stamp")

    private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
        "card_no")

    private val intAdapter: JsonAdapter<Int> = moshi.adapter(Int::class.java, emptySet(), "point")

    override fun toString(): String = "GeneratedJsonAdapter(CardResponse)"

    override fun fromJson(reader: JsonReader): CardResponse {
        var card_no: String? = null
        var point: Int? = null
        var time_stamp: String? = null
        reader.beginObject()
        while (reader.hasNext()) {
            // A key repeated in the input overwrites the earlier value; selectName yields -1 for
            // any name not in options.
            when (reader.selectName(options)) {
                0 -> card_no = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("card_no", "card_no", reader)
                1 -> point = intAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("point", "point", reader)
                2 -> time_stamp = stringAdapter.fromJson(reader)
                    ?: throw Util.unexpectedNull("time_stamp", "time_stamp", reader)
                -1 -> {
                    // Unknown name, skip it.
                    reader.skipName()
                    reader.skipValue()
                }
            }
        }
        reader.endObject()
        // Example: {"card_no":"A1","point":5,"extra":1} skips extra, then throws here because
        // time_stamp was never set.
        return CardResponse(
                card_no = card_no ?: throw Util.missingProperty("card_no", "card_no", reader),
                point = point ?: throw Util.missingProperty("point", "point", reader),
                time_stamp = time_stamp ?: throw Util.missingProperty("time_stamp", "time_stamp",
                        reader)
        )
    }

    /**
     * A null value throws instead of writing JSON null.
     */
    override fun toJson(writer: JsonWriter, value_: CardResponse?) {
        if (value_ == null) {
            throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
        }
        writer.beginObject()
        writer.name("card_no")
        stringAdapter.toJson(writer, value_.card_no)
        writer.name("point")
        intAdapter.toJson(writer, value_.point)
        writer.name("time_stamp")
        stringAdapter.toJson(writer, value_.time_stamp)
        writer.endObject()
    }
}
