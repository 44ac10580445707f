/*
 * Sends authenticated HTTP requests to the configured server and turns every outcome into a Result
 * instead of throwing. The URL, bearer token and device header are read from Config on each call,
 * so newly saved settings take effect at once. A request with a body is written before the
 * response code is read.
 */
package id.valvivan.ssblistener

import android.content.Context
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

object ApiClient {
    data class Result(val ok: Boolean, val message: String)

    fun ping(ctx: Context) = request(ctx, "ping", null)

    fun sendNotification(ctx: Context, pkg: String, title: String, text: String, postedAt: String, candidates: List<Long>) =
        request(ctx, "notification", JSONObject(mapOf("pkg" to pkg, "title" to title, "text" to text,
            "posted_at" to postedAt, "candidates" to candidates)).toString())

    private fun request(ctx: Context, path: String, body: String?) = try {
        val conn = URL(Config.get(ctx, Config.URL) + "/" + path).openConnection() as HttpURLConnection
        conn.setRequestProperty("Authorization", "Bearer " + Config.get(ctx, Config.TOKEN))
        conn.setRequestProperty("X-Device", Config.get(ctx, Config.DEVICE))
        /**
         * Setting doOutput makes HttpURLConnection send a POST. Reading responseCode afterwards is
         * what triggers the exchange, so the body must be written first.
         */
        if (body != null) conn.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        when (val code = conn.responseCode) {
            in 200..299 -> Result(true, conn.inputStream.reader().readText())
            401, 403 -> Result(false, "token ditolak")
            else -> Result(false, "status $code")
        }
    } catch (e: Exception) {
        // Any exception becomes a failed Result carrying its message, including the malformed URL
        // that an empty configured address produces.
        Result(false, "server tidak terjangkau: ${e.message}")
    }
}
