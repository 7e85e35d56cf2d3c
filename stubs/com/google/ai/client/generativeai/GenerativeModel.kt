// Stand-in for the Gemini client (Google AI client SDK for Android) in this project, not Google's
// code: a plain model service with only what the app calls. No networking: generateContent answers
// at once with a short Markdown text built from the prompt (a heading, a paragraph and a bulleted
// list of the prompt's words), so the same prompt always gives the same text.
package com.google.ai.client.generativeai

import com.google.ai.client.generativeai.type.GenerateContentResponse

class GenerativeModel(val modelName: String, val apiKey: String) {

    suspend fun generateContent(prompt: String): GenerateContentResponse {
        val subject = prompt.trim()
        val terms = subject.split(Regex("[^\\p{L}\\p{N}]+")).filter { it.length > 3 }.distinctBy { it.lowercase() }
        val text = buildString {
            append("## ").append(subject).append("\n\n")
            append("Notes on *").append(subject).append("*, written by the **stand-in model** from the ")
            append("words of the request.\n\n")
            terms.forEach { append("- **").append(it).append("**\n") }
        }
        return GenerateContentResponse(text)
    }
}
