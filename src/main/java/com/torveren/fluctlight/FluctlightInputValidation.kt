/*
 * Each check returns FieldValidation.Valid with the cleaned value or FieldValidation.Invalid with
 * a message ready to show. The payment reference is trimmed and must not be empty, while the other
 * fields collapse whitespace and accept empty input. Length limits are checked against the cleaned
 * value, counted in UTF-16 units.
 */
package com.torveren.fluctlight

/**
 * Validates and normalizes user-entered text.
 */
object FluctlightInputValidation {
    const val MAX_PAYMENT_REFERENCE_LENGTH = 120
    const val MAX_RECORDING_NAME_PATTERN_LENGTH = 48
    const val DEFAULT_RECORDING_NAME_PATTERN = "clip_{date}_{time}"
    const val MAX_RECORDING_OVERLAY_LABEL_LENGTH = 48
    const val MAX_NOTIFICATION_LABEL_LENGTH = 32
    const val MAX_NOTIFICATION_NOTE_LENGTH = 64

    private val whitespace = "\\s+".toRegex()

    fun paymentReference(raw: String): FieldValidation<String> {
        val value = raw.trim()
        return when {
            value.isEmpty() -> FieldValidation.Invalid("Enter the payment reference.")
            value.length > MAX_PAYMENT_REFERENCE_LENGTH ->
                FieldValidation.Invalid("Payment references can be up to $MAX_PAYMENT_REFERENCE_LENGTH characters.")
            // This check runs after the trim, so only control characters inside the text fail
            // here, such as a tab or a line break between words.
            value.any { it.isISOControl() } ->
                FieldValidation.Invalid("Remove line breaks or control characters from the reference.")
            else -> FieldValidation.Valid(value)
        }
    }

    fun recordingNamePattern(raw: String): FieldValidation<String> {
        val value = raw.normalizeWhitespace()
        // A blank result is not an error: it becomes DEFAULT_RECORDING_NAME_PATTERN, whose 18
        // characters fit the limit.
        return when {
            value.length > MAX_RECORDING_NAME_PATTERN_LENGTH ->
                FieldValidation.Invalid("File-name patterns can be up to $MAX_RECORDING_NAME_PATTERN_LENGTH characters.")
            else -> FieldValidation.Valid(value.ifBlank { DEFAULT_RECORDING_NAME_PATTERN })
        }
    }

    fun recordingOverlayLabel(raw: String): FieldValidation<String> {
        val value = raw.normalizeWhitespace()
        return if (value.length > MAX_RECORDING_OVERLAY_LABEL_LENGTH) {
            FieldValidation.Invalid("Overlay labels can be up to $MAX_RECORDING_OVERLAY_LABEL_LENGTH characters.")
        } else {
            FieldValidation.Valid(value)
        }
    }

    /**
     * The caller supplies maxLength and fieldName; for example, 32 and Label give the message
     * Label can be up to 32 characters.
     */
    fun optionalNotificationText(raw: String, maxLength: Int, fieldName: String): FieldValidation<String> {
        val value = raw.normalizeWhitespace()
        return if (value.length > maxLength) {
            FieldValidation.Invalid("$fieldName can be up to $maxLength characters.")
        } else {
            FieldValidation.Valid(value)
        }
    }

    /**
     * Trims, then turns each run of spaces, tabs or line breaks into one space, so a line break
     * inside a label becomes a single space.
     */
    private fun String.normalizeWhitespace(): String = trim().replace(whitespace, " ")
}
