// Part of the Firestore stand-in in this project (not Google's code): turns the app's values and
// model objects into stored field values and back, the way Firestore maps them.
// Stored values: null, String, Boolean, Long (all whole numbers), Double (all fractions), Date,
// DocumentReference, List and Map<String, *>. An object is stored as a map of its declared
// non-static, non-synthetic, non-transient fields (superclasses included), by field name; on read
// the class is built with its no-argument constructor and each field present in the map is set,
// converted to the field's type (Long -> Int, Long -> Double, nested objects, List<T> and
// Map<String, T> through the field's generic type). Fields missing from the map keep their
// defaults; map keys without a field are ignored.
package com.google.firebase.firestore

import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.WildcardType
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

internal object Mapper {

    private val fieldCache = ConcurrentHashMap<Class<*>, List<Field>>()

    /** The fields of a document written with set(): a Map as it is, an object by its fields. */
    fun encodeDocument(data: Any): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return encode(data) as? Map<String, Any?>
            ?: throw IllegalArgumentException("Invalid data. Data must be a Map or an object, not ${data.javaClass.name}")
    }

    fun encode(value: Any?): Any? = when (value) {
        null, is String, is Boolean, is DocumentReference -> value
        is Byte, is Short, is Int, is Long -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        is Date -> Date(value.time)
        is Enum<*> -> value.name
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (k, v) ->
            require(k is String) { "Map keys must be Strings, not $k" }
            k to encode(v)
        }
        is Collection<*> -> value.mapTo(ArrayList()) { encode(it) }
        is Array<*>, is Char, is Number -> throw IllegalArgumentException(
            "Values of type ${value.javaClass.name} are not supported")
        else -> fieldsOf(value.javaClass).associateTo(LinkedHashMap()) { it.name to encode(it.get(value)) }
    }

    fun copyMap(map: Map<String, Any?>): Map<String, Any?> =
        map.entries.associateTo(LinkedHashMap()) { (k, v) -> k to copy(v) }

    /** A deep copy of a stored value, so no caller shares state with the store. */
    fun copy(value: Any?): Any? = when (value) {
        is Date -> Date(value.time)
        is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { (k, v) -> k to copy(v) }
        is List<*> -> value.mapTo(ArrayList()) { copy(it) }
        else -> value
    }

    fun <T> decodeObject(fields: Map<String, Any?>, type: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return decode(fields, type, type.simpleName) as T
    }

    private fun decode(value: Any?, type: Type, where: String): Any? = when (type) {
        is WildcardType -> decode(value, type.upperBounds.firstOrNull() ?: Any::class.java, where)
        is ParameterizedType -> {
            val raw = type.rawType as Class<*>
            val args = type.actualTypeArguments
            when {
                value == null -> null
                Collection::class.java.isAssignableFrom(raw) || raw == Iterable::class.java ->
                    asType<List<*>>(value, where).mapTo(ArrayList()) { decode(it, args[0], where) }
                Map::class.java.isAssignableFrom(raw) ->
                    asType<Map<*, *>>(value, where).entries
                        .associateTo(LinkedHashMap()) { (k, v) -> k to decode(v, args[1], "$where.$k") }
                else -> decode(value, raw, where)
            }
        }
        is Class<*> -> decodeClass(value, type, where)
        else -> copy(value)
    }

    private fun decodeClass(value: Any?, type: Class<*>, where: String): Any? {
        if (value == null) return null
        return when (type) {
            Any::class.java -> copy(value)
            String::class.java -> asType<String>(value, where)
            Boolean::class.javaPrimitiveType, Boolean::class.javaObjectType -> asType<Boolean>(value, where)
            Int::class.javaPrimitiveType, Int::class.javaObjectType -> asType<Number>(value, where).toInt()
            Long::class.javaPrimitiveType, Long::class.javaObjectType -> asType<Number>(value, where).toLong()
            Double::class.javaPrimitiveType, Double::class.javaObjectType -> asType<Number>(value, where).toDouble()
            Float::class.javaPrimitiveType, Float::class.javaObjectType -> asType<Number>(value, where).toFloat()
            Short::class.javaPrimitiveType, Short::class.javaObjectType -> asType<Number>(value, where).toShort()
            Date::class.java -> Date(asType<Date>(value, where).time)
            DocumentReference::class.java -> asType<DocumentReference>(value, where)
            else -> when {
                type.isEnum -> type.enumConstants.first { (it as Enum<*>).name == asType<String>(value, where) }
                List::class.java.isAssignableFrom(type) || type == Collection::class.java -> copy(asType<List<*>>(value, where))
                Map::class.java.isAssignableFrom(type) -> copy(asType<Map<*, *>>(value, where))
                else -> newObject(asType<Map<*, *>>(value, where), type, where)
            }
        }
    }

    private fun newObject(fields: Map<*, *>, type: Class<*>, where: String): Any {
        val constructor = try {
            type.getDeclaredConstructor().apply { isAccessible = true }
        } catch (e: NoSuchMethodException) {
            throw RuntimeException("Could not deserialize object. Class ${type.name} has no no-argument constructor", e)
        }
        val instance = constructor.newInstance()
        for (field in fieldsOf(type)) {
            if (!fields.containsKey(field.name)) continue
            val value = decode(fields[field.name], field.genericType, "$where.${field.name}")
            if (value == null && field.type.isPrimitive) continue
            field.set(instance, value)
        }
        return instance
    }

    private inline fun <reified T> asType(value: Any, where: String): T =
        value as? T ?: throw RuntimeException(
            "Could not deserialize object. Failed to convert a value of type ${value.javaClass.name} " +
                "to ${T::class.java.simpleName} (found in field '$where')")

    private fun fieldsOf(type: Class<*>): List<Field> = fieldCache.getOrPut(type) {
        generateSequence(type) { it.superclass }
            .takeWhile { it != Any::class.java }
            .flatMap { it.declaredFields.asSequence() }
            .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
            .distinctBy { it.name }
            .onEach { it.isAccessible = true }
            .toList()
    }
}
