// Stand-in for Firestore's CollectionReference and DocumentReference in this project (not Google's
// code); see FirebaseFirestore.kt. Writes deep-copy their data into the in-memory store at once.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import kotlin.random.Random

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) :
    Query(firestore, path) {

    val id: String get() = collectionPath.substringAfterLast('/')
    val path: String get() = collectionPath

    /** A reference to a new document with a random 20-character id (nothing is written yet). */
    fun document(): DocumentReference = document(autoId())

    fun document(documentPath: String): DocumentReference =
        DocumentReference(firestore, FirebaseFirestore.checkPath("$collectionPath/$documentPath", odd = false))

    private fun autoId(): String {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return (1..20).map { chars[Random.nextInt(chars.length)] }.joinToString("")
    }
}

class DocumentReference internal constructor(
    internal val firestore: FirebaseFirestore,
    val path: String
) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference =
        CollectionReference(firestore, FirebaseFirestore.checkPath("$path/$collectionPath", odd = true))

    fun get(): Task<DocumentSnapshot> =
        FirebaseFirestore.task { DocumentSnapshot(this, firestore.read(path)) }

    /** Replaces the document with [data]: a Map, or an object mapped by its fields. */
    fun set(data: Any): Task<Void> = FirebaseFirestore.task<Void> {
        firestore.write(path, Mapper.encodeDocument(data))
        null
    }

    /** With [SetOptions.merge], the fields of [data] are merged (deeply, for maps) into the document. */
    fun set(data: Any, options: SetOptions): Task<Void> = FirebaseFirestore.task<Void> {
        val fields = Mapper.encodeDocument(data)
        val stored = firestore.read(path)
        firestore.write(path, if (options.merge && stored != null) merge(stored, fields) else fields)
        null
    }

    /** Sets one field (a dotted path reaches into maps); fails with NOT_FOUND if the document is missing. */
    fun update(field: String, value: Any?): Task<Void> = FirebaseFirestore.task<Void> {
        val stored = firestore.read(path)?.toMutableMap()
            ?: throw FirebaseFirestoreException("NOT_FOUND: No document to update: $path",
                FirebaseFirestoreException.Code.NOT_FOUND)
        val keys = field.split('.')
        var target: MutableMap<String, Any?> = stored
        for (key in keys.dropLast(1)) {
            @Suppress("UNCHECKED_CAST")
            val inner = ((target[key] as? Map<String, Any?>)?.toMutableMap() ?: LinkedHashMap())
            target[key] = inner
            target = inner
        }
        target[keys.last()] = Mapper.encode(value)
        firestore.write(path, stored)
        null
    }

    /** Deletes this document only; its subcollections stay. Deleting a missing document succeeds. */
    fun delete(): Task<Void> = FirebaseFirestore.task<Void> {
        firestore.remove(path)
        null
    }

    override fun equals(other: Any?): Boolean = other is DocumentReference && other.path == path
    override fun hashCode(): Int = path.hashCode()
    override fun toString(): String = "DocumentReference($path)"

    private fun merge(base: Map<String, Any?>, changes: Map<String, Any?>): Map<String, Any?> {
        val result = LinkedHashMap(base)
        for ((key, value) in changes) {
            val old = result[key]
            @Suppress("UNCHECKED_CAST")
            result[key] = if (old is Map<*, *> && value is Map<*, *>)
                merge(old as Map<String, Any?>, value as Map<String, Any?>) else value
        }
        return result
    }
}
