/*
 * Carries the text for a text-driven request, serialized under lowercase camelCase keys.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName
import com.tencent.virtualman.utils.CommonUtils

/**
 * An instance built without a reqId gets a new CommonUtils.getUUID value.
 */
data class TextDriveParams(
    @SerializedName("text")
    var text: String,
    @SerializedName("reqId")
    var reqId: String = CommonUtils.getUUID(),
    @SerializedName("videoSeiInfo")
    var videoSeiInfo: String? = null
)
