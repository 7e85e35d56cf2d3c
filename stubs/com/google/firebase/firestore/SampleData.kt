// Part of the Firestore stand-in in this project (not Google's code): the loader of sample data.
//
// The app's start command and the tests call, before starting the app:
//     SampleData.load()                     // clears the store, loads "sample-data.json"
//     SampleData.load("other-data.json")    // or another JSON file on the class path
//     SampleData.clear()                    // or just an empty store
// (stubs/sample-data.json is packed as a class-path resource by the build.)
//
// JSON shape: one object whose "documents" member maps each document's full path to its fields:
//     { "documents": {
//         "All_Apps/Material_Engineering_Quiz/Topics/topic-crystal-structures":
//             { "id": "topic-crystal-structures", "active": true, "createdAt": "2024-01-01T08:01:00Z" },
//         ... } }
// Field values: JSON strings, booleans and null as they are; whole numbers become Long, other
// numbers Double; arrays become Lists and objects Maps. A string in the ISO-8601 UTC form
// "yyyy-MM-ddTHH:mm:ssZ" (optionally with ".SSS" before the Z) becomes a java.util.Date.
package com.google.firebase.firestore

import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

object SampleData {
    const val DEFAULT_RESOURCE = "sample-data.json"

    private val isoDate = Regex("""\d{4}-\d{2}-\d{2}T\d{2}:\d{2}:\d{2}(\.\d{3})?Z""")

    /** Empties the store. */
    @JvmStatic
    fun clear() = FirebaseFirestore.getInstance().clear()

    /** Empties the store, then loads the JSON resource [resource] from the class path. */
    @JvmStatic
    @JvmOverloads
    fun load(resource: String = DEFAULT_RESOURCE) {
        val stream = SampleData::class.java.classLoader?.getResourceAsStream(resource)
            ?: throw IllegalArgumentException("No class-path resource '$resource'")
        loadJson(stream.bufferedReader().use { it.readText() })
    }

    /** Empties the store, then loads the documents of [json] (shape above). */
    @JvmStatic
    fun loadJson(json: String) {
        val store = FirebaseFirestore.getInstance()
        val documents = JSONObject(json).getJSONObject("documents")
        store.clear()
        for (path in documents.keys()) {
            @Suppress("UNCHECKED_CAST")
            val fields = fromJson(documents.getJSONObject(path)) as Map<String, Any?>
            store.write(FirebaseFirestore.checkPath(path, odd = false), fields)
        }
    }

    private fun fromJson(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> value.keys().asSequence().associateWithTo(LinkedHashMap()) { fromJson(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { fromJson(value.get(it)) }
        is String -> if (isoDate.matches(value)) parseDate(value) else value
        is Int, is Long -> (value as Number).toLong()
        is Number -> value.toDouble()
        else -> value
    }

    private fun parseDate(text: String): Date {
        val pattern = if ('.' in text) "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" else "yyyy-MM-dd'T'HH:mm:ss'Z'"
        return SimpleDateFormat(pattern, Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(text)!!
    }
}
