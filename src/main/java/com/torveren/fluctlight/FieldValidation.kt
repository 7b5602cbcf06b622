package com.torveren.fluctlight

/**
 * The outcome of FluctlightInputValidation: the normalized value, or the message to show.
 */
sealed class FieldValidation<out T> {
    data class Valid<T>(val value: T) : FieldValidation<T>()
    data class Invalid(val message: String) : FieldValidation<Nothing>()
}
