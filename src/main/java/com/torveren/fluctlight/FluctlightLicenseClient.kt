/*
 * Talks to a licensing web service for the app and keeps the license state it needs on the device.
 * Every network call goes through api, which gets a bearer token from ensureDeviceToken,
 * registering the installation when none is stored, and retries once with a new token after an
 * HTTP 401. refresh downloads a signed entitlement, checks its signature and issue time, and
 * stores it with the device clock reading. current rebuilds a LicenseSnapshot from that stored
 * copy, or from a shared-preferences trial counter when nothing is stored or checking fails. The
 * local trial runs as a reserve step followed by either complete or release, keyed by the
 * reservation id.
 */
package com.torveren.fluctlight

import android.content.Context
import android.os.Build
import android.util.Base64
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.OffsetDateTime
import java.util.UUID
import org.json.JSONObject

object FluctlightLicenseClient {
    private const val PREFS = "fluctlight_license"
    private const val DEVICE_TOKEN = "device-token"
    /**
     * Upper bound, in characters, on any response body that api or ensureDeviceToken parses;
     * longer text is cut off before it is parsed.
     */
    private const val MAX_API_RESPONSE = 128 * 1024

    /**
     * Synchronized so that two threads can't both find no id and store different UUIDs. It shares
     * the object lock with ensureDeviceToken, which calls it while already holding that lock.
     */
    @Synchronized
    fun installationId(context: Context): String {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        prefs.getString("installation-id", null)?.let { return it }
        val generated = UUID.randomUUID().toString()
        // commit writes synchronously, so the id is on disk before any caller can send it.
        prefs.edit().putString("installation-id", generated).commit()
        return generated
    }

    /**
     * Throws on network, signature or date failure, and stores nothing unless every check passes.
     */
    fun refresh(context: Context): LicenseSnapshot {
        val signed = api(context, "GET", "/entitlement").getJSONObject("signedEntitlement")
        val payload = verifySignedEntitlement(signed)
        val now = System.currentTimeMillis()
        // Allows five minutes of clock skew. With now at 1,000,000 ms, an issue time up to
        // 1,300,000 ms is accepted.
        require(OffsetDateTime.parse(payload.getString("issuedAt")).toInstant().toEpochMilli() <= now + 5 * 60_000L) { "Entitlement is dated in the future." }
        DeviceSecretStore(context).put("signed-entitlement", signed.toString())
        // The device time of this refresh, which current later compares against to notice the
        // clock moving backwards.
        DeviceSecretStore(context).put("signed-entitlement-clock", now.toString())
        return snapshot(payload, now, false)
    }

    /**
     * Any failure while verifying or building the snapshot returns the local trial instead of
     * throwing.
     */
    fun current(context: Context): LicenseSnapshot {
        val store = DeviceSecretStore(context)
        val signed = store.get("signed-entitlement") ?: return localTrial(context)
        return runCatching {
            val payload = verifySignedEntitlement(JSONObject(signed))
            val now = System.currentTimeMillis()
            // A missing or non-numeric clock becomes 0, which turns the rollback check off.
            // Example: a stored 1,000,000 and now at 900,000 gives 1,000,000 > 960,000, so the
            // snapshot is marked rolled back.
            val previousClock = store.get("signed-entitlement-clock")?.toLongOrNull() ?: 0L
            // A stored clock well ahead of now means the device clock was turned back.
            snapshot(payload, now, previousClock > 0L && previousClock > now + 60_000L)
        }.getOrElse { localTrial(context) }
    }

    /**
     * Returns "paid" for paid users and a new id when a slot is reserved. It returns null when
     * another reservation is still fresh, five clips are done, or the write fails. complete and
     * release both ignore "paid".
     */
    fun reserveLocalTrial(context: Context): String? {
        val snapshot = current(context)
        if (snapshot.paid) return "paid"
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = prefs.getString("local-reservation", null)
        // A reservation younger than ten minutes (600,000 ms) blocks a new one. An older one is
        // treated as abandoned and cleared on the next line.
        if (existing != null && System.currentTimeMillis() - prefs.getLong("local-reservation-created-at", 0L) < 10 * 60_000L) return null
        if (existing != null) prefs.edit().remove("local-reservation").remove("local-reservation-created-at").commit()
        val completed = maxOf(snapshot.completedClips, prefs.getInt("local-completed", 0))
        if (completed >= 5) return null
        val id = UUID.randomUUID().toString()
        // The id is returned only when commit reports that the write succeeded.
        return if (prefs.edit().putString("local-reservation", id).putLong("local-reservation-created-at", System.currentTimeMillis()).putInt("local-completed", completed).commit()) id else null
    }

