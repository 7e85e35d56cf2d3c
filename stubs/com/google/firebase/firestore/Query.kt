// Stand-in for Firestore queries in this project (not Google's code); see FirebaseFirestore.kt.
// It follows Firestore's rules: a filter or orderBy on a field a document lacks leaves that
// document out; values compare by type first (null < Boolean < number < Date < String <
// reference < List < Map) and numbers compare across Long and Double; range filters match only
// values of the filter value's type; several orderBy apply in order and ties go by document id;
// with no orderBy, a range filter's field orders the result; startAfter(snapshot) starts after
// that snapshot's values of the orderBy fields (then its id); limit applies last.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import java.util.Date

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Filter> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long? = null,
    private val after: DocumentSnapshot? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    internal enum class Op { EQ, LT, LE, GT, GE }
    internal class Filter(val field: String, val op: Op, val value: Any?)

    fun whereEqualTo(field: String, value: Any?): Query = where(field, Op.EQ, value)
    fun whereLessThan(field: String, value: Any): Query = where(field, Op.LT, value)
    fun whereLessThanOrEqualTo(field: String, value: Any): Query = where(field, Op.LE, value)
    fun whereGreaterThan(field: String, value: Any): Query = where(field, Op.GT, value)
    fun whereGreaterThanOrEqualTo(field: String, value: Any): Query = where(field, Op.GE, value)

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        copy(orders = orders + (field to direction))

    fun limit(limit: Long): Query {
        require(limit > 0) { "Invalid Query. Query limit ($limit) is invalid. Limit must be positive." }
        return copy(limit = limit)
    }

    fun startAfter(snapshot: DocumentSnapshot): Query {
        require(snapshot.exists()) { "Can't use a DocumentSnapshot that doesn't exist for startAfter()." }
        return copy(after = snapshot)
    }

    fun get(): Task<QuerySnapshot> = FirebaseFirestore.task { QuerySnapshot(run()) }

    fun count(): AggregateQuery = AggregateQuery(this)

    /**
     * Unlike Firestore, which fails a query that needs a composite index not yet created, this
     * stub runs any mix of filters and orders over every document in the collection, so a query
     * that works here may still need an index with the real service.
     */
    internal fun run(): List<DocumentSnapshot> {
        val sortFields = orders.ifEmpty {
            filters.filter { it.op != Op.EQ }.map { it.field }.distinct().map { it to Direction.ASCENDING }
        }
        val idDirection = sortFields.lastOrNull()?.second ?: Direction.ASCENDING
        val comparator = Comparator<Pair<List<Any?>, String>> { a, b ->
            for (i in sortFields.indices) {
                val c = compareFieldValues(a.first[i], b.first[i])
                if (c != 0) return@Comparator if (sortFields[i].second == Direction.ASCENDING) c else -c
            }
            val c = a.second.compareTo(b.second)
            if (idDirection == Direction.ASCENDING) c else -c
        }
        val cursor = after?.let { snap ->
            sortFields.map { (field, _) ->
                lookup(snap.fields!!, field).also {
                    require(it !== Missing) { "Invalid query. The snapshot for startAfter() has no field '$field'." }
                }
            } to snap.id
        }
        return firestore.list(collectionPath)
            .filter { (_, fields) -> filters.all { matches(lookup(fields, it.field), it) } }
            .map { (path, fields) -> Triple(path, fields, sortFields.map { lookup(fields, it.first) }) }
            .filter { (_, _, keys) -> keys.none { it === Missing } }
            .sortedWith { a, b -> comparator.compare(a.third to idOf(a.first), b.third to idOf(b.first)) }
            .filter { cursor == null || comparator.compare(it.third to idOf(it.first), cursor) > 0 }
            .let { if (limit != null) it.take(limit.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()) else it }
            .map { (path, fields, _) -> DocumentSnapshot(DocumentReference(firestore, path), fields) }
    }

    private fun where(field: String, op: Op, value: Any?): Query =
        copy(filters = filters + Filter(field, op, Mapper.encode(value)))

    private fun copy(
        filters: List<Filter> = this.filters,
        orders: List<Pair<String, Direction>> = this.orders,
        limit: Long? = this.limit,
        after: DocumentSnapshot? = this.after
    ) = Query(firestore, collectionPath, filters, orders, limit, after)

    private fun idOf(path: String) = path.substringAfterLast('/')

    private fun matches(value: Any?, filter: Filter): Boolean {
        if (value === Missing) return false
        if (typeRank(value) != typeRank(filter.value)) return false
        val c = compareFieldValues(value, filter.value)
        return when (filter.op) {
            Op.EQ -> c == 0
            Op.LT -> c < 0
            Op.LE -> c <= 0
            Op.GT -> c > 0
            Op.GE -> c >= 0
        }
    }

    internal companion object {
        /** Marks a field a document does not have (unlike a field holding null). */
        val Missing = Any()

        /** The value at a field name, or a dotted path into maps; [Missing] if absent. */
        fun lookup(fields: Map<String, Any?>, field: String): Any? {
            var current: Any? = fields
            for (key in field.split('.')) {
                val map = current as? Map<*, *> ?: return Missing
                if (!map.containsKey(key)) return Missing
                current = map[key]
            }
            return current
        }

        private fun typeRank(value: Any?): Int = when (value) {
            null -> 0
            is Boolean -> 1
            is Number -> 2
            is Date -> 3
            is String -> 4
            is DocumentReference -> 5
            is List<*> -> 6
            is Map<*, *> -> 7
            else -> 8
        }

        fun compareFieldValues(a: Any?, b: Any?): Int {
            val rank = typeRank(a).compareTo(typeRank(b))
            if (rank != 0) return rank
            return when (a) {
                null -> 0
                is Boolean -> a.compareTo(b as Boolean)
                is Number -> if (a is Long && b is Long) a.compareTo(b) else a.toDouble().compareTo((b as Number).toDouble())
                is Date -> a.compareTo(b as Date)
                is String -> a.compareTo(b as String)
                is DocumentReference -> a.path.compareTo((b as DocumentReference).path)
                is List<*> -> compareLists(a, b as List<*>)
                is Map<*, *> -> compareLists(
                    a.entries.sortedBy { it.key.toString() }.flatMap { listOf(it.key.toString(), it.value) },
                    (b as Map<*, *>).entries.sortedBy { it.key.toString() }.flatMap { listOf(it.key.toString(), it.value) })
                else -> 0
            }
        }

        private fun compareLists(a: List<*>, b: List<*>): Int {
            for (i in 0 until minOf(a.size, b.size)) {
                val c = compareFieldValues(a[i], b[i])
                if (c != 0) return c
            }
            return a.size.compareTo(b.size)
        }
    }
}

/** count() of a query; get(AggregateSource.SERVER) counts the matching documents. */
class AggregateQuery internal constructor(val query: Query) {
    fun get(source: AggregateSource): Task<AggregateQuerySnapshot> =
        FirebaseFirestore.task { AggregateQuerySnapshot(query.run().size.toLong()) }
}

class AggregateQuerySnapshot internal constructor(val count: Long)

enum class AggregateSource { SERVER }
