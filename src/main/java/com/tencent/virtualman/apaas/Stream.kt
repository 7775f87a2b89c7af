/*
 * Manages a remote streaming session for an Android client, using signed HTTP calls and a
 * WebSocket command channel. The HTTP calls create, poll, start, list and close sessions, and the
 * WebSocket carries text, streamed-text, audio, interrupt and heartbeat commands. Every HTTP URL
 * passes through getSignatureUrl, which adds appkey, a timestamp and an HMAC-SHA256 signature
 * keyed by the access token. A successful create goes through handleSessionResponse, which stores
 * sessionId, stream credentials and room ids in public fields that callers and later WebSocket
 * commands read. createWebSocket needs sessionId first, because it becomes the channel's
 * requestid, and it starts a 45-second heartbeat that asks for a reconnect through onNeedReconnect
 * when sending fails. destroy stops a running status poll and closes the channel.
 */
package com.tencent.virtualman.apaas

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import com.tencent.virtualman.VirtualmanParams
import com.tencent.virtualman.data.AssetVirtualmanParams
import com.tencent.virtualman.data.ProtocolOption
import com.tencent.virtualman.data.ResponseData
import com.tencent.virtualman.data.SendAudioParams
import com.tencent.virtualman.data.SendStreamTextParams
import com.tencent.virtualman.data.SendTextParams
import com.tencent.virtualman.data.TextDriveParams
import com.tencent.virtualman.data.VirtualmanProjectParams
import com.tencent.virtualman.net.HttpApi
import com.tencent.virtualman.net.WsApi
import com.tencent.virtualman.net.WsListener
import com.tencent.virtualman.utils.Base64Utils
import com.tencent.virtualman.utils.CommonUtils
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.time.Instant
import java.util.Base64
import java.util.LinkedHashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.WebSocketListener
import org.json.JSONObject

/**
 * 包含 HTTP 请求处理和 WebSocket 连接管理
 */
class Stream(context: Context, params: VirtualmanParams) {
    private val TAG = "vhsdk-apaas"

    // ========== HTTP 相关 ==========
    private val mContext = context.applicationContext
    /**
     * Built once at construction, so later changes to params are not seen. virtualmanProjectId
     * falls back to the id inside virtualmanProjectParams when the direct one is empty, and to an
     * empty string when that is null too, so listSessionOfProjectid always has a string to send.
     */
    private val envParams = mapOf(
        "streamApiUrl" to params.httpOrigin,
        "appkey" to params.appkey,
        "accesstoken" to params.accesstoken,
        "virtualmanProjectId" to params.virtualmanProjectId.ifEmpty { 
            params.virtualmanProjectParams?.virtualmanProjectId ?: ""
        }
    )

    /**
     * Starts as the device's ANDROID_ID from the platform settings. handleSessionResponse replaces
     * it with clientUserId, or an empty string, when a session is created with trtcUseExternalApp
     * set, so its value depends on which create path last succeeded.
     */
    var userId = Settings.Secure.getString(mContext.contentResolver, Settings.Secure.ANDROID_ID)

    // HTTP client
    private val api = HttpApi(mContext)

    /**
     * Shared by every instance. The lazy delegate builds the Gson only on first use and is
     * synchronized by default, which matters because pollStatSession parses on its own thread.
     */
    companion object {
        // 复用单个 Gson 实例
        private val gson: Gson by lazy { Gson() }
    }

    // ========== WebSocket 相关 ==========
    @Volatile
    private var ws: WsApi? = null
    /**
     * Holds the heartbeat schedule. A cancelled Timer cannot take new tasks, so createWebSocket
     * swaps in a fresh one on each connect instead of reusing this one.
     */
    private var timer = Timer()

    // ========== 公共状态 ==========
    @Volatile
    var streamStatus: Int? = 0

    /**
     * Set by handleSessionResponse and cleared by closeSession. It is the default sid of the
     * status and close calls, the SessionId in every WebSocket command and the requestid of the
     * channel URL, so it must be set before createWebSocket.
     */
    @Volatile
    var sessionId = ""
    var playStreamAddr = ""

    // ========== 独立 TRTC 模式参数 ==========
    var sdkAppId: Int = 0
    /**
     * trtcRoomId is filled when trtcAutoGenRoomIdType is 0, and trtcStrRoomId otherwise. The
     * normal path of handleSessionResponse writes only one of the two, so the other keeps whatever
     * value it had before.
     */
    var trtcRoomId: Int? = null
    var trtcStrRoomId: String? = ""
    var trtcAutoGenRoomIdType: Int = 0  // 默认数字房间ID
    var userSig: String = ""
    var privateMapKey: String = ""
    /**
     * In trtcUseExternalApp mode this takes the userId sent in the create request. Otherwise it
     * takes the virtualManUserId query parameter of playStreamAddr.
     */
    var virtualManUserId: String = ""

    // ========== 其他状态 ==========
    private val pref = mContext.getSharedPreferences("stream", Context.MODE_PRIVATE)
    /**
     * streamReq and streamSeq remember the ReqId and Seq of the last audio or streamed-text drive,
     * so stop can interrupt that same request. Both sendText overloads reset them to empty and 0.
     */
    private var streamReq = ""
    private val streamSeq = AtomicInteger(0)
    /**
     * Names the last drive command sent: SEND_TEXT, SEND_STREAMTEXT or SEND_AUDIO, or empty after
     * a successful stop. stop refuses to send while it is empty and picks its interrupt command
     * from it.
     */
    private var currentDriveType = ""
    private var smartActionEnabled = false

    @Volatile
    private var onNeedReconnect: (() -> Unit)? = null
    /**
     * Groups text commands into one round. sendText replaces it with a new UUID only when
     * isNewChat is set, and textDrive always reuses the current value.
     */
    private var chatRoundId: String = CommonUtils.getUUID()

    /**
     * Set once by destroy and never cleared. pollStatSession checks it between requests to end its
     * loop.
     */
    @Volatile
    private var isDestroyed = false

    // WebSocket 连接状态（供外部读取）
    @Volatile
    var isWsConnected: Boolean = false

    /**
     * isWsConnecting is set at the start of createWebSocket. It is cleared only when that connect
     * fails, or by closeWebSocket. While it is true, isWebSocketConnected reports a connection and
     * reconnectWebSocket does nothing. Within this class, isWsConnected is only ever reset to
     * false, by closeWebSocket.
     */
    @Volatile
    var isWsConnecting: Boolean = false

    // 会话状态（-1=流不可用/110014, 0=未启动, 1=已启动）
    @Volatile
    var sessionStatus: Int = 0

    /**
     * The flag is copied as SmartActionEnabled into every later text, streamed-text and text-drive
     * command. Commands already sent keep the old value, and audio commands never carry it.
     */
    fun setSmartActionEnabled(value: Boolean) {
        smartActionEnabled = value
    }

    /**
     * The callback runs on the heartbeat Timer's thread when a heartbeat cannot be sent.
     * closeWebSocket clears it, so it must be set again after a manual close. reconnectWebSocket
     * keeps it across its own close.
     */
    fun setOnNeedReconnect(callback: () -> Unit) {
        onNeedReconnect = callback
    }

    // ========== HTTP 方法 ==========

    @SuppressLint("NewApi")
    private fun getSignatureUrl(path: String, searchStr: String = ""): String {
        // 解析 URL 获取查询参数
        val url = URL(envParams["streamApiUrl"] + path + '?' + searchStr)
        // Any query in searchStr is decoded into this map, so caller parameters are signed
        // together with appkey and timestamp. An appkey or timestamp given in searchStr is
        // overwritten by the values set below.
        val map = splitQuery(url)

        // 添加必要的参数
        map["appkey"] = envParams["appkey"].toString()

        // 使用 Instant.now().getEpochSecond() Android O 以上版本兼容
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Both branches give whole seconds since the epoch. They differ only in the API used
            // below API level 26.
            map["timestamp"] = Instant.now().epochSecond.toString()
        } else {
            map["timestamp"] = (System.currentTimeMillis() / 1000).toString()
        }

        // 对key进行字典序排序
        val keys = map.keys.sorted()

        // 构建待签名字符串
        var str = ""
        // Keys are sorted before joining. For example, appkey=k plus requestid=s1 and a timestamp
        // T sign as "appkey=k&requestid=s1&timestamp=T" once the leading '&' is removed. Values
        // are joined as decoded, without re-encoding.
        keys.forEach { key ->
            str += '&' + key + '=' + map[key]
        }

        // Checked after the string is built but before hashing. With no token the method returns
        // an empty string instead of a URL, and callers pass that result on to api.post.
        val accesstoken = envParams["accesstoken"]
        if (accesstoken.isNullOrEmpty()) {
            Log.e(TAG, "accesstoken is null or empty")
            return ""
        }

        // 获取签名后的字符串
        if (str.isEmpty()) {
            Log.e(TAG, "signature string is empty")
            return ""
        }

        // Drops the '&' written before the first key, so the signed text starts with a key.
        str = str.substring(1)

        // The UTF-8 bytes of the access token are the HMAC key, and the sorted query string is the
        // message. A null result means the Mac could not be built.
        val bytes = HMAC.calcHmacSha256(accesstoken.toByteArray(Charsets.UTF_8), str.toByteArray(Charsets.UTF_8))

        if (bytes == null) {
            Log.e(TAG, "Failed to calculate signature")
            return ""
        }

