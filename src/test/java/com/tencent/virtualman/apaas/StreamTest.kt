/*
 * Checks Stream against a StandInService that is new for each test and listens on a local port.
 * The tests cover signing, the session calls, the command channel and the commands sent over it.
 * setUp builds a Stream for appkey-1 and token-1, and tearDown destroys it and stops the service.
 * Calls that answer by callback go through await, which blocks with a cap. Channel traffic is read
 * from service.commands only after received has polled for it, because sends arrive on the
 * service's thread.
 */
package com.tencent.virtualman.apaas

import com.google.gson.JsonObject
import com.tencent.virtualman.VirtualmanParams
import com.tencent.virtualman.data.AssetVirtualmanParams
import com.tencent.virtualman.data.ProtocolOption
import com.tencent.virtualman.data.ResponseData
import com.tencent.virtualman.data.SendAudioParams
import com.tencent.virtualman.data.SendStreamTextParams
import com.tencent.virtualman.data.SendTextParams
import com.tencent.virtualman.data.TextDriveParams
import com.tencent.virtualman.data.VirtualmanProjectParams
import com.tencent.virtualman.net.WsListener
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInService

@RunWith(RobolectricTestRunner::class)
class StreamTest {
    private val service = StandInService("appkey-1", "token-1")
    private lateinit var origin: String
    private lateinit var stream: Stream

    @Before
    fun setUp() {
        origin = service.start()
        stream = streamWith("token-1")
    }

    @After
    fun tearDown() {
        stream.destroy()
        service.shutdown()
    }

    /**
     * Only the token varies, so signing can be checked with an empty or a wrong token.
     */
    private fun streamWith(token: String) =
        Stream(RuntimeEnvironment.getApplication(), VirtualmanParams(origin, "appkey-1", token, "project-1"))

    private fun project(userId: String = "user-1", option: ProtocolOption? = null) =
        VirtualmanProjectParams(virtualmanProjectId = "project-1", userId = userId, protocolOption = option)

    /** Runs a call and waits for its callback, which may come from another thread. */
    private fun <T> await(seconds: Long = 10, call: ((T) -> Unit) -> Unit): T? {
        val answered = CountDownLatch(1)
        var result: T? = null
        call { result = it; answered.countDown() }
        // result is set before countDown, so it is visible here. A callback that never comes
        // within the cap leaves null, which then fails the caller's assertion.
        answered.await(seconds, TimeUnit.SECONDS)
        return result
    }

    /**
     * Creates a session first, because StandInService upgrades the channel only for a requestid it
     * holds. The success text is matched by prefix because it ends with the new session ID.
     */
    private fun openChannel(listener: WebSocketListener = WsListener()) {
        assertTrue(await<Any> { stream.newSession(project(), it) }.toString().startsWith("success"))
        assertTrue(stream.createWebSocket(listener))
    }

    /**
     * Polls every 25 ms up to 200 times (five seconds), then requires exactly count, so extra
     * commands fail the test too.
     */
    private fun received(count: Int): List<JsonObject> {
        for (i in 0 until 200) if (service.commands.size < count) Thread.sleep(25)
        assertEquals(count, service.commands.size)
        return service.commands
    }

    @Test
    fun signsEveryCallWithTheAccessToken() {
        // An empty token is expected to fail before any request is sent, so requestCount stays 0.
        // A wrong token does reach the service, and its BAD_SIGNATURE reply comes back as code and
        // message.
        assertEquals("Network request failed, please check your network connection",
            await<Any> { streamWith("").newSession(project(), it) })
        assertEquals(0, service.requestCount)
        val refused = await<Any> { streamWith("token-2").newSession(project(), it) }.toString()
        assertTrue(refused, refused.startsWith("code: ${StandInService.BAD_SIGNATURE}, message: signature"))
    }

