package com.renlalio.trident.app.database.ext

/**
 * Marks an entity whose primary key the app assigns itself, so that saving it updates the row
 * with that key instead of inserting a new one.
 */
@Target(AnnotationTarget.CLASS)
@Retention(AnnotationRetention.RUNTIME)
annotation class RealmAnnotation
