/*
 * A plain stand-in for the remote session service. The real one renders the presenter and can't be
 * had here; this one renders nothing. It serves, on localhost, the session manager calls and the
 * command channel that Stream uses, checks their signatures, keeps sessions in memory and records
 * (and prints) each command the channel receives.
 */
package stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.InetAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.HttpUrl
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class StandInService(private val appkey: String, private val accessToken: String, private val appId: Int = 1400000001) {
    companion object {
        const val BAD_SIGNATURE = 100001
        const val BAD_REQUEST = 100002
        const val NO_SESSION = 100003
        const val STREAM_INVALID = 110014
    }

    private val server = MockWebServer()
    private val sessions = ConcurrentHashMap<String, JsonObject>()
    private val rooms = AtomicInteger(10000)

    /** The Payload of each command received on the channel, in order. */
    val commands = CopyOnWriteArrayList<JsonObject>()
    val requestCount get() = server.requestCount

    fun start(port: Int = 0): String {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start(InetAddress.getByName("localhost"), port)
        return server.url("/").toString().removeSuffix("/")
    }

    fun shutdown() = server.shutdown()

    private fun answer(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        if (!signed(url)) return reply(BAD_SIGNATURE, "signature or appkey is invalid")
        if (url.encodedPath.endsWith("/commandchannel")) {
            return if (sessions.containsKey(url.queryParameter("requestid") ?: "")) {
                MockResponse().withWebSocketUpgrade(channel)
            } else {
                reply(NO_SESSION, "requestid names no session").setResponseCode(403)
            }
        }
        val payload = JsonParser.parseString(request.body.readUtf8()).asJsonObject.getAsJsonObject("Payload")
        val sid = payload.get("SessionId")?.asString ?: ""
        val session = sessions[sid]
        return when (url.encodedPath.substringAfterLast('/')) {
            "createsession" -> create(payload, "VirtualmanProjectId")
            "createsessionbyasset" -> create(payload, "AssetVirtualmanKey")
            "statsession" -> session?.let {
                it.addProperty("SessionStatus", 1)
                reply(0, "", it)
            } ?: reply(NO_SESSION, "no session $sid")
            "startsession" -> session?.let {
                it.addProperty("IsSessionStarted", true)
                reply(0, "")
            } ?: reply(STREAM_INVALID, "stream of session $sid is not available")
            "closesession" -> sessions.remove(sid)?.let { reply(0, "") } ?: reply(NO_SESSION, "no session $sid")
            "listsessionofuin" -> list(sessions.values)
            "listsessionofprojectid" -> list(sessions.values.filter {
                it.get("VirtualmanProjectId").asString == payload.get("VirtualmanProjectId")?.asString
            })
            else -> MockResponse().setResponseCode(404)
        }
    }

    /** The query without signature, keys sorted, key=value joined by '&', HMAC-SHA256, Base64. */
    private fun signed(url: HttpUrl): Boolean {
        if (url.queryParameter("appkey") != appkey) return false
        val str = url.queryParameterNames.filter { it != "signature" }.sorted()
            .joinToString("&") { "$it=${url.queryParameter(it)}" }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(accessToken.toByteArray(), "HmacSHA256"))
        return url.queryParameter("signature") == Base64.getEncoder().encodeToString(mac.doFinal(str.toByteArray()))
    }

    private fun create(payload: JsonObject, key: String): MockResponse {
        val owner = payload.get(key)?.asString ?: ""
        if (owner.isEmpty()) return reply(BAD_REQUEST, "$key is required")
        val room = rooms.incrementAndGet()
        val session = JsonObject()
        session.addProperty("SessionId", UUID.randomUUID().toString())
        session.addProperty("UserId", payload.get("UserId")?.asString ?: "")
        session.addProperty("VirtualmanProjectId", if (key == "VirtualmanProjectId") owner else "")
        session.addProperty("AssetVirtualmanKey", if (key == "AssetVirtualmanKey") owner else "")
        session.addProperty("SessionStatus", 3)
        session.addProperty("PlayStreamAddr", "trtc://$room?userSig=${UUID.randomUUID()}" +
            "&privateMapKey=${UUID.randomUUID()}&appId=$appId&virtualManUserId=vm_$room")
        sessions[session.get("SessionId").asString] = session
        return reply(0, "", session)
    }

    private fun list(held: Collection<JsonObject>): MockResponse {
        val payload = JsonObject()
        payload.add("Sessions", JsonArray().apply { held.forEach { add(it) } })
        return reply(0, "", payload)
    }

    private fun reply(code: Int, message: String, payload: JsonObject = JsonObject()): MockResponse {
        val header = JsonObject()
        header.addProperty("Code", code)
        header.addProperty("Message", message)
        val body = JsonObject()
        body.add("Header", header)
        body.add("Payload", payload)
        return MockResponse().setHeader("Content-Type", "application/json").setBody(body.toString())
    }

    private val channel = object : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) {
            println("stand-in: channel open")
        }

        override fun onMessage(webSocket: WebSocket, text: String) {
            val payload = JsonParser.parseString(text).asJsonObject.getAsJsonObject("Payload")
            commands.add(payload)
            println("stand-in received ${payload.get("Command")?.asString} ReqId=${payload.get("ReqId")?.asString} " +
                "Data=${payload.get("Data")}")
        }

        override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
            webSocket.close(code, reason)
        }
    }
}
