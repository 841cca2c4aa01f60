/*
 * Starts the backend from a jar in a child process and reads the port it announces, building the
 * jar with Maven first if it is missing. awaitOnMain polls a condition while it drives
 * Robolectric's main looper.
 */
package com.quavalia.feature

import android.os.Looper
import java.io.File
import java.time.Duration
import java.util.concurrent.TimeUnit
import org.robolectric.Shadows.shadowOf

/**
 * The backend stand-in (stubs/backend) in its own process on a free port of 127.0.0.1, built first
 * when its jar is missing. [url] is its HTTP address.
 */
class StandInBackend : AutoCloseable {
    private val process: Process
    val port: Int

    init {
        val jar = File("stubs/backend/target/backend-stand-in.jar")
        if (!jar.exists()) {
            // Runs an offline, batch and quiet Maven package without tests, with its output sent
            // to this process's console.
            val build = ProcessBuilder("mvn", "-B", "-o", "-q", "-f", "stubs/backend/pom.xml", "package", "-DskipTests")
                .inheritIO().start()
            check(build.waitFor() == 0) { "backend stand-in build failed" }
        }
        // Port 0 lets the server choose a free port, and stderr is merged so that the announcement
        // is read from a single stream.
        process = ProcessBuilder("java", "-jar", jar.path, "-port", "0", "-data", "stubs/backend/sample-data.json")
            .redirectErrorStream(true).start()
        val reader = process.inputStream.bufferedReader()
        var found: Int? = null
        while (found == null) {
            // If the output ends before a listening line appears, this fails at once instead of
            // waiting.
            val line = reader.readLine() ?: error("backend stand-in did not start")
            found = Regex("listening on http://[^:]+:(\\d+)").find(line)?.groupValues?.get(1)?.toInt()
        }
        port = found
        // Keeps draining output on a daemon thread, so a full pipe never stalls the child and the
        // thread never holds the JVM open.
        Thread { reader.forEachLine { } }.apply { isDaemon = true }.start()
    }

    fun url(host: String = "127.0.0.1") = "http://$host:$port"

    override fun close() {
        process.destroy()
        process.waitFor(5, TimeUnit.SECONDS)
    }
}

/** Runs the main looper (and its clock) until [condition] holds; work on other threads is waited for. */
fun awaitOnMain(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        // Advances the looper's clock by 50 ms each round; the real 20 ms sleep lets other threads
        // finish their work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(20)
    }
}
