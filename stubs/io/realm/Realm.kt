// Stand-in for Realm Java's io.realm.Realm (10.x API), whose native core can't load under
// Robolectric. Each instance works on the in-memory ObjectStore of its configuration's name; all
// instances of one name, on any thread, share that store. As with Realm, getDefaultInstance hands
// the same instance back on the same thread and close only closes it after as many closes as
// opens. Writes need a write transaction (only one at a time per store); a transaction that throws
// is cancelled and its changes undone.
package io.realm

import android.content.Context
import java.io.Closeable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Realm private constructor(
    private val configuration: RealmConfiguration,
    internal val store: ObjectStore
) : Closeable {
    private val thread = Thread.currentThread()
    private var openCount = 1
    private var closed = false
    private var inTransaction = false

    fun interface Transaction {
        fun execute(realm: Realm)
    }

    val isInTransaction: Boolean
        get() {
            checkOpen()
            return inTransaction
        }

    val schema: RealmSchema
        get() {
            checkOpen()
            return RealmSchema()
        }

    fun <E : RealmModel> where(clazz: Class<E>): RealmQuery<E> {
        checkOpen()
        return RealmQuery(this, clazz)
    }

    /** Runs the transaction; when it throws, its changes are undone and the exception goes on. */
    fun executeTransaction(transaction: Transaction) {
        beginTransaction()
        try {
            transaction.execute(this)
            commitTransaction()
        } catch (e: Throwable) {
            if (inTransaction) cancelTransaction()
            throw e
        }
    }

    /** Runs the transaction later on a background thread, with its own instance of this realm. */
    fun executeTransactionAsync(transaction: Transaction) {
        checkOpen()
        val configuration = configuration
        asyncWriter.execute {
            try {
                getInstance(configuration).use { it.executeTransaction(transaction) }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /** Adds a copy; a primary key value already stored throws RealmPrimaryKeyConstraintException. */
    fun insert(obj: RealmModel) {
        checkInTransaction()
        store.put(obj, update = false)
    }

    /** Adds a copy, or overwrites the stored object with the same primary key value. */
    fun insertOrUpdate(obj: RealmModel) {
        checkInTransaction()
        store.put(obj, update = true)
    }

    /** As insert, returning the stored object. */
    fun <E : RealmModel> copyToRealm(obj: E): E {
        checkInTransaction()
        @Suppress("UNCHECKED_CAST")
        return handOut(store.put(obj, update = false) as E)
    }

    /** As insertOrUpdate, returning the stored object. */
    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E {
        checkInTransaction()
        @Suppress("UNCHECKED_CAST")
        return handOut(store.put(obj, update = true) as E)
    }

    /** A new stored object built by the class's no-argument constructor, with this primary key value. */
    fun <E : RealmModel> createObject(clazz: Class<E>, primaryKeyValue: Any?): E {
        checkInTransaction()
        return handOut(store.create(clazz, primaryKeyValue))
    }

    /** A copy of a stored object (with the objects it links to) that the store does not know. */
    fun <E : RealmModel> copyFromRealm(realmObject: E): E {
        checkOpen()
        require(store.isManaged(realmObject)) { "Only valid managed objects can be copied from Realm." }
        return store.detach(realmObject)
    }

    fun <E : RealmModel> copyFromRealm(realmObjects: Iterable<E>): MutableList<E> =
        realmObjects.mapTo(ArrayList()) { copyFromRealm(it) }

    /** The in-memory store is always current, so a refresh has nothing to load. */
    fun refresh() {}

    /** Closes after as many closes as this thread opened it; an open transaction is cancelled. */
    override fun close() {
        check(Thread.currentThread() == thread) { "Realm access from incorrect thread. Realm instance can only be closed on the thread it was created." }
        if (closed) return
        if (--openCount > 0) return
        if (inTransaction) cancelTransaction()
        closed = true
        threadInstances.get().remove(configuration.name)
        synchronized(stores) { store.openInstances-- }
    }

    private fun beginTransaction() {
        checkOpen()
        check(!inTransaction) { "The Realm is already in a write transaction." }
        store.begin()
        inTransaction = true
    }

    private fun commitTransaction() {
        checkInTransaction()
        store.commit()
        inTransaction = false
    }

    private fun cancelTransaction() {
        checkInTransaction()
        store.rollback()
        inTransaction = false
    }

    internal fun checkOpen() {
        check(!closed) { "This Realm instance has already been closed, making it unusable." }
    }

    internal fun checkInTransaction() {
        checkOpen()
        check(inTransaction) { "Changing Realm data can only be done from inside a transaction." }
    }

    /** Objects handed out inside a transaction may be changed by the caller; the store records them. */
    internal fun <E : RealmModel> handOut(obj: E): E {
        if (inTransaction) store.touch(obj)
        return obj
    }

    companion object {
        @Volatile
        internal var initialized = false
            private set

        @Volatile
        private var defaultConfiguration: RealmConfiguration? = null

        private val stores = HashMap<String, ObjectStore>()
        private val threadInstances = ThreadLocal.withInitial { HashMap<String, Realm>() }
        private val asyncWriter: ExecutorService by lazy {
            Executors.newSingleThreadExecutor { Thread(it, "realm-async-transaction").apply { isDaemon = true } }
        }

        /** Must run first; sets a default configuration named "default.realm". */
        @JvmStatic
        fun init(context: Context) {
            synchronized(stores) {
                if (initialized) return
                initialized = true
                defaultConfiguration = RealmConfiguration.Builder().build()
            }
        }

        @JvmStatic
        fun getDefaultConfiguration(): RealmConfiguration? = defaultConfiguration

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        @JvmStatic
        fun getDefaultInstance(): Realm = getInstance(
            defaultConfiguration ?: throw IllegalStateException("Call `Realm.init(Context)` before calling this method.")
        )

        /**
         * Drops the store of this configuration's name with all it holds. Every instance of it must be
         * closed first, on all threads.
         */
        @JvmStatic
        fun deleteRealm(configuration: RealmConfiguration): Boolean = synchronized(stores) {
            val store = stores[configuration.name] ?: return true
            check(store.openInstances == 0) {
                "It's not allowed to delete the file associated with an open Realm. Remember to close() all the instances of the Realm before deleting its file: ${configuration.name}"
            }
            stores.remove(configuration.name)
            true
        }

        private fun getInstance(configuration: RealmConfiguration): Realm {
            val instances = threadInstances.get()
            instances[configuration.name]?.let {
                it.openCount++
                return it
            }
            val store = synchronized(stores) {
                stores.getOrPut(configuration.name) { ObjectStore() }.also { it.openInstances++ }
            }
            return Realm(configuration, store).also { instances[configuration.name] = it }
        }
    }
}
