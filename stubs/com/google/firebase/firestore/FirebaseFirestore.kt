// Stand-in for Cloud Firestore in this project (not Google's code): a small in-memory document
// store holding only the members the app calls. Documents live in one map keyed by their full
// path ("All_Apps/Material_Engineering_Quiz/Topics/topic-x"); a subcollection is just a longer
// path, so it is separate from its parent document. Every call answers through a real
// play-services Task that is already complete, so listeners run on the main thread and
// kotlinx.coroutines.tasks.await() returns at once. SampleData (same package) clears the store
// and loads a JSON file into it. `reachable = false` makes every call fail with UNAVAILABLE, as a
// device offline with nothing cached.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.TreeMap

class FirebaseFirestore private constructor() {

    /** Full document path -> fields (values as [Mapper.encode] stores them). */
    private val documents = TreeMap<String, Map<String, Any?>>()

    /** Stand-in control: while false, every read and write fails as it would offline. */
    var reachable: Boolean = true

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(this, checkPath(collectionPath, odd = true))

    fun document(documentPath: String): DocumentReference =
        DocumentReference(this, checkPath(documentPath, odd = false))

    internal fun read(path: String): Map<String, Any?>? =
        synchronized(documents) { documents[path]?.let(Mapper::copyMap) }

    internal fun write(path: String, fields: Map<String, Any?>) {
        synchronized(documents) { documents[path] = Mapper.copyMap(fields) }
    }

    internal fun remove(path: String) {
        synchronized(documents) { documents.remove(path) }
    }

    /** The documents directly inside [collectionPath], ordered by id, as (path, fields) pairs. */
    internal fun list(collectionPath: String): List<Pair<String, Map<String, Any?>>> =
        synchronized(documents) {
            val prefix = "$collectionPath/"
            documents.tailMap(prefix).entries
                .takeWhile { it.key.startsWith(prefix) }
                .filter { it.key.indexOf('/', prefix.length) < 0 }
                .map { it.key to Mapper.copyMap(it.value) }
        }

    internal fun clear() {
        synchronized(documents) { documents.clear() }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance(): FirebaseFirestore = instance

        /** Collection paths have an odd number of segments, document paths an even number. */
        internal fun checkPath(path: String, odd: Boolean): String {
            val segments = path.trim('/').split('/')
            require(path.isNotBlank() && segments.none { it.isEmpty() }) { "Invalid path: '$path'" }
            require((segments.size % 2 == 1) == odd) {
                "Invalid ${if (odd) "collection" else "document"} reference. '$path' has ${segments.size} segments"
            }
            return segments.joinToString("/")
        }

        /** Runs [block] and hands back a completed Task with its result or its exception. */
        internal fun <T> task(block: () -> T?): Task<T> =
            if (!instance.reachable) {
                Tasks.forException(FirebaseFirestoreException("Failed to get document because the client is offline.", FirebaseFirestoreException.Code.UNAVAILABLE))
            } else try {
                Tasks.forResult<T>(block())
            } catch (e: Exception) {
                Tasks.forException(e)
            }
    }
}

/** The failure of a Firestore call, e.g. NOT_FOUND for update() on a missing document, UNAVAILABLE offline. */
class FirebaseFirestoreException(message: String, val code: Code) :
    com.google.firebase.FirebaseException(message) {
    enum class Code { NOT_FOUND, UNAVAILABLE }
}

/** set(data, SetOptions.merge()) merges the given fields into the stored document. */
class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}
