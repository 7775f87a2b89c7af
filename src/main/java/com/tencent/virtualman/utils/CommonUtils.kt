/*
 * Gives a random UUID in its 36-character string form.
 */
package com.tencent.virtualman.utils

import java.util.UUID

object CommonUtils {
    fun getUUID(): String = UUID.randomUUID().toString()
}
