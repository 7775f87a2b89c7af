/*
 * Holds one session record whose Kotlin properties map to the PascalCase JSON keys named in each
 * SerializedName, so Gson reads and writes those exact keys.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin emits a no-argument constructor; keys absent from
 * parsed JSON leave empty strings, while the nullable Int and Boolean fields stay null, keeping
 * missing apart from zero or false.
 */
data class Session(
    @SerializedName("UserId")
    var UserId: String = "",
    @SerializedName("SessionId")
    var SessionId: String = "",
    @SerializedName("SessionStatus")
    var SessionStatus: Int? = null,
    @SerializedName("DriverType")
    var DriverType: Int? = null, // 驱动类型
    @SerializedName("PlayStreamAddr")
    var PlayStreamAddr: String = "",
    @SerializedName("IsSessionStarted")
    var IsSessionStarted: Boolean? = null,
    @SerializedName("VirtualmanType")
    var VirtualmanType: String = "",
    @SerializedName("CreateType")
    var CreateType: Int? = null,
    @SerializedName("VirtualmanKey")
    var VirtualmanKey: String = "",
    @SerializedName("AssetVirtualmanKey")
    var AssetVirtualmanKey: String = "",
    @SerializedName("VirtualmanProjectId")
    var VirtualmanProjectId: String = ""
)
