/*
 * Gson maps temporary credential fields from keys such as TmpSecretId.
 */
package com.tencent.virtualman.data

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so absent keys stay null.
 */
data class Credentials(
    @SerializedName("TmpSecretId") var TmpSecretId: String? = null,
    @SerializedName("TmpSecretKey") var TmpSecretKey: String? = null,
    @SerializedName("Token") var Token: String? = null
)
