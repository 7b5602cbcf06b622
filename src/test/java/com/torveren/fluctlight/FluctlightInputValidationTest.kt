/*
 * Checks that the tested FluctlightInputValidation functions trim or collapse input first, then
 * report a fixed message for empty, too long or control-character text.
 */
package com.torveren.fluctlight

import com.torveren.fluctlight.FieldValidation.Invalid
import com.torveren.fluctlight.FieldValidation.Valid
import org.junit.Assert.assertEquals
import org.junit.Test

class FluctlightInputValidationTest {
    @Test
    fun paymentReferenceIsTrimmedAndRejectsEmptyLongAndControlText() {
        // Only the ends are trimmed; the double space inside stays.
        assertEquals(Valid("ref  42"), FluctlightInputValidation.paymentReference("  ref  42 "))
        assertEquals(Invalid("Enter the payment reference."), FluctlightInputValidation.paymentReference("   "))
        // Length is checked before control characters: "a\n" plus 120 characters is 122 long and
        // gets the length message.
        assertEquals(
            Invalid("Payment references can be up to 120 characters."),
            FluctlightInputValidation.paymentReference("a\n" + "b".repeat(120)),
        )
        assertEquals(
            Invalid("Remove line breaks or control characters from the reference."),
            FluctlightInputValidation.paymentReference("a\nb"),
        )
    }

    @Test
    fun textFieldsCollapseWhitespaceBeforeTheirLengthChecks() {
        assertEquals(Valid("a b"), FluctlightInputValidation.recordingNamePattern(" a \n b "))
        // A blank pattern falls back to the default clip_{date}_{time}.
        assertEquals(Valid("clip_{date}_{time}"), FluctlightInputValidation.recordingNamePattern(" \n "))
        assertEquals(
            Invalid("File-name patterns can be up to 48 characters."),
            FluctlightInputValidation.recordingNamePattern("x".repeat(49)),
        )
        // The whitespace run collapses to one space, so 24 + 1 + 23 = 48 characters fits the limit
        // exactly.
        assertEquals(Valid("x".repeat(24) + " " + "x".repeat(23)), FluctlightInputValidation.recordingOverlayLabel("x".repeat(24) + "  \t " + "x".repeat(23)))
        assertEquals(
            Invalid("Overlay labels can be up to 48 characters."),
            FluctlightInputValidation.recordingOverlayLabel("x".repeat(49)),
        )
        // Blank optional text is valid as an empty string; the limit and field name come from the
        // caller.
        assertEquals(Valid(""), FluctlightInputValidation.optionalNotificationText("  ", 32, "Label"))
        assertEquals(Invalid("Label can be up to 3 characters."), FluctlightInputValidation.optionalNotificationText("abcd", 3, "Label"))
    }
}