        // The Base64 text is URL-encoded because standard Base64 may contain '+', '/' and '=',
        // which would otherwise be read as query syntax. Base64Utils is used below API level 26,
        // where java.util.Base64 is not available.
        val secretKeySign: String = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            URLEncoder.encode(Base64.getEncoder().encodeToString(bytes), "utf-8")
        } else {
            URLEncoder.encode(Base64Utils.encode(bytes), "utf-8")
        }

        str += "&signature=$secretKeySign"

        // The URL is rebuilt from the sorted, decoded string rather than from the original query,
        // so parameter order in the result matches the signed text, with the signature last.
        return (envParams["streamApiUrl"] + path + '?' + str)
    }

    /**
     * Splits the query on '&' and on the first '=' of each pair, URL-decoding both sides. Pairs
     * with no '=', an empty key or an empty value are skipped: for example, 'requestid=s1&x=&=y'
     * yields only requestid=s1. A later duplicate key overwrites the earlier one.
     */
    private fun splitQuery(url: URL): MutableMap<String, String> {
        val query_pairs = LinkedHashMap<String, String>()
        val query = url.query
        if (query.isNullOrEmpty()) return query_pairs

        val pairs = query.split("&")
        for (pair in pairs) {
            val idx = pair.indexOf("=")
            if (idx > 0 && idx < pair.length - 1) {
                query_pairs[URLDecoder.decode(pair.substring(0, idx), "UTF-8")] =
                    URLDecoder.decode(pair.substring(idx + 1), "UTF-8")
            }
        }
        return query_pairs
    }

    /**
     * 创建 SDK 驱动会话
     */
    fun newSession(params: VirtualmanProjectParams, callback: (Any) -> Unit) {
        // 独立 TRTC 模式参数校验
        if (params.protocolOption?.trtcUseExternalApp == true) {
            // This check and the next apply only in trtcUseExternalApp mode. Each reports an error
            // string through the callback without making any network call.
            if (params.userId.isEmpty()) {
                callback("Error: userId cannot be empty when trtcUseExternalApp is true")
                return
            }
            if (params.userId == params.protocolOption?.clientUserId) {
                callback("Error: userId cannot be the same as clientUserId when trtcUseExternalApp is true")
                return
            }
        }

        // Runs api.post synchronously on the calling thread, so the callback also fires there. The
        // exception is a session that is still starting: pollStatSession then reports later from
        // its own thread.
        val url = getSignatureUrl("/v2/ivh/sessionmanager/sessionmanagerservice/createsession")

        // 构建请求体
        val header = JSONObject()
        val payload = JSONObject()
        payload.put("ReqId", CommonUtils.getUUID())
        payload.put("VirtualmanProjectId", params.virtualmanProjectId)
        payload.put("Protocol", params.protocol)
        payload.put("UserId", params.userId)
        payload.put("DriverType", params.driverType)

        // extraInfo 参数
        if (params.extraInfo != null) {
            val extraInfo = JSONObject()
            extraInfo.put("AlphaChannelEnable", params.extraInfo?.alphaChannelEnable)
            // AlphaPadDisable is sent only when alpha is enabled. If alphaChannelEnable is false,
            // only AlphaChannelEnable goes out. If it is null, JSONObject.put with a null value
            // leaves that key out entirely.
            if (params.extraInfo?.alphaChannelEnable == true) {
                extraInfo.put("AlphaPadDisable", true)
            }

            payload.put("ExtraInfo", extraInfo)
        }

        // protocolOption 参数
        if (params.protocolOption != null) {
            val protocolOption = JSONObject()
            // Each option is copied only when it is non-null, so a ProtocolOption with all fields
            // null still sends an empty ProtocolOption JSON object.
            params.protocolOption?.trtcUseExternalApp?.let { protocolOption.put("TrtcUseExternalApp", it) }
            params.protocolOption?.trtcAppId?.let { protocolOption.put("TrtcAppId", it) }
            params.protocolOption?.trtcRoomId?.let { protocolOption.put("TrtcRoomId", it) }
            params.protocolOption?.trtcStrRoomId?.let { protocolOption.put("TrtcStrRoomId", it) }
            params.protocolOption?.trtcAutoGenRoomIdType?.let { protocolOption.put("TrtcAutoGenRoomIdType", it) }
            params.protocolOption?.trtcUserSig?.let { protocolOption.put("TrtcUserSig", it) }
            params.protocolOption?.trtcPrivateMapKey?.let { protocolOption.put("TrtcPrivateMapKey", it) }

            payload.put("ProtocolOption", protocolOption)
        }

        val body = JSONObject()
        body.put("Header", header)
        body.put("Payload", payload)

        val result = api.post(url, body.toString())
        handleSessionResponse(result, params.userId, params.protocolOption, callback)
    }

    /**
     * 基于资产创建会话
     */
    fun newSessionByAsset(params: AssetVirtualmanParams, callback: (Any) -> Unit) {
        // 独立 TRTC 模式参数校验
        if (params.protocolOption?.trtcUseExternalApp == true) {
            // Same validation as newSession. The request userId must be non-empty and must differ
            // from clientUserId, because handleSessionResponse later stores the two separately as
            // virtualManUserId and userId.
            if (params.userId.isEmpty()) {
                callback("Error: userId cannot be empty when trtcUseExternalApp is true")
                return
            }
            if (params.userId == params.protocolOption?.clientUserId) {
                callback("Error: userId cannot be the same as clientUserId when trtcUseExternalApp is true")
                return
            }
        }

        // Same request layout and threading as newSession, except that the asset key replaces the
        // project id and AnchorParam is always sent.
        val url = getSignatureUrl("/v2/ivh/sessionmanager/sessionmanagerservice/createsessionbyasset")

        // 构建请求体
        val header = JSONObject()
        val payload = JSONObject()
        payload.put("ReqId", CommonUtils.getUUID())
        payload.put("AssetVirtualmanKey", params.assetVirtualmanKey)
        payload.put("Protocol", params.protocol)
        payload.put("UserId", params.userId)
        payload.put("DriverType", params.driverType)

        // AnchorParam 参数：禁止数字人静默动作
        val anchorParam = JSONObject()
        anchorParam.put("SilenceActionDisabled", true)
        payload.put("AnchorParam", anchorParam)

        // extraInfo 参数
        if (params.extraInfo != null) {
            val extraInfo = JSONObject()
            extraInfo.put("AlphaChannelEnable", params.extraInfo?.alphaChannelEnable)
            if (params.extraInfo?.alphaChannelEnable == true) {
                extraInfo.put("AlphaPadDisable", true)
            }

            payload.put("ExtraInfo", extraInfo)
        }

        // protocolOption 参数
        if (params.protocolOption != null) {
            val protocolOption = JSONObject()
            params.protocolOption?.trtcUseExternalApp?.let { protocolOption.put("TrtcUseExternalApp", it) }
            params.protocolOption?.trtcAppId?.let { protocolOption.put("TrtcAppId", it) }
            params.protocolOption?.trtcRoomId?.let { protocolOption.put("TrtcRoomId", it) }
            params.protocolOption?.trtcStrRoomId?.let { protocolOption.put("TrtcStrRoomId", it) }
            params.protocolOption?.trtcAutoGenRoomIdType?.let { protocolOption.put("TrtcAutoGenRoomIdType", it) }
            params.protocolOption?.trtcUserSig?.let { protocolOption.put("TrtcUserSig", it) }
            params.protocolOption?.trtcPrivateMapKey?.let { protocolOption.put("TrtcPrivateMapKey", it) }

            payload.put("ProtocolOption", protocolOption)
        }

        val body = JSONObject()
        body.put("Header", header)
        body.put("Payload", payload)

        val result = api.post(url, body.toString())
        handleSessionResponse(result, params.userId, params.protocolOption, callback)
    }

    /**
     * 统一处理会话响应
     */
    private fun handleSessionResponse(result: String, paramsUserId: String, protocolOption: ProtocolOption?, callback: (Any) -> Unit) {
        // 检查空响应
        if (result.isEmpty()) {
            // An empty result is read as a failed request and reported as a network problem. No
            // state is changed.
            callback("Network request failed, please check your network connection")
            return
        }

        // 安全解析 JSON
        var rdata: ResponseData? = null
        try {
            // Gson returns null rather than throwing for an empty or whitespace-only body, which
            // the null check below handles. Only malformed JSON throws JsonSyntaxException.
            rdata = gson.fromJson(result, ResponseData::class.java)
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "JSON parsing failed: ${e.message}")
            callback("Response data parsing failed: ${e.message}")
            return
        }

        if (rdata == null) {
            callback("Response data parsing failed")
            return
        }

        val code = rdata.header?.code
        val message = rdata.header?.message
        val reqId = rdata.payload?.reqId

        // A null code, which comes from a missing header, also fails here, so only an explicit 0
        // counts as success. The error text passed to the callback carries code, message and
        // reqId.
        if (code != 0) {
            Log.d(TAG, "code: $code, message: $message, reqId: $reqId")
            callback("code: $code, message: $message, reqId: $reqId")
            return
        }

        // 初始化会话参数
        streamStatus = rdata.payload?.sessionStatus ?: 0
        playStreamAddr = rdata.payload?.playStreamAddr ?: ""
        sessionId = rdata.payload?.sessionId ?: ""

        pref.edit().putString("sessionId", sessionId).apply()

        if (protocolOption?.trtcUseExternalApp == true) {
            // 独立 TRTC 模式：从 ProtocolOption 获取 clientUserSig
            userSig = protocolOption.clientUserSig ?: ""
            privateMapKey = protocolOption.clientPrivateMapKey ?: ""
            sdkAppId = protocolOption.trtcAppId?.toIntOrNull() ?: 0
            // In this mode the client identity comes from the request's ProtocolOption, not the
            // response. userId becomes clientUserId, and the virtual user id is the request
            // userId. A trtcAppId that is not a whole number gives sdkAppId 0.
            userId = protocolOption.clientUserId ?: ""
            // 保存实际使用的 userId 到 virtualManUserId 字段
            virtualManUserId = paramsUserId

            // 保存房间ID
            trtcRoomId = protocolOption.trtcRoomId
            trtcStrRoomId = protocolOption.trtcStrRoomId
            trtcAutoGenRoomIdType = protocolOption.trtcAutoGenRoomIdType ?: 0
        } else {
            // 普通模式：解析 playStreamAddr 获取参数
            if (playStreamAddr.isNotEmpty()) {
                try {
                    // Credentials come from the query of playStreamAddr and the room from its
                    // host. For example, with trtcAutoGenRoomIdType 0 a host of 12345 gives
                    // trtcRoomId 12345, while a non-numeric host gives null. With any other type,
                    // the host string goes to trtcStrRoomId unchanged. An empty playStreamAddr
                    // skips all of this.
                    val parsedUri = Uri.parse(playStreamAddr)
                    userSig = parsedUri.getQueryParameter("userSig") ?: ""
                    privateMapKey = parsedUri.getQueryParameter("privateMapKey") ?: ""
                    sdkAppId = parsedUri.getQueryParameter("appId")?.toIntOrNull() ?: 0
                    virtualManUserId = parsedUri.getQueryParameter("virtualManUserId") ?: ""

                    // 根据 TrtcAutoGenRoomIdType 选择解析房间ID
                    trtcAutoGenRoomIdType = protocolOption?.trtcAutoGenRoomIdType ?: 0
                    if (trtcAutoGenRoomIdType == 0) {
                        // 数字房间ID: host 作为 int
                        trtcRoomId = parsedUri.host?.toIntOrNull()
                    } else {
                        // 字符串房间ID: host 作为 String
                        trtcStrRoomId = parsedUri.host
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Failed to parse playStreamAddr: ${e.message}")
                    callback("Failed to parse stream address: ${e.message}")
                    return
                }
            }
        }

        // 处理会话状态
        if (streamStatus == 1) {
            // Status 1 answers at once. Status 3 hands the sessionId and the same callback to
            // pollStatSession. Any other value, such as the default 0 when the payload has none,
            // is reported as unexpected even though sessionId is already stored.
            callback("success, sessionId: $sessionId")
        } else if (streamStatus == 3) {
            pollStatSession(sessionId, callback)
        } else {
            callback("Unexpected session status: $streamStatus, sessionId: $sessionId")
        }
    }

    /**
     * Runs one status request on the caller's thread. The callback gets a fresh ResponseData() for
     * an empty sid, a non-zero or missing code, an unparsable body or an empty reply, so callers
     * see failure only as an empty object. streamStatus is overwritten whenever parsing succeeds,
     * with null if the reply has no payload.
     */
    fun statSession(sid: String = sessionId, callback: (ResponseData) -> Unit = {}) {
        if (sid.isNotEmpty()) {
            val url = getSignatureUrl("/v2/ivh/sessionmanager/sessionmanagerservice/statsession")
            val result = api.post(url, "{\"Header\":{},\"Payload\":{\"ReqId\":\"${CommonUtils.getUUID()}\",\"SessionId\":\"${sid}\"}}")
            // 安全解析 JSON
            try {
                val rdata = gson.fromJson(result, ResponseData::class.java)
                val code = rdata?.header?.code
                streamStatus = rdata?.payload?.sessionStatus
                if (code != 0 || rdata == null) {
                    callback(ResponseData())
                } else {
                    callback(rdata)
                }
            } catch (e: JsonSyntaxException) {
                Log.e(TAG, "statSession JSON parsing failed: ${e.message}")
                callback(ResponseData())
            }
        } else {
            callback(ResponseData())
        }
    }

    /**
     * Polls on a new thread and returns at once, and each round signs a fresh URL so the timestamp
     * stays current. It sleeps 200 ms after an empty reply and 100 ms while the status is 3, for
     * at most 50 requests. If every reply is empty, the sleeps add up to 50 × 200 = 10 000 ms plus
     * request time before 'max retries exceeded'. Each poll ends with at most one callback.
     */
    fun pollStatSession(sid: String = sessionId, callback: (Any) -> Unit = {}) {
        Log.d(TAG, "pollStatSession: started, sid=$sid, isDestroyed=$isDestroyed")
        Thread {
            val maxRetries = 50
            var retryCount = 0
            var result = ""
            while (retryCount < maxRetries && !isDestroyed) {
                retryCount++
                val url = getSignatureUrl("/v2/ivh/sessionmanager/sessionmanagerservice/statsession")
                result = api.post(url, "{\"Header\":{},\"Payload\":{\"ReqId\":\"${CommonUtils.getUUID()}\",\"SessionId\":\"${sid}\"}}")

                // Checked right after the blocking request, so a poll whose Stream was destroyed
                // during the call ends without reporting.
                if (isDestroyed) {
                    Log.d(TAG, "pollStatSession: Stream destroyed, stopping poll")
                    return@Thread
                }

                // 检查网络错误
                if (result.isEmpty()) {
                    // An empty reply uses up a retry but does not end the poll. Bad JSON or an
                    // error code, by contrast, ends the poll with a failure callback.
                    Log.w(TAG, "pollStatSession: network error, retry $retryCount/$maxRetries")
                    try {
                        Thread.sleep(200)
                    } catch (e: InterruptedException) {
                        return@Thread
                    }
                    continue
                }

                // 安全解析 JSON
                var rdata: ResponseData? = null
                try {
                    rdata = gson.fromJson(result, ResponseData::class.java)
                } catch (e: JsonSyntaxException) {
                    Log.e(TAG, "pollStatSession JSON parsing failed: ${e.message}")
                    callback("pollStatSession fail, JSON parsing error: ${e.message}")
                    return@Thread
                }

                // A null rdata here leaves code null, which the code != 0 test below treats as a
                // failure.
                val code = rdata?.header?.code
                val message = rdata?.header?.message
                val reqId = rdata?.payload?.reqId
                streamStatus = rdata?.payload?.sessionStatus

                if (code != 0) {
                    callback("pollStatSession fail, code: $code, reqId: $reqId, message: $message")
                    return@Thread
                } else {
                    if (streamStatus == 1) {
                        Log.d(TAG, "pollStatSession: status=1, success! sessionId=$sid")
                        callback("success, sessionId: $sid")
                        return@Thread
                    } else if (streamStatus == 3) {
                        Log.d(TAG, "pollStatSession: status=3, retry $retryCount/$maxRetries, isDestroyed=$isDestroyed")
                        try {
                            Thread.sleep(100)
                        } catch (e: InterruptedException) {
                            Log.d(TAG, "pollStatSession: interrupted during sleep")
                            return@Thread
                        }
                        continue
                    } else {
                        callback("pollStatSession fail, code: $code, message: $message, reqId: $reqId, sessionStatus: $streamStatus")
                        return@Thread
                    }
                }
            }
            
            // The loop ends here either after 50 tries or because destroy ran, and only the first
            // case reports.
            if (isDestroyed) {
                Log.d(TAG, "pollStatSession: Stream destroyed during polling")
            } else {
                callback("pollStatSession fail, max retries exceeded")
            }
        }.start()
    }

    /**
     * Returns before any request when sid is empty. On success it clears the session fields, the
     * persisted sessionId and the heartbeat timer, but leaves ws open for closeWebSocket to
     * handle. Any failure only reports through the callback and leaves state unchanged.
     */
    fun closeSession(sid: String = sessionId, callback: (Any) -> Unit = {}) {
        if (sid.isEmpty()) {
            callback("fail, sessionId is empty")
            return
        }

        try {
            val url = getSignatureUrl("/v2/ivh/sessionmanager/sessionmanagerservice/closesession")
            val result = api.post(url, "{\"Header\":{},\"Payload\":{\"ReqId\":\"${CommonUtils.getUUID()}\",\"SessionId\":\"${sid}\"}}")

            val rdata = gson.fromJson(result, ResponseData::class.java)
            val code = rdata?.header?.code

            if (code != 0) {
                callback("fail")
            } else {
                streamStatus = 0
                playStreamAddr = ""
                sessionId = ""
                timer.cancel()

                pref.edit().remove("sessionId").apply()
                callback("success")
            }
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "closeSession JSON parsing failed: ${e.message}")
            callback("fail, JSON parsing error")
        } catch (e: Exception) {
            Log.e(TAG, "closeSession error: ${e.message}")
            callback("fail, ${e.message}")
        }
    }

    /**
     * 获取用户下所有会话列表
     */
    fun listSessionOfUin(callback: (Any) -> Unit) {
        // The callback receives either a ResponseData, whatever its header code, or a String
        // describing the failure, so callers must check the type. An empty reply parses to null
        // and gives the 'response data is null' message.
        try {
            val url = getSignatureUrl("/v2/ivh/sessionmanager/sessionmanagerservice/listsessionofuin")
            // 构建请求体
            val body = "{\"Header\":{},\"Payload\":{\"ReqId\":\"${CommonUtils.getUUID()}\"}}"
            val result = api.post(url, body)

            val rdata = gson.fromJson(result, ResponseData::class.java)
            if (rdata != null) {
                callback(rdata)
            } else {
                callback("fail, response data is null")
            }
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "listSessionOfUin JSON parsing failed: ${e.message}")
            callback("fail, JSON parsing error: ${e.message}")
        }
    }

    /**
     * 获取项目下所有会话列表
     */
    fun listSessionOfProjectid(callback: (Any) -> Unit) {
        // Same result handling as listSessionOfUin. The project id comes from envParams, which is
        // fixed at construction.
        try {
            val url = getSignatureUrl("/v2/ivh/sessionmanager/sessionmanagerservice/listsessionofprojectid")
            // 构建请求体
            val body = "{\"Header\":{},\"Payload\":{\"ReqId\":\"${CommonUtils.getUUID()}\",\"VirtualmanProjectId\":\"${envParams["virtualmanProjectId"]}\"}}"
            val result = api.post(url, body)

            val rdata = gson.fromJson(result, ResponseData::class.java)
            if (rdata != null) {
                callback(rdata)
            } else {
                callback("fail, response data is null")
            }
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "listSessionOfProjectid JSON parsing failed: ${e.message}")
            callback("fail, JSON parsing error: ${e.message}")
        }
    }

    /**
     * 启动会话
     * @return 是否启动成功
     */
    fun startSession(): Boolean {
        // Synchronous. It starts the session named by the current sessionId, so it belongs after a
        // successful create call. The outcome is recorded in sessionStatus: 1 for success, -1 or 0
        // for failure.
        try {
            val url = getSignatureUrl("/v2/ivh/sessionmanager/sessionmanagerservice/startsession")
            val result = api.post(url, "{\"Header\":{},\"Payload\":{\"ReqId\":\"${CommonUtils.getUUID()}\",\"SessionId\":\"${sessionId}\"}}")

            val rdata = gson.fromJson(result, ResponseData::class.java)
            val code = rdata?.header?.code
            val message = rdata?.header?.message

            if (code != 0) {
                // 110014 sets sessionStatus to -1, which makes sendHeartbeat skip without asking
                // to reconnect. Other errors, a missing code and exceptions reset it to 0.
                if (code == 110014) {
                    Log.w(TAG, "startSession failed: stream invalid (110014)")
                    sessionStatus = -1
                    return false
                } else {
                    Log.w(TAG, "startSession failed: code=$code, message=$message")
                    sessionStatus = 0
                    return false
                }
            }

            // 成功
            sessionStatus = 1
            return true
        } catch (e: JsonSyntaxException) {
            Log.e(TAG, "startSession JSON parsing failed: ${e.message}")
            sessionStatus = 0
            return false
        } catch (e: Exception) {
            Log.e(TAG, "startSession failed: ${e.message}")
            sessionStatus = 0
            return false
        }
    }

    // ========== WebSocket 方法 ==========

    fun createWebSocket(listener: WebSocketListener = WsListener()): Boolean {
        // Marked as connecting before the URL is signed, so isWebSocketConnected and
        // reconnectWebSocket treat the attempt as in progress. The current sessionId is signed in
        // as requestid, which makes this the only caller that passes searchStr.
        isWsConnecting = true

        val url = getSignatureUrl("/v2/ws/ivh/interactdriver/interactdriverservice/commandchannel", "requestid=${sessionId}")

        // 使用WsApi建立WebSocket连接
        val wsApi = WsApi(mContext)
        // ws is replaced before connecting, so it refers to the new WsApi even if connect fails.
        // The previous WsApi is not closed here, which is why reconnectWebSocket closes first.
        ws = wsApi
        val res = wsApi.connect(url, listener)

        if (!res) {
            isWsConnecting = false
            return false
        }

        // Keeps only one heartbeat schedule alive. The old timer is cancelled, then replaced,
        // because scheduling on a cancelled Timer throws IllegalStateException.
        try { timer.cancel() } catch (e: Exception) {}

        timer = Timer()
        // The first heartbeat fires 45 000 ms after a successful connect, then every 45 000 ms, on
        // the Timer's own thread. sendHeartbeat therefore runs alongside caller threads.
        timer.schedule(object : TimerTask() {
            override fun run() {
                sendHeartbeat()
            }
        }, 45000, 45000)

        return true
    }

    /**
     * Works when no socket is open: ws?.close is skipped and the timer calls still run. Close code
     * 1000 is the normal-closure code of the WebSocket protocol. After this, heartbeats stop and
     * onNeedReconnect is null, so no reconnect request follows a deliberate close.
     */
    fun closeWebSocket() {
        try {
            ws?.close(1000, "Actively close websocket")
        } catch (e: Exception) {
            Log.e(TAG, "closeWebSocket error: ${e.message}")
        }

        ws = null
        isWsConnecting = false
        isWsConnected = false

        try {
            timer.cancel()
            timer.purge()
        } catch (e: Exception) {
            Log.e(TAG, "timer cancel error: ${e.message}")
        }

        onNeedReconnect = null
    }

    /**
     * 检查WebSocket是否连接（同步方法）
     */
    fun isWebSocketConnected(): Boolean {
        // 如果正在连接中，不判定为断开状态
        if (isWsConnecting) {
            // A connect in progress counts as connected, so a caller does not start a second
            // attempt. Otherwise ws, its socket and the isWsConnected flag must all be present or
            // true.
            return true
        }
        return ws != null && ws?.mWebSocket != null && isWsConnected
    }

    /**
     * 重连WebSocket（同步执行）
     */
    fun reconnectWebSocket(listener: WebSocketListener = WsListener()): Boolean {
        // 如果正在连接或已连接，跳过
        if (isWsConnecting || isWsConnected) {
            Log.d(TAG, "reconnectWebSocket: already connecting or connected, skip")
            // Returns false both when skipped here and when the new connect fails, so false alone
            // does not tell the two apart.
            return false
        }

        // closeWebSocket 会清空回调引用，先保存
        val savedReconnectCallback = onNeedReconnect
        closeWebSocket()
        // 恢复回调引用
        onNeedReconnect = savedReconnectCallback

        // Reuses the same sessionId for the new channel; no new session is created.
        val res = createWebSocket(listener)
        if (res) {
            Log.d(TAG, "WebSocket reconnected")
        }
        return res
    }

    /**
     * Runs on the Timer thread, sending a SEND_HEARTBEAT command with a fresh ReqId each time. A
     * false or null send result, or any exception, asks the owner to reconnect through
     * onNeedReconnect. A missing socket or sessionStatus -1 only logs and returns, so neither
     * triggers a reconnect.
     */
    fun sendHeartbeat() {
        try {
            // 流不可用时停止心跳，不再通知重连
            if (sessionStatus == -1) {
                Log.w(TAG, "sendHeartbeat: stream invalid, stop heartbeat")
                return
            }
            if (ws == null || ws?.mWebSocket == null) {
                Log.w(TAG, "sendHeartbeat: WebSocket not initialized")
                return
            }

            val data = JSONObject()
            data.put("Text", "AndroidSDK")

            val payload = JSONObject()
            payload.put("ReqId", CommonUtils.getUUID())
            payload.put("SessionId", sessionId)
            payload.put("Command", "SEND_HEARTBEAT")
            payload.put("Data", data)

            val head = JSONObject()
            val dataJson = JSONObject()
            dataJson.put("Header", head)
            dataJson.put("Payload", payload)

            val isSuccess = ws?.mWebSocket?.send(dataJson.toString())
            if (isSuccess != true) {
                Log.w(TAG, "sendHeartbeat: send failed, need reconnect")
                onNeedReconnect?.invoke()
            }
        } catch (e: Exception) {
            Log.e(TAG, "sendHeartbeat error: ${e.message}, need reconnect")
            onNeedReconnect?.invoke()
        }
    }

    /**
     * Starting a plain text drive forgets any audio or streamed-text ReqId and resets Seq to 0, so
     * a later stop sends a SEND_TEXT interrupt with a new ReqId. These resets happen before the
     * socket check, so they apply even when the method returns false. The result is the socket's
     * send result, false on a missing socket or exception, and null if ws is cleared between the
     * check and the send.
     */
    fun sendText(text: String, isNewChat: Boolean = false, reqId: String = CommonUtils.getUUID()): Boolean? {
        currentDriveType = "SEND_TEXT"
        streamReq = ""
        streamSeq.set(0)
        if (isNewChat) chatRoundId = CommonUtils.getUUID()

        try {
            if (ws == null || ws?.mWebSocket == null) {
                Log.w(TAG, "sendText: WebSocket not initialized")
                return false
            }

            // 构建请求体
            val data = JSONObject()
            data.put("ChatRoundId", chatRoundId)
            data.put("Text", text)
            data.put("SmartActionEnabled", smartActionEnabled)

            val payload = JSONObject()
            payload.put("ReqId", reqId)
            payload.put("SessionId", sessionId)
            payload.put("Command", "SEND_TEXT")
            payload.put("Data", data)

            val head = JSONObject()
            val dataJson = JSONObject()
            dataJson.put("Header", head)
            dataJson.put("Payload", payload)

            return ws?.mWebSocket?.send(dataJson.toString())
        } catch (e: Exception) {
            Log.e(TAG, "sendText error: ${e.message}")
            return false
        }
    }

    /**
     * Same state changes and result as the String overload, but ReqId comes from params and
     * VideoSeiInfo is added only when non-empty.
     */
    fun sendText(params: SendTextParams): Boolean? {
        currentDriveType = "SEND_TEXT"
        streamReq = ""
        streamSeq.set(0)
        if (params.isNewChat) chatRoundId = CommonUtils.getUUID()

        try {
            if (ws == null || ws?.mWebSocket == null) {
                Log.w(TAG, "sendText: WebSocket not initialized")
                return false
            }

            // 构建请求体
            val header = JSONObject()

            // 构建请求体
            val payload = JSONObject()

            // 构建Data部分
            val data = JSONObject()
            data.put("ChatRoundId", chatRoundId)  // ChatRoundId由stream对象管理
            data.put("Text", params.text)
            data.put("SmartActionEnabled", smartActionEnabled)  // SmartActionEnabled由stream对象管理
            params.videoSeiInfo?.let { if (it.isNotEmpty()) data.put("VideoSeiInfo", it) }

            // 将Data添加到Payload
            payload.put("ReqId", params.reqId)
            payload.put("SessionId", sessionId)
            payload.put("Command", "SEND_TEXT")
            payload.put("Data", data)

            // 构建最终的请求体
            val requestBody = JSONObject()
            requestBody.put("Header", header)
            requestBody.put("Payload", payload)

            return ws?.mWebSocket?.send(requestBody.toString())
        } catch (e: Exception) {
            Log.e(TAG, "sendText error: ${e.message}")
            return false
        }
    }

    fun sendStreamText(params: SendStreamTextParams): Boolean? {
        // Records the caller's reqId and seq before the socket check, so stop can target this
        // stream even if this send fails. chatRoundId is neither sent nor changed. Callers supply
        // Seq for each chunk themselves; this method does not advance it.
        streamReq = params.reqId
        streamSeq.set(params.seq)
        currentDriveType = "SEND_STREAMTEXT"
        
        try {
            if (ws == null || ws?.mWebSocket == null) {
                Log.w(TAG, "sendStreamText: WebSocket not initialized")
                return false
            }

            // 构建请求体
            val header = JSONObject()

            // 构建请求体
            val payload = JSONObject()

            // 构建Data部分
            val data = JSONObject()
            data.put("Text", params.text)
            data.put("Seq", params.seq)
            data.put("IsFinal", params.isFinal)
            data.put("IsSentence", params.isSentence)
            data.put("IsInsertSentence", params.isInsertSentence)
            data.put("SmartActionEnabled", smartActionEnabled)  // SmartActionEnabled由stream对象管理
            params.videoSeiInfo?.let { if (it.isNotEmpty()) data.put("VideoSeiInfo", it) }

            // 将Data添加到Payload
            payload.put("ReqId", params.reqId)
            payload.put("SessionId", sessionId)
            payload.put("Command", "SEND_STREAMTEXT")
            payload.put("Data", data)

            // 构建最终的请求体
            val requestBody = JSONObject()
            requestBody.put("Header", header)
            requestBody.put("Payload", payload)

            return ws?.mWebSocket?.send(requestBody.toString())
        } catch (e: Exception) {
            Log.e(TAG, "sendStreamText error: ${e.message}")
            return false
        }
    }

    /**
     * Sends SEND_TEXT with ChatCommand NotUseChat and the current chatRoundId. Unlike sendText, it
     * leaves streamReq, streamSeq and chatRoundId alone and only sets the drive type, so stop
     * answers with a fresh SEND_TEXT interrupt.
     */
    fun textDrive(text: String): Boolean? {
        currentDriveType = "SEND_TEXT"

        try {
            if (ws == null || ws?.mWebSocket == null) {
                Log.w(TAG, "textDrive: WebSocket not initialized")
                return false
            }

            // 构建请求体
            val data = JSONObject()
            data.put("ChatRoundId", chatRoundId)  // ChatRoundId由stream对象管理
            data.put("ChatCommand", "NotUseChat")
            data.put("Text", text)
            data.put("SmartActionEnabled", smartActionEnabled)  // SmartActionEnabled由stream对象管理

            val payload = JSONObject()
            payload.put("ReqId", CommonUtils.getUUID())
            payload.put("SessionId", sessionId)
            payload.put("Command", "SEND_TEXT")
            payload.put("Data", data)

            val head = JSONObject()

            // 构建最终的请求体
            val requestBody = JSONObject()
            requestBody.put("Header", head)
            requestBody.put("Payload", payload)

            return ws?.mWebSocket?.send(requestBody.toString())
        } catch (e: Exception) {
            Log.e(TAG, "textDrive error: ${e.message}")
            return false
        }
    }

    /**
     * Same as textDrive(String), except that ReqId is taken from params and VideoSeiInfo is added
     * only when non-empty.
     */
    fun textDrive(params: TextDriveParams): Boolean? {
        currentDriveType = "SEND_TEXT"
        
        try {
            if (ws == null || ws?.mWebSocket == null) {
                Log.w(TAG, "textDrive: WebSocket not initialized")
                return false
            }

            // 构建请求体
            val header = JSONObject()

            // 构建请求体
            val payload = JSONObject()

            // 构建Data部分
            val data = JSONObject()
            data.put("ChatRoundId", chatRoundId)  // ChatRoundId由stream对象管理
            data.put("ChatCommand", "NotUseChat")
            data.put("Text", params.text)
            data.put("SmartActionEnabled", smartActionEnabled)  // SmartActionEnabled由stream对象管理
            params.videoSeiInfo?.let { if (it.isNotEmpty()) data.put("VideoSeiInfo", it) }

            // 将Data添加到Payload
            payload.put("ReqId", params.reqId)  // ReqId参数
            payload.put("SessionId", sessionId)
            payload.put("Command", "SEND_TEXT")
            payload.put("Data", data)

            // 构建最终的请求体
            val requestBody = JSONObject()
            requestBody.put("Header", header)
            requestBody.put("Payload", payload)

            return ws?.mWebSocket?.send(requestBody.toString())
        } catch (e: Exception) {
            Log.e(TAG, "textDrive error: ${e.message}")
            return false
        }
    }

    /**
     * Unlike the text methods, this records the drive type and streamReq only after the socket
     * check, so a missing socket leaves the previous drive's values in place. Each chunk carries
     * the caller's Seq and IsFinal. streamSeq is not touched, because stop's audio interrupt sends
     * no Seq.
     */
    fun sendAudio(params: SendAudioParams): Boolean? {
        try {
            if (ws == null || ws?.mWebSocket == null) {
                Log.w(TAG, "sendAudio: WebSocket not initialized")
                return false
            }

            // 构建请求体
            val header = JSONObject()

            // 构建请求体
            val payload = JSONObject()

            // 构建Data部分
            val data = JSONObject()
            data.put("Audio", params.audio)  // Audio数据由参数传入
            data.put("Seq", params.seq)  // 序列号由参数传入
            data.put("IsFinal", params.isFinal)  // IsFinal由参数传入
            params.videoSeiInfo?.let { if (it.isNotEmpty()) data.put("VideoSeiInfo", it) }

            // ReqId由外部传入，不自动生成
            streamReq = params.reqId
            currentDriveType = "SEND_AUDIO"
            Log.d(TAG, "sendAudio: reqId=${params.reqId}, seq=${params.seq}, isFinal=${params.isFinal}, currentDriveType=$currentDriveType")

            // 将Data添加到Payload
            payload.put("ReqId", params.reqId)  // ReqId参数
            payload.put("SessionId", sessionId)
            payload.put("Command", "SEND_AUDIO")
            payload.put("Data", data)

            // 构建最终的请求体
            val requestBody = JSONObject()
            requestBody.put("Header", header)
            requestBody.put("Payload", payload)

            return ws?.mWebSocket?.send(requestBody.toString())
        } catch (e: Exception) {
            Log.e(TAG, "sendAudio error: ${e.message}")
            return false
        }
    }

    /**
     * Builds an interrupt, with Data.Interrupt true, that matches the last drive. For example,
     * after sendStreamText with reqId r and seq 4, it sends SEND_STREAMTEXT with ReqId r, Seq 4
     * and empty Text, leaving streamSeq at 5. After sendAudio it reuses streamReq without a Seq,
     * and after text drives it sends SEND_TEXT with a new ReqId. Only a true send clears
     * currentDriveType, so a second stop returns false without sending, while a failed one can be
     * tried again.
     */
    fun stop(): Boolean? {
        try {
            if (ws == null || ws?.mWebSocket == null) {
                Log.w(TAG, "stop: WebSocket not initialized")
                return false
            }

            // 检查是否有正在进行的驱动
            if (currentDriveType.isEmpty()) {
                Log.w(TAG, "stop: 当前没有正在进行的驱动，忽略打断请求")
                return false
            }

            // 构建发送的消息
            val payload = JSONObject()
            payload.put("SessionId", sessionId)
            
            // 构建Data部分
            val data = JSONObject()
            data.put("Interrupt", true)

            when(currentDriveType) {
                // 音频驱动，使用上次发送的reqId
                "SEND_AUDIO" -> {
                    payload.put("ReqId", streamReq)
                    payload.put("Command", "SEND_AUDIO")
                }
                // 流文本驱动，使用上次发送的reqId并递增Seq
                "SEND_STREAMTEXT" -> {
                    payload.put("ReqId", streamReq)
                    payload.put("Command", "SEND_STREAMTEXT")
                    data.put("Seq", streamSeq.getAndIncrement())
                    data.put("Text", "")
                }
                // 其它驱动，新创建reqid
                else -> {
                    payload.put("ReqId", CommonUtils.getUUID())
                    payload.put("Command", "SEND_TEXT")
                    data.put("Text", "")
                }
            }

            payload.put("Data", data)
            
            // 构建最终的请求体
            val requestBody = JSONObject()
            requestBody.put("Header", JSONObject())
            requestBody.put("Payload", payload)

            Log.d(TAG, "发送打断消息: $requestBody")
            val isSuccess = ws?.mWebSocket?.send(requestBody.toString())

            // 如果发送成功，清空当前驱动类型
            if (isSuccess == true) {
                currentDriveType = ""
            }

            return isSuccess
        } catch (e: Exception) {
            Log.e(TAG, "stop error: ${e.message}")
            return false
        }
    }

    // ========== 销毁方法 ==========

    /**
     * 销毁 Stream 实例，停止所有后台操作
     */
    fun destroy() {
        // Setting the flag first lets a running poll see it as soon as its current request
        // returns, since the poll thread is not interrupted. The session itself is not closed
        // here; that is closeSession's job.
        isDestroyed = true
        // closeWebSocket 会取消 timer 并清理状态
        closeWebSocket()
    }

    // ========== HMAC 工具类 ==========

    object HMAC {
        private const val TAG = "vhsdk-HMAC"

        /**
         * Returns null instead of throwing when either input is null, or when the provider rejects
         * the algorithm or key. An empty key is one example, because SecretKeySpec refuses it.
         * getSignatureUrl turns a null result into an empty URL.
         */
        fun calcHmacSha256(secretKey: ByteArray?, message: ByteArray?): ByteArray? {
            if (secretKey == null || message == null) return null

            return try {
                // Creates a new Mac on every call, because Mac instances are not thread-safe and
                // signing happens both on caller threads and on the poll thread.
                val sha256_HMAC = Mac.getInstance("HmacSHA256")
                val secret_key = SecretKeySpec(secretKey, "HmacSHA256")
                sha256_HMAC.init(secret_key)
                sha256_HMAC.doFinal(message)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to calculate hmac-sha256: ${e.message}")
                null
            }
        }
    }
}
