// Stand-in for Realm Java's io.realm.RealmList: the list type of to-many fields. Here it is a plain
// list; ObjectStore stores its elements (linked objects become stored rows) when the owner is saved.
package io.realm

class RealmList<E> : ArrayList<E>()
