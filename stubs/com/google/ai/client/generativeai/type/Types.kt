// Stand-in for the response and exception types of the Gemini client (Google AI client SDK for
// Android) in this project, not Google's code; see ../GenerativeModel.kt. The stand-in model never
// throws the two exceptions: they exist so the app's catch clauses compile.
package com.google.ai.client.generativeai.type

class GenerateContentResponse(val text: String?)

class InvalidStateException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)

class ResponseStoppedException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
