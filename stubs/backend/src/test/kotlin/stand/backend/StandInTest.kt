package stand.backend

import io.socket.client.IO
import io.socket.client.Socket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.TimeUnit

/** The backend stand-in started in-process with the sample data, called over HTTP as the app calls it. */
class StandInTest {
    private val standIn = start(listOf("-port", "0", "-data", "sample-data.json"))
    private val base = "http://127.0.0.1:${standIn.port}/v2"
    private val http = HttpClient.newHttpClient()

    @After
    fun stop() = standIn.stop()

    private fun post(path: String, body: String, token: String? = null): HttpResponse<String> =
        http.send(HttpRequest.newBuilder(URI("$base$path")).POST(HttpRequest.BodyPublishers.ofString(body))
            .header("Content-Type", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build(), HttpResponse.BodyHandlers.ofString())

    private fun get(path: String, token: String) =
        http.send(HttpRequest.newBuilder(URI("$base$path")).header("Authorization", "Bearer $token").build(),
            HttpResponse.BodyHandlers.ofString())

    /** Activates an RC device with the sample token and logs it in; returns its session token. */
    private fun activateAndLogin(): String {
        val info = """{"deviceInfo":{"make":"m","model":"k","platform":"Android","platformVersion":"15","clientVersion":"1"}}"""
        val activated = JSONObject(post("/device/activate/v2-sample-activation-token", info).body())
        val credentials = activated.getJSONObject("credentials")
        return JSONObject(post("/session", credentials.toString()).body()).getString("sessionToken")
    }

    @Test
    fun activationThenClockUploadThenEmployeeFetch() {
        assertEquals(404, post("/device/activate/v2-wrong-token", "{}").statusCode())
        val token = activateAndLogin()

        val clock = """{"_id":null,"employeeId":"emp-001","timeId":"T1001","timestamp":1765000000000,"mode":0,"attendanceState":"in"}"""
        val id = JSONObject(post("/clock/", clock, token).body()).getString("id")
        val missing = JSONObject(post("/clock/sync-v2/emp-001?field=_id", """{"from":0,"to":1766000000000,"filter":""}""", token).body())
            .getJSONArray("missing")
        assertEquals(id, missing.getJSONObject(0).getString("_id"))

        val employees = JSONObject(get("/employee/latest?initialSync=true&includeDeactivated=true", token).body())
            .getJSONArray("employees")
        assertEquals(4, employees.length())
        assertEquals("Ana", employees.getJSONObject(0).getString("firstName"))
        assertEquals(401, get("/employee/latest", "not-a-session").statusCode())
    }

    @Test
    fun socketIoAnnouncesAnotherDevicesClock() {
        val listener = activateAndLogin()
        val events = ArrayBlockingQueue<JSONObject>(4)
        val socket: Socket = IO.socket("http://127.0.0.1:${standIn.port}",
            IO.Options.builder().setPath("/v2/socket.io").setQuery("authorization=$listener").build())
        socket.on("allowed_employee_clocked") { args -> events.add(args[0] as JSONObject) }
        val connected = ArrayBlockingQueue<Boolean>(1)
        socket.on(Socket.EVENT_CONNECT) { connected.add(true) }
        socket.connect()
        try {
            assertTrue(connected.poll(10, TimeUnit.SECONDS) == true)
            val clock = """{"employeeId":"emp-002","timeId":"T1002","timestamp":1765000000000,"mode":0,"attendanceState":"out"}"""
            post("/clock/", clock, activateAndLogin())
            assertEquals("emp-002", events.poll(10, TimeUnit.SECONDS)?.getString("employeeId"))
        } finally {
            socket.close()
        }
    }
}
