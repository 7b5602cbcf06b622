/*
 * Checks how FluctlightErrorMessages.forUser turns a throwable into user-facing text, returning
 * "fallback" for null, blank or unmatched cases.
 */
package com.torveren.fluctlight

import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import org.junit.Assert.assertEquals
import org.junit.Test

class FluctlightErrorMessagesTest {
    private fun forUser(error: Throwable?) = FluctlightErrorMessages.forUser(error, "fallback")

    @Test
    fun apiErrorsAnywhereInTheChainMapByStatus() {
        assertEquals("fallback", forUser(null))
        // An API exception is found even as the cause of another exception, and its status picks
        // the text.
        assertEquals("This request could not be verified. Please try again.", forUser(IOException("x", FluctlightApiException(401, "no"))))
        assertEquals("Too many attempts. Wait a moment, then try again.", forUser(FluctlightApiException(429, "slow")))
        // For 503 the trimmed server message about configuration is shown as is, while 502 with
        // similar text gets the generic message.
        assertEquals("Service not configured", forUser(FluctlightApiException(503, " Service not configured ")))
        assertEquals("The service is temporarily unavailable. Please try again shortly.", forUser(FluctlightApiException(502, "not configured")))
        assertEquals("Order not found", forUser(FluctlightApiException(404, "Order not found")))
        // A 404 shows the server's own message unless that message is blank.
        assertEquals("fallback", forUser(FluctlightApiException(404, " ")))
    }

    @Test
    fun networkTypesThenOuterMessagePatterns() {
        // The UnknownHostException deep in the chain wins over the ConnectException that wraps it.
        assertEquals(
            "No internet connection. Check your connection and try again.",
            forUser(IOException("a", ConnectException("b").apply { initCause(UnknownHostException()) })),
        )
        assertEquals("The request timed out. Check your connection and try again.", forUser(SocketTimeoutException()))
        assertEquals("Could not connect. Check your connection and try again.", forUser(ConnectException()))
        assertEquals("Access was denied. Check the app permission and try again.", forUser(SecurityException("denied")))
        // "HTTP 429" matches only as a whole code, so "HTTP 4290" comes back as its own message.
        assertEquals("Too many requests. Wait a moment, then try again.", forUser(IllegalStateException("HTTP 429")))
        assertEquals("HTTP 4290", forUser(IllegalStateException("HTTP 4290")))
        assertEquals("The service is temporarily unavailable. Please try again shortly.", forUser(IllegalStateException("failed (HTTP 503).")))
        // Messages longer than 240 characters are cut to 240.
        assertEquals("x".repeat(240), forUser(IllegalStateException("x".repeat(300))))
        assertEquals("fallback", forUser(IllegalStateException()))
    }
}
