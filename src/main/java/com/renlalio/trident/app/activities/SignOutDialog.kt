/*
 * Configures the dialog shown after an authentication failure, whose only button signs the user
 * out. Signing out resets several preferences and the alarms tour, tells the view model, and
 * clears the signed-in flag and email. It stores the current account id as the last login before
 * clearing it, then navigates to the nav graph with the whole back stack popped.
 */
package com.renlalio.trident.app.activities

import android.content.DialogInterface
import android.content.SharedPreferences
import androidx.appcompat.app.AlertDialog
import androidx.navigation.NavOptions
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.libreview.data.LibreAccountManager
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import alarmstour.AlarmsTourManager

class SignOutDialog(
    private val activity: TridentMainActivity
) : (AlertDialog.Builder) -> Unit {
    override operator fun invoke(builder: AlertDialog.Builder) {
        // No negative button is added, so signing in again is the only action offered.
        builder.setMessage(activity.getString(R.string.authenticationFailure))
        val positiveButtonText =
            builder.context.getString(R.string.signIn)
        builder.setPositiveButton(
            positiveButtonText,
            DialogInterface.OnClickListener { di, i -> signOutAndNavigate(activity, di, i) }
        )
    }

    companion object {
        private fun signOutAndNavigate(
            activity: TridentMainActivity,
            di: DialogInterface,
            i: Int
        ) {
            di.dismiss()
            val libreAccountManager: LibreAccountManager = Bootstrapper.libreAccountManager
            AppPreferences.AppPreferencesBuilder()
                .build()
                .edit()
                .putBoolean("rwe_status", false)
                .putString("analyticsFlowType", "oldUser")
                .putBoolean("INITIAL_ACCOUNT_CREATED_IS_MINOR", false)
                .apply()
            AlarmsTourManager.reset(null)
            activity.tridentMainViewModel.wasLoggedOut()
            libreAccountManager.setSignedIn(false)
            libreAccountManager.email = ""
            val sharedPreference: SharedPreferences = Bootstrapper.sharedPreferences
            // This must run before setAccountId(null) below, or an empty string would be stored.
            // commit() writes at once, while the edits above use apply(), which writes in the
            // background.
            sharedPreference.edit().putString(
                "LAST_USER_LOGIN_ACCOUNT_ID",
                libreAccountManager.accountId ?: ""
            ).commit()
            libreAccountManager.setAccountId(null)
            // Popping up to nav_graph inclusively, without saving state, removes every
            // destination, so Back cannot return to the signed-out user's screens.
            val navOptions = NavOptions.Builder()
                .setPopUpTo(
                    R.id.nav_graph,
                    true,
                    false
                )
                .build()
            activity.defaultNavigator.navigateTo(
                R.id.nav_graph,
                options = navOptions
            )
        }
    }
}
