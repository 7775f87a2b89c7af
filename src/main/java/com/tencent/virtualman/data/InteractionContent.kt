/*
 * Gson maps an interaction item from lowercase keys: a url, a name and two string lists.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

/**
 * Every field is nullable, so callers must handle absent lists as well as empty ones.
 */
data class InteractionContent(
    @SerializedName("url") var url: String? = null,
    @SerializedName("name") var name: String? = null,
    @SerializedName("contents") var contents: ArrayList<String>? = null,
    @SerializedName("options") var options: ArrayList<String>? = null,
)
