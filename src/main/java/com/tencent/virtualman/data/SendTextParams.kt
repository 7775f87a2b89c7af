/*
 * Carries one text request as a Gson-mapped record whose JSON keys come from its SerializedName
 * annotations.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName
import com.tencent.virtualman.utils.CommonUtils

/**
 * The reqId default calls CommonUtils.getUUID() again for each construction that omits reqId.
 */
data class SendTextParams(
    @SerializedName(value = "text")
    var text:String,
    @SerializedName(value = "isNewChat")
    var isNewChat:Boolean = false,
    @SerializedName(value = "reqId")
    var reqId:String = CommonUtils.getUUID(),
    @SerializedName(value = "videoSeiInfo")
    var videoSeiInfo:String? = null
)
