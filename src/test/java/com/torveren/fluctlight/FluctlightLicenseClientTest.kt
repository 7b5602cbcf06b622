/*
 * Exercises FluctlightLicenseClient against the stub server. It covers the local five-clip trial,
 * a service that refuses licences and server trials, and account sign-in. It also covers orders
 * that are recorded but never paid, device revocation and media-key storage.
 */
package com.torveren.fluctlight

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class FluctlightLicenseClientTest {
    private val client = FluctlightLicenseClient

    @Before
    fun startService() = StubServer.start()

    /**
     * Runs the call, requires it to throw FluctlightApiException and returns that exception's HTTP
     * status.
     */
    private fun status(call: () -> Unit) = assertThrows(FluctlightApiException::class.java) { call() }.statusCode

    @Test
    fun licenceIsALocalTrialAndTheServiceRefusesEveryLicence() {
        assertEquals(LicenseSnapshot(), client.current(app))
        // refresh is refused with 403 and leaves no signed entitlement in the secret store.
        assertEquals(403, status { client.refresh(app) })
        assertNull(DeviceSecretStore(app).get("signed-entitlement"))
        assertEquals(403, status { client.reserveServerTrial(app) })
        assertEquals(404, status { client.completeServerTrial(app, "unknown", 30) })
        assertEquals(404, status { client.releaseServerTrial(app, "unknown") })
    }

    @Test
    fun localTrialAllowsOneReservationAtATimeAndFiveClips() {
        // A second reservation is refused while the first is outstanding; releasing the first
        // frees the slot.
        val first = client.reserveLocalTrial(app)!!
        assertNull(client.reserveLocalTrial(app))
        client.releaseLocalTrial(app, first)
        // Each completion counts one clip. After five, the snapshot shows none remaining and
        // reserving returns null, the case RecordingService reports as used up.
        repeat(5) { client.completeLocalTrial(app, client.reserveLocalTrial(app)!!) }
        assertEquals(LicenseSnapshot(completedClips = 5, remainingClips = 0), client.current(app))
        assertNull(client.reserveLocalTrial(app))
    }

    @Test
    fun accountSignInAndLegalAcceptance() {
        // Spaces around the address and the code do not stop sign-in.
        client.requestEmailCode(app, " user@example.org ")
        assertEquals("user@example.org", client.verifyEmailCode(app, "user@example.org", " 123456 ").getJSONObject("account").getString("email"))
        assertNotNull(client.verifyGoogleIdToken(app, "token", "1", "2").getJSONObject("account"))
        assertEquals("3", client.recordLegalAcceptance(app, "3", "4").getString("termsVersion"))
        DeviceSecretStore(app).put("signed-entitlement", "{}")
        // Signing out deletes the stored signed entitlement.
        client.signOutAccount(app)
        assertNull(DeviceSecretStore(app).get("signed-entitlement"))
    }

    @Test
    fun ordersAreRecordedButNeverPaid() {
        val orderId = client.createCheckout(app, "lifetime").getString("orderId")
        // The reference passes through validation, so " TX-1 " is stored as "TX-1".
        val reference = FluctlightInputValidation.paymentReference(" TX-1 ") as FieldValidation.Valid
        client.submitManualPayment(app, orderId, "bank", reference.value)
        client.createTelegramStarsInvoice(app, orderId)
        val order = client.orderStatus(app, orderId)
        assertEquals("TX-1", order.getString("paymentReference"))
        assertFalse(order.getBoolean("paid"))
        assertEquals(404, status { client.orderStatus(app, "missing") })

        // Even an approved order stays unpaid, and "pay" is rejected as a decision.
        client.reviewAdminOrder(app, orderId, "approve")
        assertFalse(client.orderStatus(app, orderId).getBoolean("paid"))
        assertThrows(IllegalArgumentException::class.java) { client.reviewAdminOrder(app, orderId, "pay") }
    }

    @Test
    fun revokedDeviceRegistersAgain() {
        assertTrue(client.adminAccess(app).getBoolean("granted"))
        assertTrue(client.adminOverview(app).getInt("devices") >= 1)
        val deviceId = app.getSharedPreferences("fluctlight_license", 0).getString("device_id", null)!!
        val devices = client.devices(app).getJSONArray("devices")
        assertTrue((0 until devices.length()).any { devices.getJSONObject(it).getString("deviceId") == deviceId })

        // After revocation, the next devices call leads to a new device_id being stored.
        client.revokeDevice(app, deviceId)
        client.devices(app)
        assertNotEquals(deviceId, app.getSharedPreferences("fluctlight_license", 0).getString("device_id", null))
    }

    @Test
    fun mediaKeysAreStoredAndRetrieved() {
        // A 32-byte key round-trips; an unknown id gives 404, and a 16-byte key is rejected with
        // IllegalArgumentException.
        val key = ByteArray(32) { it.toByte() }
        client.storeMediaKey(app, "rec-1", key)
        assertArrayEquals(key, client.retrieveMediaKey(app, "rec-1"))
        assertEquals(404, status { client.retrieveMediaKey(app, "rec-2") })
        assertThrows(IllegalArgumentException::class.java) { client.storeMediaKey(app, "rec-3", ByteArray(16)) }
    }
}
