/*
 * Runs the backend jar as a child process on a port the OS picks, and offers HTTP helpers that
 * build every request as the base URL plus a path. Call start first: url is a lateinit that is set
 * only from the process's startup line. Every helper goes through the one shared java.net.http
 * client. stop ends the process and waits for it to exit.
 */
package com.quavalia.feature.sync

import java.io.File
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

/**
 * The backend stand-in (stubs/backend, built to stubs/backend/target/backend-stand-in.jar) run as
 * its own process on a free port, with its admin calls (/_stand-in/...).
 */
object BackendStandIn {
    private var process: Process? = null
    lateinit var url: String
        private set
    private val http = HttpClient.newHttpClient()

    fun start(pollHoldMs: Long = 2_000) {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val started = ProcessBuilder(java, "-jar", "stubs/backend/target/backend-stand-in.jar", "-port", "0",
            "-data", "stubs/backend/sample-data.json", "-poll-hold-ms", pollHoldMs.toString())
            .redirectErrorStream(true).start()
        process = started
        val reader = started.inputStream.bufferedReader()
        // Blocks until the startup line appears, because port 0 makes that output the only place
        // the real port shows up. If the process exits before printing it, readLine returns null,
        // the sequence ends and first throws.
        val line = generateSequence { reader.readLine() }.first { it.startsWith("stand-in backend listening on") }
        // The base URL is the last space-separated word of that startup line.
        url = line.substringAfterLast(' ')
        // Drains the rest of the merged output on a daemon thread, so the child does not stall on
        // a full pipe and the JVM can still exit.
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
    }

    fun stop() {
        process?.destroy()
        process?.waitFor()
    }

    fun post(path: String, json: String): String =
        http.send(HttpRequest.newBuilder(URI(url + path)).header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(json)).build(), HttpResponse.BodyHandlers.ofString()).body()

    fun get(path: String): String =
        http.send(HttpRequest.newBuilder(URI(url + path)).GET().build(), HttpResponse.BodyHandlers.ofString()).body()

    /** Publishes a realtime change, e.g. {"event":"device_deactivated"}. */
    fun emit(json: String) { post("/_stand-in/emit", json) }

    /** A session token of the pre-provisioned RC device of the sample data. */
    fun rcSessionToken(): String =
        Regex("\"sessionToken\"\\s*:\\s*\"([^\"]+)\"").find(
            post("/v2/session", """{"username":"managed-kiosk-1","password":"managed-secret-1"}""")
        )!!.groupValues[1]

    /** Waits until [count] Socket.IO clients have connected. */
    fun awaitSockets(count: Int) {
        val deadline = System.currentTimeMillis() + 15_000
        // Plain substring match on the state JSON, so the text must read exactly
        // "connectedSockets":N with no space after the colon. It polls every 100 ms for up to 15 s
        // of wall time.
        while (!get("/_stand-in/state").contains("\"connectedSockets\":$count")) {
            check(System.currentTimeMillis() < deadline) { "no Socket.IO connection" }
            Thread.sleep(100)
        }
    }
}
