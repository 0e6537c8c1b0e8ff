// Stand-in for Realm Java's io.realm.annotations.PrimaryKey: marks the field whose value identifies
// a stored object (insertOrUpdate replaces by it, insert refuses a value already stored).
package io.realm.annotations

@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrimaryKey
