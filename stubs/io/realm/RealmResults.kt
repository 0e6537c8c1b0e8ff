// Stand-in for Realm Java's io.realm.RealmResults: the objects a query found, as a list. The
// objects are the stored ones (changes to them inside a write transaction are kept); the list
// itself is fixed when the query runs, it does not follow later writes.
package io.realm

class RealmResults<E : RealmModel> internal constructor(
    private val realm: Realm,
    private val clazz: Class<E>,
    private val rows: MutableList<E>
) : AbstractList<E>() {
    override val size: Int get() = rows.size

    override fun get(index: Int): E = rows[index]

    fun sort(fieldName: String): RealmResults<E> = sort(fieldName, Sort.ASCENDING)

    fun sort(fieldName: String, sortOrder: Sort): RealmResults<E> {
        realm.checkOpen()
        val path = Models.path(clazz, fieldName)
        return RealmResults(realm, clazz, RealmQuery.sorted(rows, path, fieldName, sortOrder).toMutableList())
    }

    /** Deletes every object of the results from the store; true when there was any. */
    fun deleteAllFromRealm(): Boolean {
        realm.checkInTransaction()
        if (rows.isEmpty()) return false
        realm.store.delete(rows)
        rows.clear()
        return true
    }
}
