/*
 * Turns a failure into one short message for users, where the first match wins: a
 * FluctlightApiException anywhere in the cause chain, then network or security exception types in
 * that chain, then HTTP 429 or 5xx text in the top-level message. Otherwise it returns that
 * message cut to 240 characters, or the fallback when it is blank.
 */
package com.torveren.fluctlight

import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object FluctlightErrorMessages {
    fun forUser(error: Throwable?, fallback: String): String {
        if (error == null) return fallback

        // Holds the error plus at most seven causes; the cap also ends a chain that loops back on
        // itself.
        val causes = generateSequence(error) { it.cause }.take(8).toList()
        val originalMessage = error.message?.trim().orEmpty()
        val api = causes.filterIsInstance<FluctlightApiException>().firstOrNull()
        if (api != null) {
            val providerMessage = api.message?.trim().orEmpty()
            return when (api.statusCode) {
                401 -> "This request could not be verified. Please try again."
                429 -> "Too many attempts. Wait a moment, then try again."
                in 500..599 -> {
                    // Only a 503 whose text mentions not configured is shown as is; a 502 or a
                    // plain 503 gets the generic text.
                    if (api.statusCode == 503 && providerMessage.contains("not configured", ignoreCase = true)) {
                        providerMessage
                    } else {
                        "The service is temporarily unavailable. Please try again shortly."
                    }
                }
                else -> providerMessage.ifBlank { fallback }
            }
        }

        if (causes.any { it is UnknownHostException }) {
            return "No internet connection. Check your connection and try again."
        }
        if (causes.any { it is SocketTimeoutException }) {
            return "The request timed out. Check your connection and try again."
        }
        if (causes.any { it is ConnectException || it is SocketException }) {
            return "Could not connect. Check your connection and try again."
        }
        if (causes.any { it is SecurityException }) {
            return "Access was denied. Check the app permission and try again."
        }

        // Only the top-level message is matched, and the word boundary rejects HTTP 4291 but
        // accepts HTTP 429 followed by a space or colon.
        if (Regex("HTTP 429\\b").containsMatchIn(originalMessage)) {
            return "Too many requests. Wait a moment, then try again."
        }
        if (Regex("HTTP 5\\d\\d\\b").containsMatchIn(originalMessage)) {
            return "The service is temporarily unavailable. Please try again shortly."
        }
        return originalMessage.take(240).ifBlank { fallback }
    }
}
