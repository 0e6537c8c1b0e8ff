/*
 * Holds the two integer navigation arguments, menuName and alarmType, and converts them to and
 * from a Bundle or a SavedStateHandle. The to-methods write both values under fixed string keys.
 * The from-methods read the values back under the same keys and throw IllegalArgumentException if
 * either key is missing, because neither argument has a default. The keys must stay identical
 * across all four methods, or a round trip fails.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class AlarmSetupThresholdFragmentArgs(
    val menuName: Int,
    val alarmType: Int
) : NavArgs {
    // 将参数写入 Bundle
    fun toBundle(): Bundle {
        val bundle = Bundle()
        // These keys must match the ones that fromBundle checks with containsKey.
        bundle.putInt("menuName", this.menuName)
        bundle.putInt("alarmType", this.alarmType)
        return bundle
    }
// 将参数写入 SavedStateHandle
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        // The stored values are boxed Ints, so fromSavedStateHandle can read them back as Int?.
        result["menuName"] = this.menuName
        result["alarmType"] = this.alarmType
        return result
    }
    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): AlarmSetupThresholdFragmentArgs {
            // Sets the class loader before any read, so that unparcelling resolves classes through
            // this class's loader.
            bundle.classLoader = AlarmSetupThresholdFragmentArgs::class.java.classLoader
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
            return AlarmSetupThresholdFragmentArgs(__menuName, __alarmType)
        }
        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AlarmSetupThresholdFragmentArgs {
            // The value is read as a nullable Int because a present key can still map to null;
            // that case is rejected instead of given a default.
            val __menuName : Int?
            if (savedStateHandle.contains("menuName")) {
                __menuName = savedStateHandle["menuName"]
                if (__menuName == null) {
                    throw IllegalArgumentException("Argument \"menuName\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"menuName\" is missing and does not have an android:defaultValue")
            }
            val __alarmType : Int?
            if (savedStateHandle.contains("alarmType")) {
                __alarmType = savedStateHandle["alarmType"]
                if (__alarmType == null) {
                    throw IllegalArgumentException("Argument \"alarmType\" of type integer does not support null values")
                }
            } else {
                throw IllegalArgumentException("Required argument \"alarmType\" is missing and does not have an android:defaultValue")
            }
            // For example, a handle holding menuName=3 and alarmType=1 yields Args(3, 1), while a
            // handle holding only menuName throws on the alarmType key.
            return AlarmSetupThresholdFragmentArgs(__menuName, __alarmType)
        }
    }
}
