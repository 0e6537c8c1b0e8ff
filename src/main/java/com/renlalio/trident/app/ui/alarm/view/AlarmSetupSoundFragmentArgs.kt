/*
 * Holds the two Int arguments of the sound setup screen and converts them to and from a Bundle or
 * SavedStateHandle under the keys "menuName" and "alarmType". The factory methods check each key
 * in turn and throw IllegalArgumentException on the first missing one, so both keys must be
 * present before the screen reads its arguments.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs

data class AlarmSetupSoundFragmentArgs(
  val menuName: Int,
  val alarmType: Int
) : NavArgs {
  public fun toBundle(): Bundle {
    val result = Bundle()
    result.putInt("menuName", this.menuName)
    result.putInt("alarmType", this.alarmType)
    return result
  }

  public fun toSavedStateHandle(): SavedStateHandle {
    val result = SavedStateHandle()
    result.set("menuName", this.menuName)
    result.set("alarmType", this.alarmType)
    return result
  }

  public companion object {
    @JvmStatic
    public fun fromBundle(bundle: Bundle): AlarmSetupSoundFragmentArgs {
      // Sets the loader used when values in the bundle are unparcelled, before any value is read.
      bundle.setClassLoader(AlarmSetupSoundFragmentArgs::class.java.classLoader)
      val __menuName : Int
      if (bundle.containsKey("menuName")) {
        // getInt returns 0 for an absent key, so containsKey is checked first to tell a missing
        // argument apart from a real 0.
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
      return AlarmSetupSoundFragmentArgs(__menuName, __alarmType)
    }

    @JvmStatic
    public fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): AlarmSetupSoundFragmentArgs {
      val __menuName : Int?
      if (savedStateHandle.contains("menuName")) {
        __menuName = savedStateHandle["menuName"]
        // A key can be present with a null value, which an Int field cannot hold, so that case
        // gets its own error.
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
      return AlarmSetupSoundFragmentArgs(__menuName, __alarmType)
    }
  }
}
