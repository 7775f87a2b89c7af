/*
 * Gson maps these request parameters to PascalCase JSON keys, and defaults cover every field, so a
 * no-argument instance can be built.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

/**
 * protocol is internal, so callers outside the module keep its default, yet Gson still writes it.
 */
data class AssetVirtualmanParams(
    @SerializedName("DriverType") var driverType: Number = 3,
    @SerializedName("Protocol") internal var protocol: String = "trtc",
    @SerializedName("AssetVirtualmanKey") var assetVirtualmanKey: String = "",
    @SerializedName("UserId") var userId: String = "",
    @SerializedName("ExtraInfo") var extraInfo: ExtraInfo? = null,
    @SerializedName("ProtocolOption") var protocolOption: ProtocolOption? = null
)
