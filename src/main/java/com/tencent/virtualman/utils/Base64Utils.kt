/*
 * Encodes bytes as Base64 on one line, because NO_WRAP leaves out line breaks.
 */
package com.tencent.virtualman.utils

import android.util.Base64

object Base64Utils {
    fun encode(bytes: ByteArray): String = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
