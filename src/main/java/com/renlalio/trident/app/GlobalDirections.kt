/*
 * Builds the global navigation actions that lead to the agreements graph and the alarm tutorial.
 * Callers get NavDirections only from the companion's factories. Each private action class pairs a
 * fixed action id with a Bundle of its arguments, and two actions count as equal when their
 * arguments match.
 */
package com.renlalio.trident.app

import android.os.Bundle
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class GlobalDirections {
    /**
     * The destination string goes into the Bundle under the key "agreementsGraphDestination".
     */
    private class AgreementsGraphAction (private val agreementsGraphDestination: String) : NavDirections {

        override val actionId: Int get() = R.id.action_Global_To_AgreementsGraph

            /**
             * Builds a new Bundle on every read, so changing a returned Bundle does not affect
             * later reads.
             */
            override val arguments: Bundle get() {
                    val result = Bundle()
                    result.putString("agreementsGraphDestination", this.agreementsGraphDestination)
                    return result
                }


        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is AgreementsGraphAction) {
                return false
            }
            val that = other
            if (this.agreementsGraphDestination != that.agreementsGraphDestination) {
                return false
            }
            return true
        }


        /**
         * Equality depends only on the destination string, so its hash is enough.
         */
        override fun hashCode(): Int = this.agreementsGraphDestination.hashCode()

        override fun toString(): String = "ActionGlobalToAgreementsGraph(agreementsGraphDestination=" + agreementsGraphDestination + ")"
    }
    /**
     * When no values are given, the defaults are true and "LoginFragment"; the companion factory
     * repeats the same defaults.
     */
    private class AlarmTutorialAction (
        private val openAlarmTutorial: Boolean = true,
        private val compatibilityStatusSource: String = "LoginFragment") : NavDirections {

            override val actionId: Int get() = R.id.action_global_alarmTutorialFragment

            override val arguments: Bundle get() {
                    val result = Bundle()
                    result.putBoolean("openAlarmTutorial", this.openAlarmTutorial)
                    result.putString("compatibilityStatusSource", this.compatibilityStatusSource)
                    return result
                }

        override fun equals(other: Any?): Boolean {


            if (this === other) {
                return true
            }
            if (other !is AlarmTutorialAction) {
                return false
            }
            val that = other
            if (this.openAlarmTutorial != that.openAlarmTutorial) {
                return false
            }
            if (this.compatibilityStatusSource != that.compatibilityStatusSource) {
                return false
            }
            return true
        }


        /**
         * For example, true hashes to 1231, so it adds 1231 * 31 = 38161 to the source string's
         * hash.
         */
        override fun hashCode(): Int {
            return openAlarmTutorial.hashCode() * 31 + compatibilityStatusSource.hashCode()
        }

        override fun toString(): String {
            return "ActionGlobalAlarmTutorialFragment(openAlarmTutorial=" + openAlarmTutorial + ", compatibilityStatusSource=" + compatibilityStatusSource + ")"
        }
    }

    companion object {
        /**
         * Called with no arguments, it gives the tutorial action with openAlarmTutorial true and
         * the source "LoginFragment".
         */
        fun alarmTutorialAction(openAlarmTutorial: Boolean = true, compatibilityStatusSource: String = "LoginFragment"): NavDirections =
                AlarmTutorialAction(openAlarmTutorial, compatibilityStatusSource)

        /**
         * The destination has no default, so every caller must supply one.
         */
        fun toAgreementsGraph(agreementsGraphDestination: String): NavDirections = AgreementsGraphAction(agreementsGraphDestination)
    }
}
