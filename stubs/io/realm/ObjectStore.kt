// Stand-in for Realm Java's native storage core (librealm-jni), which can't load under Robolectric:
// an in-memory object store for one configuration name. Each model class has a table of stored
// objects, kept apart from the caller's objects: adding copies the caller's object in, links to
// other model objects become stored objects of their own tables (by primary key where there is
// one), and copyFromRealm copies back out. One write transaction at a time runs on a store; it
// records what it changes so that a cancel puts everything back. Readers on other threads see
// the tables as they are (no snapshot isolation).
package io.realm

import io.realm.exceptions.RealmPrimaryKeyConstraintException
import java.util.Collections
import java.util.Date
import java.util.IdentityHashMap
import java.util.concurrent.locks.ReentrantLock

internal class ObjectStore {
    private class Table(val type: Class<*>) {
        val primaryKey = Models.primaryKey(type)
        val rows = ArrayList<RealmModel>()
        val members: MutableSet<RealmModel> = Collections.newSetFromMap(IdentityHashMap())
        val byKey = HashMap<Any?, RealmModel>()

        fun add(row: RealmModel) {
            rows.add(row)
            members.add(row)
            if (primaryKey != null) byKey[Models.key(primaryKey.get(row))] = row
        }

        fun reset(content: List<RealmModel>) {
            rows.clear()
            members.clear()
            byKey.clear()
            content.forEach { add(it) }
        }
    }

    /**
     * What the running write transaction changed: rows it added, tables as they were before its
     * first delete from them, objects' fields as they were.
     */
    private class Changes {
        val added = IdentityHashMap<RealmModel, Table>()
        val tables = HashMap<Table, List<RealmModel>>()
        val objects = IdentityHashMap<RealmModel, Array<Any?>>()
    }

    /** A list field's list and its content when first touched, so it can be refilled in place. */
    private class ListContent(val list: MutableList<Any?>, val items: List<Any?>)

    private val tables = HashMap<Class<*>, Table>()
    private val writeLock = ReentrantLock()
    private var changes: Changes? = null

    /** Realm instances open on this store, over all threads. */
    var openInstances = 0

    private fun table(type: Class<*>): Table = tables.getOrPut(type) {
        Models.register(type)
        Table(type)
    }

    // ---- reading

    fun rows(type: Class<*>): List<RealmModel> = synchronized(this) { ArrayList(table(type).rows) }

    fun isManaged(obj: RealmModel): Boolean = synchronized(this) { tables[obj.javaClass]?.members?.contains(obj) == true }

    /** A copy of a stored object that the store does not know: linked objects copied too. */
    fun <E : RealmModel> detach(obj: E): E = synchronized(this) {
        @Suppress("UNCHECKED_CAST")
        detachObject(obj, IdentityHashMap()) as E
    }

    private fun detachObject(obj: RealmModel, seen: IdentityHashMap<Any, Any>): RealmModel {
        seen[obj]?.let { return it as RealmModel }
        val copy = Models.newInstance(obj.javaClass)
        seen[obj] = copy
        for (f in Models.fields(obj.javaClass)) f.set(copy, detachValue(f.get(obj), seen))
        return copy
    }

    private fun detachValue(value: Any?, seen: IdentityHashMap<Any, Any>): Any? = when (value) {
        is RealmModel -> detachObject(value, seen)
        is List<*> -> RealmList<Any?>().apply { value.forEach { add(detachValue(it, seen)) } }
        is Date -> Date(value.time)
        is ByteArray -> value.copyOf()
        else -> value
    }

    // ---- transactions

    fun begin() {
        writeLock.lock()
        changes = Changes()
    }

    /** Stores the objects that the transaction's objects now link to, then ends the transaction. */
    fun commit() {
        synchronized(this) {
            val touched = ArrayList(changes!!.objects.keys)
            for (obj in touched) if (isManaged(obj)) storeLinks(obj)
        }
        changes = null
        writeLock.unlock()
    }

    fun rollback() {
        synchronized(this) {
            val c = changes!!
            for ((obj, values) in c.objects) {
                for ((f, value) in Models.fields(obj.javaClass).zip(values)) {
                    if (value is ListContent) {
                        value.list.clear()
                        value.list.addAll(value.items)
                        f.set(obj, value.list)
                    } else {
                        f.set(obj, value)
                    }
                }
            }
            for ((table, content) in c.tables) table.reset(content)
            for (table in c.added.values.distinct()) table.reset(table.rows.filter { !c.added.containsKey(it) })
        }
        changes = null
        writeLock.unlock()
    }

