/*
 * Opens the command channel on the shared client and turns OkHttp's asynchronous opening into a
 * blocking yes or no. connect wraps the caller's listener so that whichever of onOpen or onFailure
 * comes first releases a latch. It then waits up to ten seconds and keeps the socket in mWebSocket
 * only when it opened, so close can reach it later.
 */
package com.tencent.virtualman.net

import android.content.Context
import android.util.Log
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * The command channel. connect waits for the upgrade, so it returns false when the URL is bad, the
 * server refuses the upgrade or no answer comes in time; every event still reaches the listener.
 */
class WsApi(context: Context) {
    private val TAG = "vhsdk-ws"
    private val client = sharedClient

    /**
     * Volatile so that a socket stored by connect on one thread is seen by close called on
     * another.
     */
    @Volatile
    var mWebSocket: WebSocket? = null

    fun connect(url: String, listener: WebSocketListener): Boolean {
        val answered = CountDownLatch(1)
        // opened is written on OkHttp's thread before countDown, and the return of await makes
        // that write visible here.
        var opened = false
        try {
            val socket = client.newWebSocket(Request.Builder().url(url).build(), object : WebSocketListener() {
                override fun onOpen(webSocket: WebSocket, response: Response) {
                    opened = true
                    answered.countDown()
                    listener.onOpen(webSocket, response)
                }

                override fun onMessage(webSocket: WebSocket, text: String) = listener.onMessage(webSocket, text)

                override fun onMessage(webSocket: WebSocket, bytes: ByteString) = listener.onMessage(webSocket, bytes)

                override fun onClosing(webSocket: WebSocket, code: Int, reason: String) =
                    listener.onClosing(webSocket, code, reason)

                override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
                    listener.onClosed(webSocket, code, reason)

                override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                    answered.countDown()
                    listener.onFailure(webSocket, t, response)
                }
            })
            // A failure, a refused upgrade or a timeout leaves this false. The socket is then
            // cancelled so that a late open can't leave a channel nobody holds, and mWebSocket
            // keeps whatever it held before.
            if (answered.await(10, TimeUnit.SECONDS) && opened) {
                mWebSocket = socket
                return true
            }
            socket.cancel()
        } catch (e: Exception) {
            Log.e(TAG, "connect failed: ${e.message}")
        }
        return false
    }

    fun close(code: Int, reason: String) {
        mWebSocket?.close(code, reason)
    }
}
