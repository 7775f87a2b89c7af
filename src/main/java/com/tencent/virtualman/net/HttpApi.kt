/*
 * Sends JSON by POST over the shared OkHttpClient and returns the answer's body as a string.
 * execute blocks until the answer arrives, and any exception on the way is logged and becomes an
 * empty string.
 */
package com.tencent.virtualman.net

import android.content.Context
import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** One client for the HTTP calls and every command channel, so they share its threads and pool. */
internal val sharedClient = OkHttpClient()

/**
 * Synchronous JSON POSTs. post returns the answer's body, or "" when the call can't be made (an
 * empty or bad URL included), which Stream reads as a network failure.
 */
class HttpApi(context: Context) {
    private val TAG = "vhsdk-http"
    private val client = sharedClient

    fun post(url: String, body: String): String {
        return try {
            val request = Request.Builder()
                .url(url)
                .post(body.toRequestBody("application/json; charset=utf-8".toMediaType()))
                .build()
            // use closes the Response even when reading the body throws, and a missing body also
            // gives an empty string.
            client.newCall(request).execute().use { it.body?.string() ?: "" }
        } catch (e: Exception) {
            Log.e(TAG, "post failed: ${e.message}")
            ""
        }
    }
}
