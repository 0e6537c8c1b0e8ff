// Stand-in for Realm Java's io.realm.RealmObject, the base class of the app's entities. Creating an
// entity makes its class known by simple name, so RealmSchema can answer for it.
package io.realm

abstract class RealmObject : RealmModel {
    init {
        Models.register(javaClass)
    }
}