    fun completeLocalTrial(context: Context, reservationId: String) {
        if (reservationId == "paid") return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Counts only when the id matches the stored reservation, so a stale, released or already
        // completed id adds nothing. The total is capped at 5.
        if (prefs.getString("local-reservation", null) == reservationId) {
            prefs.edit().putInt("local-completed", (prefs.getInt("local-completed", 0) + 1).coerceAtMost(5)).remove("local-reservation")
                .remove("local-reservation-created-at").commit()
        }
    }

    fun releaseLocalTrial(context: Context, reservationId: String?) {
        // Releasing frees the slot without adding to the completed count.
        if (reservationId == null || reservationId == "paid") return
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (prefs.getString("local-reservation", null) == reservationId) prefs.edit().remove("local-reservation").remove("local-reservation-created-at").commit()
    }

    /**
     * Throws if the response has no reservationId.
     */
    fun reserveServerTrial(context: Context): String = api(context, "POST", "/trial/reservations", JSONObject())
        .getString("reservationId")

    /**
     * The duration is clamped to 1..60 seconds, so 0 is sent as 1 and 90 as 60.
     */
    fun completeServerTrial(context: Context, reservationId: String, durationSeconds: Int) {
        api(
            context,
            "POST",
            "/trial/reservations/$reservationId/complete",
            JSONObject().put("durationSeconds", durationSeconds.coerceIn(1, 60))
        )
    }

    fun releaseServerTrial(context: Context, reservationId: String) {
        api(context, "DELETE", "/trial/reservations/$reservationId")
    }

    fun requestEmailCode(context: Context, email: String) {
        api(context, "POST", "/auth/code", JSONObject().put("email", email.trim()))
    }

    fun verifyEmailCode(context: Context, email: String, code: String): JSONObject = api(
        context,
        "POST",
        "/auth/verify",
        JSONObject().put("email", email.trim()).put("code", code.trim())
    )

    fun verifyGoogleIdToken(
        context: Context,
        idToken: String,
        termsVersion: String,
        privacyVersion: String
    ): JSONObject = api(
        context,
        "POST",
        "/auth/google",
        JSONObject()
            .put("idToken", idToken)
            .put("termsVersion", termsVersion)
            .put("privacyVersion", privacyVersion)
    )

    /**
     * The server call comes first; if it throws, the stored entitlement is kept. The device token
     * is not touched.
     */
    fun signOutAccount(context: Context) {
        api(context, "POST", "/auth/sign-out", JSONObject())
        val secrets = DeviceSecretStore(context)
        secrets.remove("signed-entitlement")
        secrets.remove("signed-entitlement-clock")
    }

    fun recordLegalAcceptance(context: Context, termsVersion: String, privacyVersion: String): JSONObject =
        api(
            context,
            "POST",
            "/legal/acceptance",
            JSONObject().put("termsVersion", termsVersion).put("privacyVersion", privacyVersion)
        )

    fun createCheckout(context: Context, productCode: String): JSONObject = api(
        context,
        "POST",
        "/checkout",
        JSONObject().put("productCode", productCode)
    )

    /**
     * Only the reference is trimmed; the method is sent as given.
     */
    fun submitManualPayment(context: Context, orderId: String, method: String, reference: String): JSONObject = api(
        context,
        "POST",
        "/orders/$orderId/payment-submission",
        JSONObject().put("paymentMethod", method).put("paymentReference", reference.trim())
    )

    fun createTelegramStarsInvoice(context: Context, orderId: String): JSONObject = api(
        context,
        "POST",
        "/orders/$orderId/telegram-stars",
        JSONObject()
    )

    fun orderStatus(context: Context, orderId: String): JSONObject = api(context, "GET", "/orders/$orderId")

    fun devices(context: Context): JSONObject = api(context, "GET", "/devices")

    fun adminAccess(context: Context): JSONObject = api(context, "GET", "/admin/access")

    fun adminOverview(context: Context): JSONObject = api(context, "GET", "/admin/overview")

    fun reportInstallation(context: Context): JSONObject {
        // androidMajor is the first dot-separated part of the release string, so "8.1.0" gives 8.
        // A non-numeric first part falls back to the SDK level.
        val payload = JSONObject()
            .put("appVersion", "0.1.75")
            .put("versionCode", 76)
            .put("androidMajor", Build.VERSION.RELEASE.split('.').firstOrNull()?.toIntOrNull() ?: Build.VERSION.SDK_INT)
        return api(context, "POST", "/installations/heartbeat", payload)
    }