    @Test
    fun createsStatsListsStartsAndClosesSessions() {
        // The stand-in creates sessions starting (3), so success comes from pollStatSession.
        val created = await<Any> { stream.newSession(project(), it) }
        val sid = stream.sessionId
        assertEquals("success, sessionId: $sid", created)
        // newSession is expected to store the session ID in the preferences file named stream.
        assertEquals(sid, RuntimeEnvironment.getApplication().getSharedPreferences("stream", 0).getString("sessionId", ""))
        // The fields read back must rebuild the PlayStreamAddr the service made, and its appId
        // must parse to sdkAppId.
        assertEquals("trtc://${stream.trtcRoomId}?userSig=${stream.userSig}&privateMapKey=${stream.privateMapKey}" +
            "&appId=1400000001&virtualManUserId=${stream.virtualManUserId}", stream.playStreamAddr)
        assertEquals(1400000001, stream.sdkAppId)
        assertEquals(1, await<ResponseData> { stream.statSession(sid, it) }?.payload?.sessionStatus)

        // A session by asset key replaces sessionId. listSessionOfUin sees both sessions, but
        // listSessionOfProjectid sees only the first, because the service stores an empty
        // VirtualmanProjectId for asset sessions.
        val asset = await<Any> { stream.newSessionByAsset(AssetVirtualmanParams(assetVirtualmanKey = "asset-1", userId = "user-2"), it) }
        assertEquals("success, sessionId: ${stream.sessionId}", asset)
        assertNotEquals(sid, stream.sessionId)
        assertEquals(2, (await<Any> { stream.listSessionOfUin(it) } as ResponseData).payload?.Sessions?.size)
        assertEquals(listOf(sid), (await<Any> { stream.listSessionOfProjectid(it) } as ResponseData)
            .payload?.Sessions?.map { it.SessionId })

        assertTrue(stream.startSession())
        assertEquals(1, stream.sessionStatus)
        // A close is expected to clear sessionId and remove the stored preference.
        assertEquals("success", await<Any> { stream.closeSession(callback = it) })
        assertEquals("", stream.sessionId)
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("stream", 0).contains("sessionId"))
        // The closed session's stream is gone: 110014.
        assertFalse(stream.startSession())
        // STREAM_INVALID is expected to give sessionStatus -1 and an empty body to give 0, so the
        // two failures can be told apart.
        assertEquals(-1, stream.sessionStatus)
        // With the service gone the body is empty: a failure, not a start.
        service.shutdown()
        assertFalse(stream.startSession())
        assertEquals(0, stream.sessionStatus)
    }

    @Test
    fun externalTrtcModeChecksUserIdAndTakesTheCallersCredentials() {
        val option = ProtocolOption(trtcUseExternalApp = true, trtcAppId = "1400000123", trtcRoomId = 777,
            clientUserId = "client-1", clientUserSig = "client-sig")
        // With trtcUseExternalApp set, userId must be non-empty and differ from clientUserId. Both
        // checks fail before any request is sent, so requestCount stays 0.
        assertEquals("Error: userId cannot be empty when trtcUseExternalApp is true",
            await<Any> { stream.newSession(project("", option), it) })
        assertEquals("Error: userId cannot be the same as clientUserId when trtcUseExternalApp is true",
            await<Any> { stream.newSessionByAsset(AssetVirtualmanParams(assetVirtualmanKey = "asset-1", userId = "client-1", protocolOption = option), it) })
        assertEquals(0, service.requestCount)

        assertTrue(await<Any> { stream.newSession(project("user-1", option), it) }.toString().startsWith("success"))
        // On success the caller's signature, app ID, room and clientUserId are expected to replace
        // what the service returned, while virtualManUserId takes the project's userId.
        assertEquals(listOf("client-sig", 1400000123, 777, "client-1", "user-1"),
            listOf(stream.userSig, stream.sdkAppId, stream.trtcRoomId, stream.userId, stream.virtualManUserId))
    }

    @Test
    fun closeAndStatNeedAHeldSessionId() {
        // An empty ID fails without a request. An unknown ID reaches the service, gets NO_SESSION
        // and is reported as plain fail. statSession gives an empty ResponseData in both cases, so
        // only the unknown close counts as a request.
        assertEquals("fail, sessionId is empty", await<Any> { stream.closeSession("", it) })
        assertEquals("fail", await<Any> { stream.closeSession("unknown", it) })
        assertEquals(ResponseData(), await<ResponseData> { stream.statSession("", it) })
        assertEquals(1, service.requestCount)
        assertEquals(ResponseData(), await<ResponseData> { stream.statSession("unknown", it) })
    }

    @Test
    fun opensChecksReconnectsAndClosesTheChannel() {
        // Without a session the stand-in refuses the upgrade.
        assertFalse(stream.createWebSocket())
        assertFalse(stream.isWebSocketConnected())

        openChannel()
        assertTrue(stream.isWebSocketConnected())
        val requests = service.requestCount
        // On an open channel, reconnectWebSocket is expected to return false and send no request.
        assertFalse(stream.reconnectWebSocket())
        assertEquals(requests, service.requestCount)

        stream.closeWebSocket()
        assertFalse(stream.isWebSocketConnected())
        assertTrue(stream.reconnectWebSocket())
        assertTrue(stream.isWebSocketConnected())
    }

    @Test
    fun heartbeatGoesOnTheChannelAndAFailedOneAsksToReconnect() {
        val failed = CountDownLatch(1)
        // This listener counts down on failure, so the test knows the channel is dead before it
        // sends the second heartbeat.
        openChannel(object : WebSocketListener() {
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = failed.countDown()
        })
        var asked = 0
        stream.setOnNeedReconnect { asked++ }
        stream.sendHeartbeat()
        val heartbeat = received(1)[0]
        assertEquals(stream.sessionId, heartbeat["SessionId"].asString)
        assertEquals("SEND_HEARTBEAT", heartbeat["Command"].asString)
        assertEquals(0, asked)

        service.shutdown()
        assertTrue(failed.await(10, TimeUnit.SECONDS))
        // A heartbeat on the failed channel is expected to call the reconnect callback exactly
        // once.
        stream.sendHeartbeat()
        assertEquals(1, asked)
    }

    @Test
    fun chatAndDriveCommandsReachTheChannel() {
        openChannel()
        stream.setSmartActionEnabled(true)
        assertEquals(true, stream.sendText("hello", false, "r1"))
        assertEquals(true, stream.sendText(SendTextParams("again", reqId = "r2", videoSeiInfo = "sei")))
        assertEquals(true, stream.sendText("new round", true, "r3"))
        assertEquals(true, stream.sendText(SendTextParams("newer round", isNewChat = true, reqId = "r4")))
        assertEquals(true, stream.textDrive("say"))
        assertEquals(true, stream.textDrive(TextDriveParams("say more", "r6")))
        assertEquals(true, stream.sendStreamText(SendStreamTextParams("r7", "piece", 5, isSentence = true)))
        assertEquals(true, stream.sendAudio(SendAudioParams("r8", "AAAA", 2, true)))

        val sent = received(8)
        // textDrive("say") passes no ReqId, so the ReqId it sends is expected not to start with r
        // and is filtered out.
        assertEquals(listOf("r1", "r2", "r3", "r4", "r6", "r7", "r8"), sent.map { it["ReqId"].asString }.filter { it.startsWith("r") })
        assertEquals(listOf(stream.sessionId), sent.map { it["SessionId"].asString }.distinct())
        assertEquals(List(6) { "SEND_TEXT" } + listOf("SEND_STREAMTEXT", "SEND_AUDIO"), sent.map { it["Command"].asString })
        val data = sent.map { it.getAsJsonObject("Data") }
        // isNewChat false keeps the chat round, true starts a new one, and textDrive stays in the
        // latest round.
        assertEquals(data[0]["ChatRoundId"], data[1]["ChatRoundId"])
        assertNotEquals(data[1]["ChatRoundId"], data[2]["ChatRoundId"])
        assertNotEquals(data[2]["ChatRoundId"], data[3]["ChatRoundId"])
        assertEquals(data[3]["ChatRoundId"], data[5]["ChatRoundId"])
        assertEquals("sei", data[1]["VideoSeiInfo"].asString)
        // dropLast leaves out the audio command, which is not checked for SmartActionEnabled.
        assertEquals(List(7) { true }, data.dropLast(1).map { it["SmartActionEnabled"].asBoolean })
        assertEquals(listOf("say", "NotUseChat"), listOf(data[4]["Text"].asString, data[4]["ChatCommand"].asString))
        assertEquals("NotUseChat", data[5]["ChatCommand"].asString)
        assertEquals(listOf("piece", "5", "true"), listOf("Text", "Seq", "IsSentence").map { data[6][it].asString })
        assertEquals(listOf("AAAA", "2", "true"), listOf("Audio", "Seq", "IsFinal").map { data[7][it].asString })
    }

    @Test
    fun stopInterruptsTheLastDrive() {
        openChannel()
        // With nothing driven yet, stop is expected to return false. After each drive it
        // interrupts that drive once, and a second stop in a row returns false again.
        assertEquals(false, stream.stop())
        stream.sendStreamText(SendStreamTextParams("s1", "piece", 5))
        assertEquals(true, stream.stop())
        stream.sendAudio(SendAudioParams("a1", "AAAA", 0))
        assertEquals(true, stream.stop())
        stream.sendText("hello", false, "t1")
        assertEquals(true, stream.stop())
        assertEquals(false, stream.stop())

        // The six commands are three drives and three interrupts, told apart by the Interrupt key
        // in Data.
        val interrupts = received(6).filter { it.getAsJsonObject("Data").has("Interrupt") }
        assertEquals(listOf("SEND_STREAMTEXT", "SEND_AUDIO", "SEND_TEXT"), interrupts.map { it["Command"].asString })
        // The interrupts for stream text and audio reuse the drive's ReqId, and the stream text
        // interrupt keeps its Seq of 5. The text interrupt gets a new ReqId.
        assertEquals(listOf("s1", "a1"), interrupts.take(2).map { it["ReqId"].asString })
        assertNotEquals("t1", interrupts[2]["ReqId"].asString)
        assertEquals(5, interrupts[0].getAsJsonObject("Data")["Seq"].asInt)
    }

    @Test
    fun destroyEndsPollingWithoutACallbackAndClosesTheChannel() {
        openChannel()
        stream.destroy()
        assertFalse(stream.isWebSocketConnected())
        assertEquals(false, stream.sendText("after"))
        val requests = service.requestCount
        // After destroy, pollStatSession is expected to neither call back within one second nor
        // make any request.
        assertNull(await<Any>(1) { stream.pollStatSession(stream.sessionId, it) })
        assertEquals(requests, service.requestCount)
    }
}
