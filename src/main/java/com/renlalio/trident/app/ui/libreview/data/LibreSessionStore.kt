package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.activities.DrawerUsernameFetcher
import com.renlalio.trident.app.database.managers.UserEntityManager
import org.joda.time.LocalDate

/** The signed-in LibreView session, as read from the stored account. */
object LibreSessionStore {

    /** The signed-in account's id, or null when no account is stored. */
    @JvmStatic
    fun getAccountId(): String? = LibreAccountManager.getAccount()?.accountId

    /** The session token of the stored account, or null. */
    @JvmStatic
    fun getToken(): String? = LibreAccountManager.getAccount()?.userToken

    /** The signed-in user's id (the account id), or null. */
    @JvmStatic
    fun getUserToken(): String? = getToken()

    /** The stored session token, or "" when there is none. */
    @JvmStatic
    fun sessionToken(): String = getToken() ?: ""

    /** Keeps the profile the server answered on the stored account, and its name for the drawer. */
    @JvmStatic
    fun saveProfile(userProfile: AccountProfileInfo) {
        LibreAccountManager.getAccount()?.apply {
            firstName = userProfile.firstName
            lastName = userProfile.lastName
            parentFirstName = userProfile.guardianFirstName
            parentLastName = userProfile.guardianLastName
            userName = userProfile.userName
            email = userProfile.email
            country = userProfile.country
            dateOfBirth = userProfile.dateOfBirth?.let { LocalDate.fromDateFields(it) }
        }?.also {
            LibreAccountManager.storeAccount()
            UserEntityManager.setUser(DrawerUsernameFetcher().fetchFullName())
        }
    }

    /** Forgets the session token and the stored sign-in details. */
    @JvmStatic
    fun clear() {
        setSession(null)
        credentials = null
    }

    @JvmStatic
    fun getUserId(): String? = getAccountId()

    @JvmStatic
    fun getEmail(): String? = LibreAccountManager.getAccount()?.email

    /** Stores the session token on the stored account; null ends the session. */
    @JvmStatic
    fun setSession(token: String?) {
        LibreAccountManager.accessToken = token
    }

    @JvmStatic
    fun saveUserToken(token: String?) = setSession(token)

    /** The stored session token; null ends the session. */
    @JvmStatic
    var sessionToken: String?
        get() = getToken()
        set(value) = setSession(value)

    /** The stored sign-in details; null forgets them. */
    @JvmStatic
    var credentials: String?
        get() = LibreAccountManager.getLoginInfo()
        set(value) = LibreAccountManager.setLoginInfo(value)
}
