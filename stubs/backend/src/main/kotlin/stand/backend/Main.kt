/*
 * Backend stand-in: a small working replacement for the app's backend, which cannot be had here.
 * It serves both backend families the app speaks (RC: /device/activate, /session, /clock,
 * /employee/latest, /state/device-config, /biometric-template; DD Connect: /v1/device/...), the
 * update manifest and APK that feature.updates reads, Socket.IO for RC and the notification
 * long-poll for DD. It keeps what devices send and answers from it; employees, lookups, device
 * configuration and the accepted activation tokens / enrolment codes come from a data file.
 * It listens on 127.0.0.1 only.
 *
 * Arguments:
 *   -port N           HTTP port (0: any free one)                     default 8080
 *   -tls-port N       also serve HTTPS there, with a certificate made at start for 127.0.0.1,
 *                     localhost, api.dev.example, api.dev.worktime.example and downloads.example
 *   -trust-out FILE   write that certificate as a PKCS12 trust store (password "changeit"),
 *                     for -Djavax.net.ssl.trustStore=FILE in the run that calls it
 *   -hosts-out FILE   write a hosts file pointing those names at 127.0.0.1 (-Djdk.net.hosts.file)
 *   -data FILE        the data file            default sample-data.json (here or in stubs/backend)
 *   -poll-hold-ms N   how long the DD notification long-poll is held  default 25000
 * On start it prints "stand-in backend listening on <url>" for each connector.
 */
package stand.backend

import io.ktor.network.tls.certificates.buildKeyStore
import io.ktor.server.engine.connector
import io.ktor.server.engine.embeddedServer
import io.ktor.server.engine.sslConnector
import io.ktor.server.netty.Netty
import io.ktor.server.netty.NettyApplicationEngine
import io.ktor.server.engine.EmbeddedServer
import kotlinx.coroutines.runBlocking
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.util.zip.ZipEntry
import javax.security.auth.x500.X500Principal
import java.util.zip.ZipOutputStream

private const val HOST = "127.0.0.1"
private const val PASSWORD = "changeit"
val HOST_NAMES = listOf("localhost", "api.dev.example", "api.dev.worktime.example", "downloads.example")

/** A started stand-in: its store, the ports it took, and how to stop it. */
class StandIn(val store: Store, val port: Int, val tlsPort: Int?, private val server: EmbeddedServer<NettyApplicationEngine, *>) {
    fun stop() {
        store.hub.closeAll()
        server.stop(500, 2_000)
    }
}

fun start(args: List<String>): StandIn {
    fun arg(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val port = arg("-port")?.toInt() ?: 8080
    val tlsPort = arg("-tls-port")?.toInt()
    val dataFile = arg("-data")?.let(::File)
        ?: listOf("sample-data.json", "stubs/backend/sample-data.json").map(::File).firstOrNull { it.exists() }
        ?: error("No data file here: give -data FILE (a sample is stubs/backend/sample-data.json)")
    val data = Store.json.decodeFromString<DataFile>(dataFile.readText())
    val served = servedUpdate(data.update, dataFile.absoluteFile.parentFile)
    val store = Store(data)

    val keyStore = tlsPort?.let {
        buildKeyStore {
            certificate("stand-in") {
                password = PASSWORD
                keySizeInBits = 2048
                subject = X500Principal("CN=backend stand-in")
                domains = HOST_NAMES
                ipAddresses = listOf(InetAddress.getByName(HOST))
            }
        }
    }
    keyStore?.let { ks -> arg("-trust-out")?.let { writeTrustStore(ks, File(it)) } }
    arg("-hosts-out")?.let { File(it).writeText(HOST_NAMES.joinToString("") { name -> "$HOST $name\n" }) }

    val server = embeddedServer(Netty, configure = {
        connector { host = HOST; this.port = port }
        keyStore?.let { ks ->
            sslConnector(ks, "stand-in", { PASSWORD.toCharArray() }, { PASSWORD.toCharArray() }) {
                host = HOST; this.port = tlsPort!!
            }
        }
    }) { standIn(store, served, arg("-poll-hold-ms")?.toLong() ?: 25_000) }
    server.start(wait = false)
    val connectors = runBlocking { server.engine.resolvedConnectors() }
    connectors.forEach { println("stand-in backend listening on ${it.type.name.lowercase()}://${it.host}:${it.port}") }
    return StandIn(store, connectors.first { it.type.name == "HTTP" }.port,
        connectors.firstOrNull { it.type.name == "HTTPS" }?.port, server)
}

private fun writeTrustStore(keyStore: KeyStore, file: File) {
    val trust = KeyStore.getInstance("PKCS12").apply { load(null, null) }
    trust.setCertificateEntry("stand-in", keyStore.getCertificate("stand-in"))
    file.outputStream().use { trust.store(it, PASSWORD.toCharArray()) }
}

/** The update file: the data file's APK, or a small archive made now; its MD5 goes in the manifest. */
private fun servedUpdate(update: Update, baseDir: File): ServedUpdate {
    val bytes = update.apkFile?.let { File(baseDir, it).readBytes() } ?: ByteArrayOutputStream().also { out ->
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("stand-in-update.txt"))
            zip.write("Update ${update.versionString} (${update.versionCode}) from the backend stand-in\n".toByteArray())
            zip.closeEntry()
        }
    }.toByteArray()
    val md5 = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
    return ServedUpdate(update, "remote-clocking-${update.versionString}-${update.versionCode}.apk", bytes, md5)
}

fun main(args: Array<String>) {
    val standIn = start(args.toList())
    Runtime.getRuntime().addShutdownHook(Thread { standIn.stop() })
    Thread.currentThread().join()
}
