/*
 * Holds TRTC connection options as a mutable Gson model; Trtc fields map to capitalized JSON keys,
 * while the client fields have no SerializedName, so Gson keys them by property name.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so callers can set only the fields they need.
 */
data class ProtocolOption(
    @SerializedName("TrtcUseExternalApp")
    var trtcUseExternalApp: Boolean? = null,

    @SerializedName("TrtcAppId")
    var trtcAppId: String? = null,

    @SerializedName("TrtcRoomId")
    var trtcRoomId: Int? = null,

    @SerializedName("TrtcStrRoomId")
    var trtcStrRoomId: String? = null,

    @SerializedName("TrtcAutoGenRoomIdType")
    var trtcAutoGenRoomIdType: Int? = null,

    @SerializedName("TrtcUserSig")
    var trtcUserSig: String? = null,

    @SerializedName("TrtcPrivateMapKey")
    var trtcPrivateMapKey: String = "dummy",

    var clientUserId: String = "",
    var clientUserSig: String? = null,
    var clientPrivateMapKey: String = "dummy"
)