    fun reviewAdminOrder(context: Context, orderId: String, decision: String): JSONObject {
        // Only these two values may become the path segment; anything else throws
        // IllegalArgumentException before any request.
        require(decision == "approve" || decision == "reject")
        return api(context, "POST", "/admin/orders/$orderId/$decision", JSONObject())
    }

    fun revokeDevice(context: Context, deviceId: String) {
        api(context, "POST", "/devices/$deviceId/revoke", JSONObject())
    }

    /**
     * replaceExisting is sent under the name "restart".
     */
    fun createCloudBackupSession(context: Context, recordingId: String, sizeBytes: Long, captureMetadata: JSONObject, replaceExisting: Boolean = false): JSONObject =
        api(context, "POST", "/cloud-recordings/$recordingId/session", JSONObject().put("fileSize", sizeBytes).put("metadata", captureMetadata).put("restart", replaceExisting))

    fun completeCloudBackup(context: Context, recordingId: String, driveFileId: String): JSONObject =
        api(context, "POST", "/cloud-recordings/$recordingId/complete", JSONObject().put("driveFileId", driveFileId))

    fun storeMediaKey(context: Context, recordingId: String, key: ByteArray) {
        // Accepts only 32-byte keys, which are sent as unwrapped Base64.
        require(key.size == 32)
        api(context, "POST", "/media-keys", JSONObject().put("recordingId", recordingId).put("dataKey", Base64.encodeToString(key, Base64.NO_WRAP)))
    }

    fun retrieveMediaKey(context: Context, recordingId: String): ByteArray {
        val response = api(context, "GET", "/media-keys/$recordingId")
        return Base64.decode(response.getString("dataKey"), Base64.NO_WRAP)
    }

