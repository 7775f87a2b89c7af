/*
 * Describes one audio chunk for sending, keyed in JSON by names identical to its properties.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

/**
 * reqId, audio and seq are required; isFinal defaults to false and videoSeiInfo to null.
 */
data class SendAudioParams(@SerializedName("reqId") var reqId: String,
                           @SerializedName("audio") var audio: String,
                           @SerializedName("seq") var seq: Int,
                           @SerializedName("isFinal") var isFinal: Boolean = false,
                           @SerializedName("videoSeiInfo") var videoSeiInfo: String? = null)
