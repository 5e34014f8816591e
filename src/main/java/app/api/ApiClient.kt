package app.api

import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Sends the requests of [ApiRequests] with one shared [OkHttpClient], asynchronously, to the caller's [Callback].
 */
object ApiClient {
    val client = OkHttpClient()
    private val JSON = "application/json; charset=utf-8".toMediaType()

    /** POST of [jsonData] as JSON, with an Authorization header when [authorization] is given. */
    fun post(url: String, authorization: String, jsonData: String, callback: Callback) {
        val request = Request.Builder().url(url).post(jsonData.toRequestBody(JSON))
        if (authorization.isNotEmpty()) request.header("Authorization", authorization)
        client.newCall(request.build()).enqueue(callback)
    }

    /** GET with an Authorization header. */
    fun getAuthorized(url: String, authorization: String, callback: Callback) {
        get(url, authorization, callback)
    }

    /** POST of [jsonData] as JSON with the API key header (and an Authorization header when one is given). */
    fun postWithHeaders(url: String, apiKey: String, authorization: String, jsonData: String, callback: Callback) {
        val request = Request.Builder().url(url).post(jsonData.toRequestBody(JSON)).header("x-api-key", apiKey)
        if (authorization.isNotEmpty()) request.header("Authorization", authorization)
        client.newCall(request.build()).enqueue(callback)
    }

    /** GET, with an Authorization header when [authorization] is given. */
    fun get(url: String, authorization: String, callback: Callback) {
        val request = Request.Builder().url(url).get()
        if (authorization.isNotEmpty()) request.header("Authorization", authorization)
        client.newCall(request.build()).enqueue(callback)
    }
}