    /**
     * The loop makes at most two passes: the second happens only after a first 401.
     */
    private fun api(context: Context, method: String, path: String, body: JSONObject? = null): JSONObject {
        val base = "https://fluctlight.example/api/v1/fluctlight".trimEnd('/')
        var retriedAfterUnauthorized = false
        while (true) {
            val token = ensureDeviceToken(context)
            val connection = URL(base + path).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = method
                connection.connectTimeout = 12_000
                connection.readTimeout = 20_000
                // Redirects are not followed, so a 3xx status ends up in the error branch below.
                connection.instanceFollowRedirects = false
                connection.setRequestProperty("Accept", "application/json")
                connection.setRequestProperty("Authorization", "Bearer $token")
                if (body != null) {
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { it.write(body.toString()) }
                }
                val code = connection.responseCode
                // errorStream can be null, in which case the text is empty and the generic message
                // is used.
                val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText().take(MAX_API_RESPONSE) } }
                    .orEmpty()
                if (code == 401 && !retriedAfterUnauthorized) {
                    // Drop the rejected token so the next attempt registers a fresh one.
                    synchronized(this) {
                        val secrets = DeviceSecretStore(context)
                        // Removes the token only if it is still the one that was rejected, so a
                        // token another thread has already replaced survives.
                        if (secrets.get(DEVICE_TOKEN) == token) secrets.remove(DEVICE_TOKEN)
                    }
                    retriedAfterUnauthorized = true
                    continue
                }
                if (code !in 200..299) {
                    throw FluctlightApiException(
                        statusCode = code,
                        message = runCatching { JSONObject(text).optString("message") }
                            .getOrNull()
                            ?.takeIf { it.isNotBlank() }
                            ?: "Fluctlight service returned HTTP $code."
                    )
                }
                // An empty success body, such as from a 204, becomes an empty object.
                return if (text.isBlank()) JSONObject() else JSONObject(text)
            } finally {
                // Also runs on the continue path, so each attempt's connection is closed before
                // the next one opens.
                connection.disconnect()
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls register the installation only once.
     */
    @Synchronized
    private fun ensureDeviceToken(context: Context): String {
        val secrets = DeviceSecretStore(context)
        secrets.get(DEVICE_TOKEN)?.let { return it }
        val installationId = installationId(context)
        val payload = JSONObject()
            .put("installationId", installationId)
            .put("appVersion", "0.1.75")
            .put("versionCode", 76)
            .put("androidMajor", Build.VERSION.RELEASE.split('.').firstOrNull()?.toIntOrNull() ?: Build.VERSION.SDK_INT)
        val base = "https://fluctlight.example/api/v1/fluctlight".trimEnd('/')
        // Keeps everything before the last "/api/" in the base and appends the fixed API path plus
        // "/installations".
        val connection = URL(base.substringBeforeLast("/api/") + "/api/v1/fluctlight/installations").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 12_000
            connection.readTimeout = 20_000
            connection.doOutput = true
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            BufferedWriter(OutputStreamWriter(connection.outputStream, Charsets.UTF_8)).use { it.write(payload.toString()) }
            val code = connection.responseCode
            val text = (if (code in 200..299) connection.inputStream else connection.errorStream)
                ?.use { BufferedReader(InputStreamReader(it, Charsets.UTF_8)).use { reader -> reader.readText().take(MAX_API_RESPONSE) } }
                .orEmpty()
            if (code !in 200..299) {
                // Registration failures throw IllegalStateException rather than
                // FluctlightApiException, so no status code is attached.
                throw IllegalStateException(
                    runCatching { JSONObject(text).optString("message") }
                        .getOrNull()
                        ?.takeIf { it.isNotBlank() }
                        ?: "Fluctlight installation registration failed (HTTP $code)."
                )
            }
            val registered = JSONObject(text)
            val token = registered.getString("deviceToken")
            // The token goes to the secret store. The device id goes to plain preferences through
            // apply, which writes asynchronously.
            secrets.put(DEVICE_TOKEN, token)
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("device_id", registered.getString("deviceId")).apply()
            return token
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Checks an RSA signature over the Base64-decoded payload bytes and returns those bytes parsed
     * as JSON. A mismatch throws IllegalArgumentException.
     */
    private fun verifySignedEntitlement(signed: JSONObject): JSONObject {
        // This build carries no verification key.
        val publicKey = ""
        require(publicKey.isNotBlank()) { "Entitlement verification key is not configured in this build." }
        val payloadBytes = Base64.decode(signed.getString("payload"), Base64.DEFAULT)
        val signature = Base64.decode(signed.getString("signature"), Base64.DEFAULT)
        // The key text is expected as Base64 of an X.509 SubjectPublicKeyInfo encoding.
        val key = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(Base64.decode(publicKey, Base64.DEFAULT)))
        val verifier = Signature.getInstance("")
        verifier.initVerify(key)
        verifier.update(payloadBytes)
        require(verifier.verify(signature)) { "Fluctlight entitlement signature is invalid." }
        return JSONObject(String(payloadBytes, Charsets.UTF_8))
    }

    private fun snapshot(payload: JSONObject, nowMillis: Long, clockRolledBack: Boolean): LicenseSnapshot {
        val tier = payload.optString("tier", "trial")
        val expiresAt = payload.optString("expiresAt").takeIf { it.isNotBlank() && it != "null" }
        // If expiresAt is absent, the entitlement is not expired. If it is present but can't be
        // parsed, it counts as expired.
        val expired = expiresAt?.let { value -> runCatching { OffsetDateTime.parse(value).toInstant().toEpochMilli() <= nowMillis }.getOrDefault(true) } == true
        // "lifetime" is paid whatever the expiry or clock. "paid" needs no expiry and no rollback;
        // an expired "paid" entitlement drops to trial limits.
        val paid = tier == "lifetime" || (tier == "paid" && !expired && !clockRolledBack)
        val trial = payload.optJSONObject("trial")
        val completed = trial?.optInt("completed", 0) ?: 0
        val reserved = trial?.optInt("reserved", 0) ?: 0
        // An unpaid result always reports tier "trial" and no product code. Counts are clamped to
        // 0..5, and recording is limited to 60 seconds unless paid.
        return LicenseSnapshot(
            tier = if (paid) tier else "trial",
            productCode = payload.optString("productCode").takeIf { paid && it.isNotBlank() && it != "null" },
            paid = paid,
            completedClips = completed.coerceIn(0, 5),
            remainingClips = (trial?.optInt("remaining", 5) ?: 5).coerceIn(0, 5),
            recordingMaxSeconds = if (paid) Int.MAX_VALUE else 60,
            entitlementEndsAt = payload.optString("entitlementEndsAt").ifBlank { null }?.takeIf { it != "null" },
            hasRemoteEntitlement = true
        )
    }

    private fun localTrial(context: Context): LicenseSnapshot {
        // The remaining count follows from the stored counter: 3 completed gives 2 remaining.
        val completed = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt("local-completed", 0).coerceIn(0, 5)
        return LicenseSnapshot(completedClips = completed, remainingClips = (5 - completed).coerceAtLeast(0))
    }
}
