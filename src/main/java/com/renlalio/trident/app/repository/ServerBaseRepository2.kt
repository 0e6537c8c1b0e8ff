package com.renlalio.trident.app.repository

/** Takes the account server's last answer status for those who watch it. */
interface ServerBaseRepository2 {
    fun setServerStatus(value: Int)
}
