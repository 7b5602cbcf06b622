/*
 * An IOException carrying a numeric status code that FluctlightErrorMessages maps to user text.
 */
package com.torveren.fluctlight

import java.io.IOException

class FluctlightApiException(
    val statusCode: Int,
    message: String,
) : IOException(message)
