// Stand-in for the Fluctlight service and Google Drive's resumable upload (neither can be had here):
// one HTTPS server on 127.0.0.1:443, reached through stubs/hosts and stubs/stubs.p12.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.ByteArrayOutputStream
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object StubServer {
    private const val BASE = "/api/v1/fluctlight/"
    private const val PASSWORD = "fluctlight"
    private const val UPLOAD_URL = "https://www.googleapis.com/upload/drive/v3/files?uploadType=resumable&upload_id="

    val heartbeats: MutableList<JSONObject> = Collections.synchronizedList(mutableListOf())
    val driveFiles: MutableMap<String, ByteArray> = ConcurrentHashMap()
    val completedRecordings: MutableMap<String, String> = ConcurrentHashMap()
    @Volatile var chunkPuts = 0
    /** When set, registration answers with this status, as a failing service would. */
    @Volatile var registrationStatus: Int? = null

    private class Installation(val installationId: String, val deviceId: String)
    private class Upload(val bytes: ByteArrayOutputStream = ByteArrayOutputStream(), var fileId: String? = null)

    private val installations = ConcurrentHashMap<String, Installation>() // device token -> installation
    private val registrations = AtomicInteger()
    private val orders = ConcurrentHashMap<String, JSONObject>()
    private val mediaKeys = ConcurrentHashMap<String, String>()
    private val sessionUrls = ConcurrentHashMap<String, String>() // recording id -> upload URL
    private val uploads = ConcurrentHashMap<String, Upload>() // upload_id -> upload
    private var server: HttpsServer? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val keys = KeyStore.getInstance("PKCS12")
        FileInputStream("stubs/stubs.p12").use { keys.load(it, PASSWORD.toCharArray()) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keys, PASSWORD.toCharArray())
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        val https = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
        https.httpsConfigurator = HttpsConfigurator(ssl)
        https.executor = Executors.newCachedThreadPool { Thread(it).apply { isDaemon = true } }
        https.createContext("/", ::handle)
        https.start()
        server = https
    }

    fun expireUploads() = uploads.clear()

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path
            val body = ex.requestBody.readBytes()
            val (status, answer) = when {
                path == "/upload/drive/v3/files" -> drive(ex, body)
                path.startsWith(BASE) -> {
                    val json = if (body.isEmpty()) JSONObject() else JSONObject(String(body))
                    api(ex, path.removePrefix(BASE).trim('/').split('/'), json)
                }
                else -> fail(404, "Not found.")
            }
            send(ex, status, answer)
        } catch (e: Exception) {
            send(ex, if (e is JSONException) 400 else 500, json("message" to e.toString()))
        } finally {
            ex.close()
        }
    }

    private fun api(ex: HttpExchange, r: List<String>, body: JSONObject): Pair<Int, JSONObject?> {
        val on = { route: String ->
            val want = route.split(' ', '/')
            want[0] == ex.requestMethod && want.size == r.size + 1 &&
                r.indices.all { want[it + 1] == "*" || want[it + 1] == r[it] }
        }
        if (on("POST installations")) {
            registrationStatus?.let { return it to null }
            val token = uuid()
            val deviceId = uuid()
            installations[token] = Installation(body.optString("installationId"), deviceId)
            registrations.incrementAndGet()
            return ok(json("deviceToken" to token, "deviceId" to deviceId))
        }
        val caller = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { installations[it] }
            ?: return fail(401, "Missing or unknown device token.")
        val id = r.getOrNull(1).orEmpty()
        return when {
            on("GET entitlement") || on("POST trial/reservations") ->
                fail(403, "No licence can be issued by this stand-in.")
            on("POST trial/reservations/*/complete") || on("DELETE trial/reservations/*") ->
                fail(404, "Unknown reservation.")
            on("POST auth/code") -> ok()
            on("POST auth/verify") -> account(body.getString("email"))
            on("POST auth/google") -> account(body.getString("idToken") + "@google.invalid")
            on("POST auth/sign-out") -> ok()
            on("POST legal/acceptance") ->
                ok(json("termsVersion" to body.opt("termsVersion"), "privacyVersion" to body.opt("privacyVersion")))
            on("POST checkout") -> uuid().let {
                orders[it] = json(
                    "orderId" to it, "productCode" to body.opt("productCode"), "status" to "pending", "paid" to false
                )
                order(it)
            }
            on("POST orders/*/payment-submission") -> order(id) {
                put("paymentMethod", body.opt("paymentMethod")).put("paymentReference", body.opt("paymentReference"))
                put("status", "submitted")
            }
            on("POST orders/*/telegram-stars") -> order(id) { put("invoiceUrl", "https://t.me/invoice/$id") }
            on("GET orders/*") -> order(id)
            on("GET devices") -> ok(json("devices" to JSONArray(installations.values.map {
                json("deviceId" to it.deviceId, "installationId" to it.installationId)
            })))
            on("POST devices/*/revoke") ->
                if (installations.values.removeIf { it.deviceId == id }) ok() else fail(404, "Unknown device.")
            on("GET admin/access") -> ok(json("granted" to true))
            on("GET admin/overview") -> ok(
                json("orders" to orders.size, "devices" to installations.size, "installations" to registrations.get())
            )
            on("POST admin/orders/*/approve") || on("POST admin/orders/*/reject") ->
                order(r[2]) { put("review", r[3]) }
            on("POST media-keys") ->
                ok().also { mediaKeys[body.getString("recordingId")] = body.getString("dataKey") }
            on("GET media-keys/*") ->
                mediaKeys[id]?.let { ok(json("recordingId" to id, "dataKey" to it)) } ?: fail(404, "Unknown media key.")
            on("POST installations/heartbeat") -> ok(json("status" to "ok")).also { heartbeats += body.put("deviceId", caller.deviceId) }
            on("POST cloud-recordings/*/session") -> {
                if (id in completedRecordings) return ok(json("status" to "uploaded"))
                val url = sessionUrls.compute(id) { _, open ->
                    if (open != null && !body.optBoolean("restart")) open
                    else UPLOAD_URL + uuid().also { uploads[it] = Upload() }
                }
                ok(json("uploadUrl" to url))
            }
            on("POST cloud-recordings/*/complete") ->
                ok().also { completedRecordings[id] = body.getString("driveFileId") }
            else -> fail(404, "Not found.")
        }
    }

    // Drive's resumable upload: PUT with "Content-Range: bytes a-b/total" (a chunk) or "bytes */total" (a query).
    private fun drive(ex: HttpExchange, body: ByteArray): Pair<Int, JSONObject?> {
        val uploadId = ex.requestURI.query.orEmpty().split('&').firstOrNull { it.startsWith("upload_id=") }
        val upload = uploadId?.let { uploads[it.removePrefix("upload_id=")] }
        if (ex.requestMethod != "PUT" || upload == null) return fail(404, "Upload session not found.")
        val contentRange = ex.requestHeaders.getFirst("Content-Range").orEmpty()
        val (_, start, total) = Regex("""bytes (\*|(\d+)-\d+)/(\d+)""").matchEntire(contentRange)?.destructured
            ?: return fail(400, "Bad Content-Range.")
        synchronized(upload) {
            // Takes chunks of any size; Drive wants each chunk but the last in multiples of 256
            // KiB.
            if (body.isNotEmpty()) {
                if (start.toLongOrNull() == upload.bytes.size().toLong()) upload.bytes.write(body)
                synchronized(this) { chunkPuts++ }
            }
            val held = upload.bytes.size().toLong()
            if (upload.fileId == null && held == total.toLong()) {
                upload.fileId = uuid().also { driveFiles[it] = upload.bytes.toByteArray() }
            }
            // Answers with only the id; Drive returns a file resource that also has kind, name and
            // mimeType.
            upload.fileId?.let { return ok(json("id" to it)) }
            if (held > 0) ex.responseHeaders.set("Range", "bytes=0-${held - 1}")
            return 308 to null
        }
    }

    private fun order(id: String, change: JSONObject.() -> Unit = {}): Pair<Int, JSONObject> {
        val order = orders[id] ?: return fail(404, "Unknown order.")
        return synchronized(order) { order.change(); ok(JSONObject(order.toString())) }
    }

    private fun account(email: String) = ok(json("account" to json("email" to email)))

    private fun uuid() = UUID.randomUUID().toString()

    private fun json(vararg fields: Pair<String, Any?>) = JSONObject().apply { fields.forEach { (k, v) -> put(k, v) } }

    private fun ok(json: JSONObject = JSONObject()) = 200 to json

    private fun fail(status: Int, message: String) = status to json("message" to message)

    private fun send(ex: HttpExchange, status: Int, json: JSONObject?) {
        val bytes = json?.toString()?.toByteArray() ?: return ex.sendResponseHeaders(status, -1)
        ex.responseHeaders.set("Content-Type", "application/json")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }
}
