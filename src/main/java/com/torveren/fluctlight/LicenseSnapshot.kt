/*
 * Immutable tier, payment and clip-allowance state whose defaults describe an unpaid trial with
 * five clips left and a 60-second recording cap.
 */
package com.torveren.fluctlight

data class LicenseSnapshot(
	val tier: String = "trial",
	val productCode: String? = null,
	val paid: Boolean = false,
	val completedClips: Int = 0,
	val remainingClips: Int = 5,
	val recordingMaxSeconds: Int = 60,
	val entitlementEndsAt: String? = null,
	val hasRemoteEntitlement: Boolean = false
)
