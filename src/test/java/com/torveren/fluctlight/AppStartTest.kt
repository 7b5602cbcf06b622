/*
 * Robolectric tests of what app start leaves behind: a stored identity inventory, an installation
 * heartbeat at the stub server, and the report worker's result for each registration answer.
 */
package com.torveren.fluctlight

import androidx.work.Data
import androidx.work.ListenableWorker.Result
import androidx.work.WorkerParameters
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    companion object {
        /**
         * Started once for the whole class, so the startup calls in every test reach it.
         */
        @BeforeClass @JvmStatic
        fun startService() = StubServer.start()
    }

    private fun deviceId() = app.getSharedPreferences("fluctlight_license", 0).getString("device_id", null)

    /**
     * True once the stub holds a heartbeat carrying the device_id stored in the license
     * preferences.
     */
    private fun heartbeatArrived() = StubServer.heartbeats.any { it.optString("deviceId") == deviceId() }

    @Test
    fun startSyncsTheFirebaseInventoryAndReportsTheInstallation() {
        val inventory = app.getSharedPreferences("fluctlight_firebase_inventory", 0)
        val uid = inventory.getString("uid", null)
        assertNotNull(uid)
        assertNotNull(inventory.getString("fid", null))
        // After the inventory is cleared, refresh must restore the same uid.
        inventory.edit().clear().commit()
        FirebaseInstallationMonitor.refresh(app)
        assertEquals(uid, inventory.getString("uid", null))

        waitFor(::heartbeatArrived)
    }

    @Test
    fun reportRetriesTransientFailuresAndFailsOthers() {
        waitFor(::heartbeatArrived)
        val worker = InstallationReportWorker(app, WorkerParameters(Data.Builder().build()))
        fun reportWhenRegistrationAnswers(status: Int?): Result {
            // Removing the device token forces a fresh registration on each run, so the stubbed
            // status decides the result; the status is then reset to a normal answer.
            DeviceSecretStore(app).remove("device-token")
            StubServer.registrationStatus = status
            return runBlocking { worker.doWork() }.also { StubServer.registrationStatus = null }
        }
        // 503 and 429 are retried, 404 fails, and a normal answer succeeds.
        assertTrue(reportWhenRegistrationAnswers(503) is Result.Retry)
        assertTrue(reportWhenRegistrationAnswers(429) is Result.Retry)
        assertTrue(reportWhenRegistrationAnswers(404) is Result.Failure)
        assertTrue(reportWhenRegistrationAnswers(null) is Result.Success)
    }
}