    /**
     * Records an object's fields the first time the running transaction hands it out or changes it,
     * so a cancel can restore them.
     */
    fun touch(obj: RealmModel) {
        val c = changes ?: return
        if (c.objects.containsKey(obj)) return
        c.objects[obj] = Models.fields(obj.javaClass).map { f ->
            val value = f.get(obj)
            @Suppress("UNCHECKED_CAST")
            if (value is MutableList<*>) ListContent(value as MutableList<Any?>, ArrayList(value)) else value
        }.toTypedArray()
    }

    private fun addRow(table: Table, row: RealmModel) {
        table.add(row)
        changes!!.added[row] = table
    }

    // ---- writing (only inside the transaction)

    /**
     * Stores a copy of obj and returns the stored object. With a primary key value already stored,
     * update = true overwrites that object's fields and update = false throws.
     */
    fun put(obj: RealmModel, update: Boolean): RealmModel = synchronized(this) { putObject(obj, update, IdentityHashMap()) }

    private fun putObject(obj: RealmModel, update: Boolean, seen: IdentityHashMap<RealmModel, RealmModel>): RealmModel {
        if (isManaged(obj)) return obj
        seen[obj]?.let { return it }
        val table = table(obj.javaClass)
        val primaryKey = table.primaryKey
        val existing = primaryKey?.let { table.byKey[Models.key(it.get(obj))] }
        if (existing != null) {
            if (!update) {
                throw RealmPrimaryKeyConstraintException(
                    "Primary key value already exists: ${primaryKey!!.get(obj)} ."
                )
            }
            seen[obj] = existing
            touch(existing)
            copyFields(obj, existing, update, seen)
            return existing
        }
        val row = Models.newInstance(obj.javaClass)
        seen[obj] = row
        copyFields(obj, row, update, seen)
        addRow(table, row)
        return row
    }

    private fun copyFields(from: RealmModel, to: RealmModel, update: Boolean, seen: IdentityHashMap<RealmModel, RealmModel>) {
        for (f in Models.fields(from.javaClass)) f.set(to, storeValue(f.get(from), update, seen))
    }

    private fun storeValue(value: Any?, update: Boolean, seen: IdentityHashMap<RealmModel, RealmModel>): Any? = when (value) {
        is RealmModel -> putObject(value, update, seen)
        is List<*> -> RealmList<Any?>().apply { value.forEach { add(storeValue(it, update, seen)) } }
        is Date -> Date(value.time)
        is ByteArray -> value.copyOf()
        else -> value
    }

    /**
     * A stored object whose link fields or lists were set to objects the store does not know: those
     * are stored (or update the stored object with their primary key), as Realm does on assignment.
     */
    private fun storeLinks(obj: RealmModel) {
        for (f in Models.linkFields(obj.javaClass)) {
            when (val value = f.get(obj)) {
                is RealmModel -> if (!isManaged(value)) f.set(obj, putObject(value, true, IdentityHashMap()))
                is MutableList<*> -> {
                    @Suppress("UNCHECKED_CAST")
                    val list = value as MutableList<Any?>
                    for (i in list.indices) {
                        val item = list[i]
                        if (item is RealmModel && !isManaged(item)) list[i] = putObject(item, true, IdentityHashMap())
                    }
                }
            }
        }
    }

    fun <E : RealmModel> create(type: Class<E>, primaryKeyValue: Any?): E = synchronized(this) {
        val table = table(type)
        val primaryKey = table.primaryKey
            ?: throw IllegalStateException("'${type.simpleName}' does not have a primary key defined")
        if (table.byKey.containsKey(Models.key(primaryKeyValue))) {
            throw RealmPrimaryKeyConstraintException("Primary key value already exists: $primaryKeyValue .")
        }
        val row = Models.newInstance(type)
        primaryKey.set(row, Models.coerce(primaryKeyValue, primaryKey.type))
        addRow(table, row)
        row
    }

    /** Removes stored objects; links to them become null and lists drop them, as in Realm. */
    fun delete(objects: Collection<RealmModel>) = synchronized(this) {
        val gone: MutableSet<RealmModel> = Collections.newSetFromMap(IdentityHashMap())
        objects.filterTo(gone) { isManaged(it) }
        if (gone.isEmpty()) return@synchronized
        for (type in gone.map { it.javaClass }.distinct()) {
            val table = table(type)
            changes!!.tables.getOrPut(table) { ArrayList(table.rows) }
            table.reset(table.rows.filter { it !in gone })
        }
        for (table in tables.values) {
            val links = Models.linkFields(table.type)
            if (links.isEmpty()) continue
            for (row in table.rows) {
                for (f in links) {
                    val value = f.get(row)
                    if (value is RealmModel && value in gone) {
                        touch(row)
                        f.set(row, null)
                    } else if (value is MutableList<*> && value.any { it is RealmModel && it in gone }) {
                        touch(row)
                        @Suppress("UNCHECKED_CAST")
                        (value as MutableList<Any?>).removeAll { it is RealmModel && it in gone }
                    }
                }
            }
        }
    }
}
