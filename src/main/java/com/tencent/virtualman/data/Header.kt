/*
 * Gson maps a header with a numeric Code, a Message and nullable RequestID, SessionID and DialogID
 * strings.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

/**
 * Missing ID keys stay null, while Code and Message keep their non-null defaults.
 */
data class Header(
    @SerializedName("Code")
    var code: Int = 0,

    @SerializedName("Message")
    var message: String = "",

    @SerializedName("RequestID")
    var RequestID: String? = null,

    @SerializedName("SessionID")
    var SessionID: String? = null,

    @SerializedName("DialogID")
    var DialogID: String? = null
)
