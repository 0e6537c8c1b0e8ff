/*
 * The user stored on the phone; username is the name shown at the top of the drawer.
 */
package com.renlalio.trident.app.entities

import io.realm.RealmObject

open class UserEntity(
    var username: String? = null
) : RealmObject()
