// Stand-in for Realm Java's io.realm.Sort: the direction of a query or results sort.
package io.realm

enum class Sort {
    ASCENDING,
    DESCENDING
}
