/*
 * Carries one JSON message as a flat set of optional fields that Gson reads and writes through the
 * @SerializedName keys. Because every constructor parameter has a default, Kotlin adds a
 * no-argument constructor that Gson can use, so a key missing from incoming JSON leaves its
 * property at that default and callers should check for null.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

/**
 * The annotation sets the JSON key, not the Kotlin name. For example, playStreamAddr maps to
 * PlayStreamAddr and reqId to ReqId. ErrorMsg and ErrorMessage are separate keys, and each is
 * filled only from its own key. Only sessionStatus, Text and Credentials have non-null defaults:
 * 0, an empty string and a new Credentials instance.
 */
data class Payload(
    @SerializedName("RequestId")
    var RequestId: String? = null,
    @SerializedName("Sign")
    var Sign: String? = null,
    @SerializedName("SearchStr")
    var SearchStr: String? = null,
    @SerializedName("Path")
    var Path: String? = null,
    @SerializedName("PlayStreamAddr")
    var playStreamAddr: String? = null,
    @SerializedName("SessionStatus")
    var sessionStatus: Int = 0,
    @SerializedName("SessionId")
    var sessionId: String? = null,
    @SerializedName("Credentials")
    var Credentials: Credentials? = Credentials(),
    @SerializedName("ExpiredTime")
    var ExpiredTime: Long? = null,
    @SerializedName("InteractionContent")
    var InteractionContent: String? = null,
    @SerializedName("InteractionType")
    var InteractionType: String? = null,
    @SerializedName("SpeakStatus")
    var SpeakStatus: String? = null,
    @SerializedName("Type")
    var Type: Int? = null,
    @SerializedName("Text")
    var Text: String = "",
    @SerializedName("Sessions")
    var Sessions: ArrayList<Session>? = null,
    @SerializedName("Uninterrupt")
    var Uninterrupt: Boolean? = null,
    @SerializedName("SpeechId")
    var SpeechId: Int? = null,
    @SerializedName("ReqId")
    var reqId: String? = null,
    @SerializedName("IsSessionStarted")
    var IsSessionStarted: Boolean? = null,
    @SerializedName("ErrorCode")
    var ErrorCode: Int? = null,
    @SerializedName("ErrorMsg")
    var ErrorMsg: String? = null,
    @SerializedName("ErrorMessage")
    var ErrorMessage: String? = null,
    @SerializedName("CloseType")
    var CloseType: Int? = null,
    @SerializedName("Seq")
    var Seq: Int? = null,

    @SerializedName("FinalType")
    var FinalType: Int? = null,

    @SerializedName("TextPro")
    var TextPro: String? = null,
    @SerializedName("TextDisplay")
    var TextDisplay: String? = null,
    @SerializedName("ContentType")
    var ContentType: String? = null,
    @SerializedName("TtsSupport")
    var TtsSupport: Boolean? = null,
    @SerializedName("Final")
    var Final: Boolean? = null,
    @SerializedName("IsHighLight")
    var IsHighLight: Boolean? = null,
    @SerializedName("Muted")
    var Muted: Boolean? = null,
    @SerializedName("CloudAiExtra")
    var CloudAiExtra: String? = null
)
