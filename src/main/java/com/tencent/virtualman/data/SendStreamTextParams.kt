/*
 * Carries one streamed text chunk as a Gson-mapped record whose JSON keys come from the
 * SerializedName annotations, not the property names.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

/**
 * Only reqId, text and seq are required; the three flags default to false and videoSeiInfo to
 * null.
 */
data class SendStreamTextParams(
    @SerializedName(value = "reqId")
    var reqId:String,
    @SerializedName(value = "text")
    var text:String,
    @SerializedName(value = "seq")
    var seq:Int,
    @SerializedName(value = "isFinal")
    var isFinal:Boolean = false,
    @SerializedName(value = "isSentence")
    var isSentence:Boolean = false,
    @SerializedName(value = "isInsertSentence")
    var isInsertSentence:Boolean = false,
    @SerializedName(value = "videoSeiInfo")
    var videoSeiInfo:String? = null
)
