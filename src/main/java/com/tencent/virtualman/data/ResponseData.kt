/*
 * Pairs a Header with a Payload, read from the JSON keys "Header" and "Payload".
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

data class ResponseData(

    @SerializedName("Header")
    var header: Header? = Header(),

    @SerializedName("Payload")
    var payload: Payload? = Payload()

)
