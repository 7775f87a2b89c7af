/*
 * Walks one Stream through its whole life against StandInService on a local port, and prints each
 * result instead of asserting it. Session creation answers through a callback, so a latch holds
 * the thread until it arrives. The channel calls run only after that, and their results print as
 * they return. The statSession and closeSession callbacks may print after later lines.
 */
package com.tencent.virtualman.apaas

import com.tencent.virtualman.VirtualmanParams
import com.tencent.virtualman.data.ResponseData
import com.tencent.virtualman.data.SendAudioParams
import com.tencent.virtualman.data.SendStreamTextParams
import com.tencent.virtualman.data.VirtualmanProjectParams
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StandInService

/**
 * The library as a caller uses it, against the stand-in service in stubs/:
 * mvn -B test -Dtest=StreamExample
 */
@RunWith(RobolectricTestRunner::class)
class StreamExample {
    @Test
    fun run() {
        val service = StandInService("example-appkey", "example-token")
        val origin = service.start()
        val stream = Stream(RuntimeEnvironment.getApplication(),
            VirtualmanParams(origin, "example-appkey", "example-token", "example-project"))

        val created = CountDownLatch(1)
        stream.newSession(VirtualmanProjectParams(virtualmanProjectId = "example-project", userId = "example-user")) {
            println("newSession: $it")
            created.countDown()
        }
        // The wait is capped at 15 seconds and its result is ignored, so when creation is slow the
        // calls below still run and print their failures.
        created.await(15, TimeUnit.SECONDS)
        stream.listSessionOfProjectid {
            println("listSessionOfProjectid: ${(it as ResponseData).payload?.Sessions?.map { s -> s.SessionId }}")
        }
        println("startSession: ${stream.startSession()}")
        println("createWebSocket: ${stream.createWebSocket()}")
        println("sendText: ${stream.sendText("Hello, who are you?", true)}")
        println("textDrive: ${stream.textDrive("Welcome to the show.")}")
        println("sendStreamText: ${stream.sendStreamText(SendStreamTextParams("example-stream", "Part one,", 1))}")
        println("sendAudio: ${stream.sendAudio(SendAudioParams("example-audio", "AAAAAAAA", 1, true))}")
        println("stop: ${stream.stop()}")
        // Channel sends arrive asynchronously, so this polls up to 100 times, 50 ms apart (five
        // seconds at most). It stops once the service holds the five commands sent from sendText
        // through stop.
        for (i in 0 until 100) if (service.commands.size < 5) Thread.sleep(50)
        stream.statSession { println("statSession: code ${it.header?.code}, sessionStatus ${it.payload?.sessionStatus}") }
        stream.closeSession { println("closeSession: $it") }
        stream.destroy()
        println("destroy: channel connected ${stream.isWebSocketConnected()}")
        service.shutdown()
    }
}
