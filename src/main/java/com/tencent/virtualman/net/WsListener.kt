/*
 * Logs the channel's open, text messages, close and failure under one tag, and keeps no state.
 * Binary messages and onClosing fall through to WebSocketListener's defaults, which do nothing.
 */
package com.tencent.virtualman.net

import android.util.Log
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * The default listener of the command channel: it logs what the channel does and nothing more.
 */
class WsListener : WebSocketListener() {
    private val TAG = "vhsdk-ws"

    override fun onOpen(webSocket: WebSocket, response: Response) {
        Log.d(TAG, "onOpen")
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
        Log.d(TAG, "onMessage: $text")
    }

    override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
        Log.d(TAG, "onClosed: $code $reason")
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
        Log.e(TAG, "onFailure: ${t.message}")
    }
}
