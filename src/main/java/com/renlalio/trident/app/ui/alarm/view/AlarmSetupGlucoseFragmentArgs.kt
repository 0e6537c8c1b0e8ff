/*
 * Holds the two required integer arguments of the glucose alarm setup screen and converts them to
 * and from a Bundle or a SavedStateHandle. The `to` methods write both values under the same keys
 * the directions classes use. The `from` methods read those keys back and throw
 * IllegalArgumentException when either one is absent. Neither argument has a default, so every
 * navigation into this screen must supply both.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class AlarmSetupGlucoseFragmentArgs(
    val menuName: Int,
    val alarmType: Int
) : NavArgs {
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("menuName", this.menuName)
        result.putInt("alarmType", this.alarmType)
        return result
    }

    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("menuName", this.menuName)
        result.set("alarmType", this.alarmType)
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AlarmSetupGlucoseFragmentArgs {
            // The class loader is set on the Bundle before any value is read from it.
            bundle.classLoader = AlarmSetupGlucoseFragmentArgs::class.java.classLoader
            val menuName: Int
            // Bundle.getInt returns 0 for an absent key, so the containsKey check is what tells a
            // missing argument apart from a stored 0.
            if (bundle.containsKey("menuName")) {
                menuName = bundle.getInt("menuName")
            } else {
                throw IllegalArgumentException("Required argument \"menuName\" is missing and does not have an android:defaultValue")
            }

            // The checks run in order, so a Bundle holding only menuName = 3 reads menuName and
            // then throws for alarmType.
            val alarmType: Int
            if (bundle.containsKey("alarmType")) {
                alarmType = bundle.getInt("alarmType")
            } else {
                throw IllegalArgumentException("Required argument \"alarmType\" is missing and does not have an android:defaultValue")
            }

            return AlarmSetupGlucoseFragmentArgs(menuName, alarmType)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AlarmSetupGlucoseFragmentArgs {
            val menuName: Int
            if (savedStateHandle.contains("menuName")) {
                // A SavedStateHandle can hold null under a present key, so `?:` turns that case
                // into its own error rather than an Int.
                menuName = savedStateHandle.get<Int>("menuName") ?: throw IllegalArgumentException("Argument \"menuName\" of type integer does not support null values")
            } else {
                throw IllegalArgumentException("Required argument \"menuName\" is missing and does not have an android:defaultValue")
            }

            val alarmType: Int
            if (savedStateHandle.contains("alarmType")) {
                alarmType = savedStateHandle.get<Int>("alarmType") ?: throw IllegalArgumentException("Argument \"alarmType\" of type integer does not support null values")
            } else {
                throw IllegalArgumentException("Required argument \"alarmType\" is missing and does not have an android:defaultValue")
            }

            return AlarmSetupGlucoseFragmentArgs(menuName, alarmType)
        }
    }
}
