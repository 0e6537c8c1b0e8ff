/*
 * Holds the two navigation arguments for the read-only glucose alarm screen, a menu title resource
 * and an alarm type value, and converts them to and from a Bundle or a SavedStateHandle. Writers
 * and readers share the keys "menuName" and "alarmType", so renaming the key on one side breaks
 * the round trip. Both arguments are required, and each reader throws IllegalArgumentException
 * when a key is missing.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class AlarmSetupGlucoseNonEditFragmentArgs(
    val menuName: Int,
    val alarmType: Int,
) : NavArgs {
    @Suppress("CanBeVal")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("menuName", this.menuName)
        result.putInt("alarmType", this.alarmType)
        return result
    }

    /**
     * Stores the same keys as toBundle, so fromSavedStateHandle can rebuild an equal instance.
     */
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("menuName", this.menuName)
        result.set("alarmType", this.alarmType)
        return result
    }
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AlarmSetupGlucoseNonEditFragmentArgs {
            // Sets the bundle's class loader to this class's before any read. A missing key then
            // fails fast rather than falling back to getInt's default of 0.
            bundle.classLoader = AlarmSetupGlucoseNonEditFragmentArgs::class.java.classLoader
            val __menuName : Int
            if (bundle.containsKey("menuName")) {
                __menuName = bundle.getInt("menuName")
            } else {
                throw IllegalArgumentException("Required argument \"menuName\" is missing and does not have an android:defaultValue")
            }
            val __alarmType : Int
            if (bundle.containsKey("alarmType")) {
                __alarmType = bundle.getInt("alarmType")
            } else {
                throw IllegalArgumentException("Required argument \"alarmType\" is missing and does not have an android:defaultValue")
            }
            return AlarmSetupGlucoseNonEditFragmentArgs(__menuName, __alarmType)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                AlarmSetupGlucoseNonEditFragmentArgs {
            // Unlike fromBundle, this also rejects a key that is present but holds null, since
            // both arguments are non-null Ints.
            val __menuName : Int?
            if (savedStateHandle.contains("menuName")) {
                __menuName = savedStateHandle.get<Int>("menuName")
                if (__menuName == null) {
                    throw IllegalArgumentException("Argument \"menuName\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"menuName\" is missing and does not have an android:defaultValue")
            }
            val __alarmType : Int?
            if (savedStateHandle.contains("alarmType")) {
                __alarmType = savedStateHandle.get<Int>("alarmType")
                if (__alarmType == null) {
                    throw IllegalArgumentException("Argument \"alarmType\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"alarmType\" is missing and does not have an android:defaultValue")
            }
            return AlarmSetupGlucoseNonEditFragmentArgs(__menuName, __alarmType)
        }
    }
}
