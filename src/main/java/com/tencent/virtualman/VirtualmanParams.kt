package com.tencent.virtualman

import com.tencent.virtualman.data.VirtualmanProjectParams

/**
 * Connection settings of a Stream. virtualmanProjectId may be left empty when
 * virtualmanProjectParams carries it.
 */
data class VirtualmanParams(
    var httpOrigin: String = "",
    var appkey: String = "",
    var accesstoken: String = "",
    var virtualmanProjectId: String = "",
    var virtualmanProjectParams: VirtualmanProjectParams? = null
)
