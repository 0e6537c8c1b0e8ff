package com.renlalio.trident.app.ui.libreview.data

import com.renlalio.trident.app.services.numera.NumeraWebApi

/**
 * Copies Numera API results field by field into the local account and profile models.
 */
object LibreAccountMapper {
    /**
     * Helper method for creating an AccountInfo from a Numera Login or Registration API response.
     *
     * @param authenticationResult ~ a Numera API response object.
     * @param apiName              ~ the name of the Numera API called.
     * @return ~ the account info filled from the response.
     */
    fun createAccountInfo(
        authenticationResult: NumeraWebApi.AuthenticationResult,
        apiName: String
    ): LibreAccount {

        // Registration responses carry the id in accountID. Every other apiName reads accountId.
        val accountId = if (apiName == "registerUser") {
            authenticationResult.accountID
        } else {
            authenticationResult.accountId
        }

        val accountInfo = LibreAccount().apply {
            userToken = authenticationResult.userToken
            this.accountId = accountId
            firstName = authenticationResult.firstName
            lastName = authenticationResult.lastName
            // These come from the server. The signup handler may replace them afterwards with
            // names the user entered.
            parentFirstName = authenticationResult.parentFirstName
            parentLastName = authenticationResult.parentLastName
            userName = authenticationResult.userName
            email = authenticationResult.email
            country = authenticationResult.country
            dateOfBirth = authenticationResult.dateOfBirth
            culture = authenticationResult.culture
            timeZone = authenticationResult.timeZone
            domainData = authenticationResult.domainData
            minorRule = authenticationResult.minorRule
            consents = authenticationResult.consents
        }

        return accountInfo
    }

    /**
     * Helper method for creating an AccountProfileInfo from a Numera GetProfile response.
     *
     * @param profileFetchResult ~ a loaded Numera GetProfile API response.
     * @return ~ the profile info filled from the response.
     */
    fun createProfile(profileFetchResult: NumeraWebApi.ProfileFetchResult2): AccountProfileInfo {

        val accountProfile = AccountProfileInfo().apply {
            accountId = profileFetchResult.accountId
            firstName = profileFetchResult.firstName
            lastName = profileFetchResult.lastName
            // In profiles the guardian names keep their guardian field names. Accounts store them
            // as parent names.
            guardianFirstName = profileFetchResult.guardianFirstName
            guardianLastName = profileFetchResult.guardianLastName
            userName = profileFetchResult.userName
            email = profileFetchResult.email
            country = profileFetchResult.country
            dateOfBirth = profileFetchResult.dateOfBirth
            culture = profileFetchResult.culture
            // A missing minorRule becomes 0 here, while createAccountInfo copies it unchanged,
            // null included.
            minorRule = profileFetchResult.minorRule ?: 0
            userToken = profileFetchResult.userToken

        }

        return accountProfile
    }
}
