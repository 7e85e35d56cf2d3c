// Stand-in for Firestore's DocumentSnapshot and QuerySnapshot in this project (not Google's code);
// see FirebaseFirestore.kt. A snapshot holds its own copy of the document as it was when read.
package com.google.firebase.firestore

import java.util.Date

open class DocumentSnapshot internal constructor(
    val reference: DocumentReference,
    internal val fields: Map<String, Any?>?
) {
    val id: String get() = reference.id

    /** The document's fields (a fresh copy), or null if the document does not exist. */
    val data: Map<String, Any?>? get() = fields?.let(Mapper::copyMap)

    fun exists(): Boolean = fields != null

    /** The value of a field (or dotted path into maps); null if absent. Whole numbers are Longs. */
    fun get(field: String): Any? =
        fields?.let { Query.lookup(it, field) }?.takeIf { it !== Query.Missing }?.let(Mapper::copy)

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    fun getDate(field: String): Date? = typed<Date>(field)

    /** The document mapped to [valueType] (see Mapper.kt), or null if it does not exist. */
    fun <T> toObject(valueType: Class<T>): T? = fields?.let { Mapper.decodeObject(it, valueType) }

    private inline fun <reified T> typed(field: String): T? {
        val value = get(field) ?: return null
        return value as? T ?: throw RuntimeException(
            "Field '$field' is not a ${T::class.java.name} but a ${value.javaClass.name}")
    }

    override fun toString(): String = "DocumentSnapshot(${reference.path}, $fields)"
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) : Iterable<DocumentSnapshot> {
    val isEmpty: Boolean get() = documents.isEmpty()
    val size: Int get() = documents.size

    fun <T> toObjects(clazz: Class<T>): List<T> = documents.map { it.toObject(clazz)!! }

    override fun iterator(): Iterator<DocumentSnapshot> = documents.iterator()
}
