/*
 * Holds a nested option, serialized as AlphaChannelEnable and false by default.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

data class ExtraInfo(
    @SerializedName("AlphaChannelEnable") var alphaChannelEnable: Boolean = false
)
