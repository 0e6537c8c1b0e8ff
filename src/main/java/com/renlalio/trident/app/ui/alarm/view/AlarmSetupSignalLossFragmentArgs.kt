/*
 * Holds the two required integer navigation arguments for the signal-loss alarm screen, menuName
 * and alarmType, and converts them to and from a Bundle or a SavedStateHandle under those same key
 * strings. Both from-methods require each key to be present and throw IllegalArgumentException
 * naming the first one missing. Because toBundle always writes both keys, its output can be read
 * back by fromBundle.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class AlarmSetupSignalLossFragmentArgs(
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
        fun fromBundle(bundle: Bundle): AlarmSetupSignalLossFragmentArgs {
            bundle.setClassLoader(AlarmSetupSignalLossFragmentArgs::class.java.classLoader)
            val __menuName: Int
            // The presence check comes before reading because getInt returns 0 for a missing key,
            // which could not be told apart from a real 0.
            if (bundle.containsKey("menuName")) {
                __menuName = bundle.getInt("menuName")
            } else {
                throw IllegalArgumentException("Required argument \"menuName\" is missing and does not have an android:defaultValue")
            }

            val __alarmType: Int
            // Example: a bundle holding only menuName = 3 passes the first check and throws here
            // for alarmType.
            if (bundle.containsKey("alarmType")) {
                __alarmType = bundle.getInt("alarmType")
            } else {
                throw IllegalArgumentException("Required argument \"alarmType\" is missing and does not have an android:defaultValue")
            }

            return AlarmSetupSignalLossFragmentArgs(__menuName, __alarmType)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle):
                AlarmSetupSignalLossFragmentArgs {
            val __menuName: Int?
            if (savedStateHandle.contains("menuName")) {
                __menuName = savedStateHandle["menuName"]
                if (__menuName == null) {
                    throw IllegalArgumentException("Argument \"menuName\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"menuName\" is missing and does not have an android:defaultValue")
            }

            val __alarmType: Int?
            if (savedStateHandle.contains("alarmType")) {
                __alarmType = savedStateHandle["alarmType"]
                if (__alarmType == null) {
                    throw IllegalArgumentException("Argument \"alarmType\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"alarmType\" is missing and does not have an android:defaultValue")
            }

            // Both values are non-null here, since every missing or null path above throws.
            return AlarmSetupSignalLossFragmentArgs(__menuName, __alarmType)
        }
    }
}
