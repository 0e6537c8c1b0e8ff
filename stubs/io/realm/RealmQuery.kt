// Stand-in for Realm Java's io.realm.RealmQuery: conditions on the stored objects of one model
// class, run by the in-memory store. Field names are the model's field names; a dotted name such as
// "sensor.serialNumber" follows a link. Sorts, distinct and limit apply in the order they are
// called, after the conditions.
package io.realm

import java.lang.reflect.Field

class RealmQuery<E : RealmModel> internal constructor(private val realm: Realm, private val clazz: Class<E>) {
    private val conditions = ArrayList<(RealmModel) -> Boolean>()
    private val steps = ArrayList<(List<E>) -> List<E>>()

    private fun condition(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> {
        val path = Models.path(clazz, fieldName)
        conditions.add { test(Models.read(it, path)) }
        return this
    }

    fun equalTo(fieldName: String, value: Any?): RealmQuery<E> =
        condition(fieldName) { Models.equal(it, value, fieldName) }

    fun notEqualTo(fieldName: String, value: Any?): RealmQuery<E> =
        condition(fieldName) { !Models.equal(it, value, fieldName) }

    /** Both ends included. */
    fun between(fieldName: String, from: Any, to: Any): RealmQuery<E> = condition(fieldName) {
        it != null && Models.compare(it, from, fieldName) >= 0 && Models.compare(it, to, fieldName) <= 0
    }

    fun greaterThanOrEqualTo(fieldName: String, value: Any): RealmQuery<E> =
        condition(fieldName) { it != null && Models.compare(it, value, fieldName) >= 0 }

    fun lessThan(fieldName: String, value: Any): RealmQuery<E> =
        condition(fieldName) { it != null && Models.compare(it, value, fieldName) < 0 }

    fun lessThanOrEqualTo(fieldName: String, value: Any): RealmQuery<E> =
        condition(fieldName) { it != null && Models.compare(it, value, fieldName) <= 0 }

    /** Matches a field equal to any of the values; no values match nothing. */
    fun `in`(fieldName: String, values: Array<out Any?>): RealmQuery<E> =
        condition(fieldName) { value -> values.any { Models.equal(value, it, fieldName) } }

    /** Conditions are joined by "and" anyway. */
    fun and(): RealmQuery<E> = this

    fun sort(fieldName: String): RealmQuery<E> = sort(fieldName, Sort.ASCENDING)

    fun sort(fieldName: String, sortOrder: Sort): RealmQuery<E> {
        val path = Models.path(clazz, fieldName)
        steps.add { sorted(it, path, fieldName, sortOrder) }
        return this
    }

    /** Keeps the first object for each value of the field. */
    fun distinct(fieldName: String): RealmQuery<E> {
        val path = Models.path(clazz, fieldName)
        steps.add { rows ->
            val seen = HashSet<Any?>()
            rows.filter { seen.add(Models.key(Models.read(it, path))) }
        }
        return this
    }

    fun limit(limit: Long): RealmQuery<E> {
        require(limit >= 1) { "Only limits >= 1 are allowed. Yours was: $limit" }
        steps.add { it.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt()) }
        return this
    }

    fun findAll(): RealmResults<E> = RealmResults(realm, clazz, run().map { realm.handOut(it) }.toMutableList())

    fun findFirst(): E? = run().firstOrNull()?.let { realm.handOut(it) }

    /** Counts the objects the conditions match (sorts, distinct and limit aside). */
    fun count(): Long = matching().size.toLong()

    /** The highest value of a number field among the matches, as Long or Double; null when none. */
    fun max(fieldName: String): Number? {
        val path = Models.path(clazz, fieldName)
        var best: Number? = null
        for (row in matching()) {
            val value = Models.read(row, path) ?: continue
            require(value is Number) { "Field '$fieldName' is not a number field." }
            if (best == null || Models.compare(value, best, fieldName) > 0) best = value
        }
        return when (best) {
            null -> null
            is Float, is Double -> best.toDouble()
            else -> best.toLong()
        }
    }

    private fun matching(): List<E> {
        realm.checkOpen()
        @Suppress("UNCHECKED_CAST")
        return realm.store.rows(clazz).filter { row -> conditions.all { it(row) } } as List<E>
    }

    private fun run(): List<E> = steps.fold(matching()) { rows, step -> step(rows) }

    internal companion object {
        /** Stable sort, nulls first when ascending (last when descending). */
        fun <E : RealmModel> sorted(rows: List<E>, path: List<Field>, fieldName: String, order: Sort): List<E> {
            val ascending = Comparator<E> { a, b ->
                Models.compareNullable(Models.read(a, path), Models.read(b, path), fieldName)
            }
            return rows.sortedWith(if (order == Sort.ASCENDING) ascending else ascending.reversed())
        }
    }
}
