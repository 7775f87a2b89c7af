/*
 * Describes project request parameters: camelCase Kotlin properties written by Gson under
 * PascalCase keys.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

/**
 * driverType defaults to 3 and protocol to "trtc"; protocol is internal, so outside modules cannot
 * set it, yet Gson still serializes it, and extraInfo and protocolOption stay null unless given.
 */
data class VirtualmanProjectParams(
    @SerializedName("DriverType")
    var driverType: Number = 3,
    @SerializedName("Protocol")
    internal var protocol: String = "trtc",
    @SerializedName("VirtualmanProjectId")
    var virtualmanProjectId: String = "",
    @SerializedName("UserId")
    var userId: String = "",
    @SerializedName("ExtraInfo")
    var extraInfo: ExtraInfo? = null,
    @SerializedName("ProtocolOption")
    var protocolOption: ProtocolOption? = null
)
