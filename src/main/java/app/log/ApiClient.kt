package app.log

import app.config.AppSettings
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * The SDK's HTTP client for its server API. A call runs on the caller's thread (the workers' own)
 * and gives the JSON object the server replied, whatever the HTTP status, or null when the server
 * can't be reached or the reply is no JSON object.
 */
object ApiClient {
    /** POSTs [body]: a JSON text is sent as JSON, any other text as the form fields it joins. */
    fun post(url: String, body: String): JSONObject? = call(url, body)

    /** GETs [url] with the query [query] (`k=v&…`). */
    fun get(url: String, query: String): JSONObject? = call("$url?$query", null)

    private fun call(url: String, body: String?): JSONObject? = try {
        val connection = URL(AppSettings.resolve(url)).openConnection() as HttpURLConnection
        connection.connectTimeout = AppSettings.connectTimeoutMs
        connection.readTimeout = AppSettings.readTimeoutMs
        if (body != null) {
            connection.doOutput = true
            connection.setRequestProperty("Content-Type",
                if (body.startsWith("{")) "application/json; charset=UTF-8" else "application/x-www-form-urlencoded")
            // Kotlin's toByteArray encodes UTF-8, matching the declared charset.
            connection.outputStream.use { it.write(body.toByteArray()) }
        }
        // For status 400 and up, errorStream is read, so the server's JSON error body still
        // reaches the caller.
        val stream = if (connection.responseCode < 400) connection.inputStream else connection.errorStream
        JSONObject(stream.bufferedReader().use { it.readText() })
    } catch (e: Exception) {
        DebugLog.debug("ApiClient", "$url: $e")
        null
    }
}
