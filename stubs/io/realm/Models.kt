// Part of the in-memory stand-in for Realm Java's native core: reads the stored fields of model
// classes by reflection (what Realm's generated proxies do), and compares their values the way
// the store's queries and sorts need.
package io.realm

import io.realm.annotations.PrimaryKey
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

internal object Models {
    private val fieldsByClass = ConcurrentHashMap<Class<*>, List<Field>>()
    private val linkFieldsByClass = ConcurrentHashMap<Class<*>, List<Field>>()
    private val classesBySimpleName = ConcurrentHashMap<String, Class<*>>()

    fun register(type: Class<*>) {
        classesBySimpleName.putIfAbsent(type.simpleName, type)
    }

    /**
     * The model class with this simple name: one already seen, or else one of that name in the
     * package of a class already seen.
     */
    fun find(simpleName: String): Class<*>? {
        classesBySimpleName[simpleName]?.let { return it }
        for (pkg in classesBySimpleName.values.map { it.`package`?.name }.distinct()) {
            val type = try {
                Class.forName(if (pkg.isNullOrEmpty()) simpleName else "$pkg.$simpleName")
            } catch (e: ClassNotFoundException) {
                continue
            }
            if (RealmModel::class.java.isAssignableFrom(type)) {
                register(type)
                return type
            }
        }
        return null
    }

    /**
     * Stored fields: every field of the class and its superclasses below RealmObject, except static,
     * transient and compiler-made ones, as Realm does.
     */
    fun fields(type: Class<*>): List<Field> = fieldsByClass.getOrPut(type) {
        val fields = ArrayList<Field>()
        var c: Class<*>? = type
        while (c != null && c != RealmObject::class.java && c != Any::class.java) {
            for (f in c.declaredFields) {
                if (Modifier.isStatic(f.modifiers) || Modifier.isTransient(f.modifiers)) continue
                if (f.isSynthetic || '$' in f.name) continue
                f.isAccessible = true
                fields.add(f)
            }
            c = c.superclass
        }
        fields
    }

    /** Fields that can hold a link or a list. */
    fun linkFields(type: Class<*>): List<Field> = linkFieldsByClass.getOrPut(type) {
        fields(type).filter { RealmModel::class.java.isAssignableFrom(it.type) || List::class.java.isAssignableFrom(it.type) }
    }

    fun primaryKey(type: Class<*>): Field? = fields(type).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

    /** The fields along a query path such as "sensor.serialNumber"; each step but the last is a link. */
    fun path(type: Class<*>, fieldName: String): List<Field> {
        val steps = ArrayList<Field>()
        var current: Class<*> = type
        for ((i, name) in fieldName.split('.').withIndex()) {
            val field = fields(current).firstOrNull { it.name == name }
                ?: throw IllegalArgumentException("Invalid query: field '$name' not found in class '${current.simpleName}'.")
            steps.add(field)
            if (i < fieldName.count { it == '.' }) {
                require(RealmModel::class.java.isAssignableFrom(field.type)) {
                    "Invalid query: field '$name' in class '${current.simpleName}' is not a link."
                }
                current = field.type
            }
        }
        return steps
    }

    fun read(obj: Any, path: List<Field>): Any? {
        var value: Any? = obj
        for (f in path) value = f.get(value ?: return null)
        return value
    }

    fun <T> newInstance(type: Class<T>): T {
        val constructor = try {
            type.getDeclaredConstructor()
        } catch (e: NoSuchMethodException) {
            throw IllegalArgumentException("${type.name} needs a constructor without parameters", e)
        }
        constructor.isAccessible = true
        return constructor.newInstance()
    }

    /** A primary key value given as any number, turned into the key field's own number type. */
    fun coerce(value: Any?, type: Class<*>): Any? = if (value !is Number) value else when (type) {
        java.lang.Long.TYPE, java.lang.Long::class.java -> value.toLong()
        Integer.TYPE, Integer::class.java -> value.toInt()
        java.lang.Short.TYPE, java.lang.Short::class.java -> value.toShort()
        java.lang.Byte.TYPE, java.lang.Byte::class.java -> value.toByte()
        else -> value
    }

    /** Whole numbers as Long, so the key 1 of an Int field and 1L of a Long field match. */
    fun key(value: Any?): Any? = when (value) {
        is Byte, is Short, is Int, is Long -> (value as Number).toLong()
        is Float, is Double -> (value as Number).toDouble()
        is Enum<*> -> value.name
        else -> value
    }

    /** Orders two non-null values of a field: numbers by value, dates by time, strings, booleans. */
    fun compare(a: Any, b: Any, fieldName: String): Int {
        val x = key(a)
        val y = key(b)
        return when {
            x is Long && y is Long -> x.compareTo(y)
            x is Number && y is Number -> x.toDouble().compareTo(y.toDouble())
            x is Date && y is Date -> x.compareTo(y)
            x is String && y is String -> x.compareTo(y)
            x is Boolean && y is Boolean -> x.compareTo(y)
            else -> throw IllegalArgumentException(
                "Field '$fieldName': type mismatch, ${a.javaClass.simpleName} compared with ${b.javaClass.simpleName}."
            )
        }
    }

    fun equal(a: Any?, b: Any?, fieldName: String): Boolean = when {
        a == null || b == null -> a == null && b == null
        a is ByteArray && b is ByteArray -> a.contentEquals(b)
        else -> compare(a, b, fieldName) == 0
    }

    /** Null sorts before any value, as in Realm. */
    fun compareNullable(a: Any?, b: Any?, fieldName: String): Int = when {
        a == null -> if (b == null) 0 else -1
        b == null -> 1
        else -> compare(a, b, fieldName)
    }
}
