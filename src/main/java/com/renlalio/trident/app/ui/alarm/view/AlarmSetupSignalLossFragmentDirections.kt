/*
 * Builds the navigation action from the signal-loss alarm configuration screen to the sound setup
 * screen, carrying the menu name and alarm type as Int arguments.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.os.Bundle
import androidx.navigation.NavDirections
import com.freestylelibre3.app.es.R

class AlarmSetupSignalLossFragmentDirections private constructor() {
  private data class ActionAlarmSignalLossConfigurationFragmentToAlarmSetupSoundFragment(
    public val menuName: Int,
    public val alarmType: Int
  ) : NavDirections {
    public override val actionId: Int =
        R.id.action_alarmSignalLossConfigurationFragment_to_alarmSetupSoundFragment

    public override val arguments: Bundle
      get() {
        val result = Bundle()
        // These keys must match the ones AlarmSetupSoundFragmentArgs.fromBundle reads, or that
        // method throws IllegalArgumentException.
        result.putInt("menuName", this.menuName)
        result.putInt("alarmType", this.alarmType)
        return result
      }
  }

  public companion object {
    /**
     * This is the only way to get the action, because the data class is private.
     */
    public fun actionAlarmSignalLossConfigurationFragmentToAlarmSetupSoundFragment(
      menuName: Int,
      alarmType: Int
    ): NavDirections =
        ActionAlarmSignalLossConfigurationFragmentToAlarmSetupSoundFragment(menuName, alarmType)
  }
}
