/*
 * Checks user-entered email, zip code and password strings. Each check returns Valid, or an
 * Invalid that carries a localized error message read from the given Context. Every check matches
 * the whole input against one pattern, so stray leading or trailing characters make it fail.
 */
package com.renlalio.trident.app.ui.common

import android.content.Context
import android.util.Patterns

import com.freestylelibre3.app.es.R

import java.util.regex.Pattern

object InputValidator {
    sealed class ValidationResult {
        object Valid : ValidationResult()

        class Invalid(
            private val errorMsg: String,
        ) : ValidationResult() {
            fun getErrorMsg(): String = errorMsg
        }
    }

    fun validateEmail(
        email: String,
        context: Context,
    ): ValidationResult =
        if (Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            ValidationResult.Valid
        } else {
            ValidationResult.Invalid(context.getString(R.string.invalidEmailAddressErrorMessage))
        }

    fun validateZipCode(
        zipCode: String,
        context: Context,
    ): ValidationResult =
        if (Pattern.matches("\\d{2}[ ]?\\d{3}", zipCode)) {
            ValidationResult.Valid
        } else {
            ValidationResult.Invalid(context.getString(R.string.invalidZipCodeErrorMessage))
        }

    fun validatePassword(
        password: String,
        context: Context,
    ): ValidationResult {
        // The lookaheads require at least one uppercase letter, one lowercase letter and one
        // digit, and the total length must be 12 to 36. For example, "Abcdefghijk1" passes and
        // "abcdefghijk1" fails.
        val pattern =
            Pattern.compile("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{12,36}$")
        val matcher = pattern.matcher(password)

        return if (matcher.matches()) {
            ValidationResult.Valid
        } else {
            ValidationResult.Invalid(context.getString(R.string.invalidPasswordErrorMessage))
        }
    }
}
