/*
 * Shows the alarm tones for one alarm type, marks the tone stored in the current alarm
 * configuration, and saves the chosen tone back into that configuration. Android calls
 * onCreateView first, which sets binding. It then calls onViewCreated, which sets up the toolbar
 * and runs observeUi to load the config and build the list. Row taps reach onSoundSelected through
 * the adapter, which records the pick and its sound URI. Save copies that pick into a config
 * entity and updates it off the main thread.
 */
package com.renlalio.trident.app.ui.alarm.view

import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.RecyclerView
import app.glucose2.AlarmType
import com.renlalio.trident.app.ui.alarm.adapter.AlarmSoundAdapter
import com.renlalio.trident.app.ui.alarm.model.AlarmSoundItemData
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.freestylelibre3.app.es.R
import com.freestylelibre3.app.es.databinding.FragmentAlarmSetupSoundBinding
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AlarmSetupSoundFragment : AlarmsBaseFragment(), AlarmSoundAdapter.ClickListener, AppToolbar.ToolbarListener {

  override fun onNavigationClick() {
    onBackPressed()
  }

  override fun onSoundSelected(selectedAlarmSound: AlarmSoundItemData?) {
    mSelectedAlarmTone = selectedAlarmSound
    val menuName: String = when(args.alarmType){
      AlarmType.highGlucose.value -> getString(R.string.alarm_high_glucose)
      AlarmType.signalLoss.value -> getString(R.string.alarm_signal_loss)
      AlarmType.lowGlucose.value -> getString(R.string.alarm_low_glucose)
      else -> {""}
    }
    // Index 0 maps to a bundled raw tone chosen by alarm type, and any other index uses the
    // default notification sound. For example, with alarmType equal to AlarmType.lowGlucose.value
    // and index 0, menuName becomes the low-glucose string and the URI names
    // R.raw.low_alarm_custom_tone in this package. An unmatched alarmType leaves menuName empty
    // and falls through to the signal-loss tone.
    uri =
      if (selectedAlarmSound!!.getAlarmSoundIndex() == 0) {
        val resourceName: Int =
          when {
            menuName == getString(R.string.alarm_low_glucose) -> R.raw.low_alarm_custom_tone
            menuName == getString(R.string.alarm_high_glucose) -> R.raw.high_alarm_custom_tone
            else -> R.raw.signal_loss_alarm_custom_tone
          }
        Uri.parse(
          String.format(
            "android.resource://%s/%s",
            this.context?.packageName, resourceName
          )
        )
      } else {
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
      }
  }

  /**
   * This stays null until a row is tapped, and while it is null onSaveClick neither updates the
   * config nor calls super.onSaveClick.
   */
  private var mSelectedAlarmTone: AlarmSoundItemData? = null
  private var mAlarmToneList: List<AlarmSoundItemData>? = null
  /**
   * Holds the row whose name matches the stored soundSetting, stays 0 when no name matches, and is
   * passed to the adapter as the initial selection.
   */
  private var currentlySelectedIndex = 0
  private lateinit var uri: Uri


  private fun observeUi() {
    val alarmSetupFragmentArgs = args
    // prepareSoundList reads alarmConfig.value right after this in the same call, so only a value
    // present at that moment can mark the stored tone.
    alarmConfigurationViewModel.initCurrentAlarmConfig(alarmSetupFragmentArgs.alarmType)
    initClickListeners()
    prepareSoundList()
  }

  private fun initClickListeners() {
    binding.cancelAction.setOnClickListener {
      onCancelClick()
    }

    binding.saveAction.setOnClickListener {
      onSaveClick()
    }
  }

  private fun onCancelClick(){
    onBackPressed()
  }

  private fun onSaveClick() {
    // Save the selected alarm sound into the alarm configuration
    val selectedAlarmSoundIndex = mSelectedAlarmTone?.getAlarmSoundIndex()
    val selectedAlarmSoundName = mSelectedAlarmTone?.getAlarmSoundName()

    if (selectedAlarmSoundIndex != null && selectedAlarmSoundName != null) {
      alarmConfigurationViewModel.alarmConfig.value?.let {
        // The entity update runs on Dispatchers.IO, and onBackPressed runs only after it returns,
        // back on the coroutine's original context; super.onSaveClick below runs at once without
        // waiting.
        lifecycleScope.launch {
          withContext(Dispatchers.IO) {
            it.toAlarmConfigEntity().apply {
              soundType = selectedAlarmSoundIndex
              soundSetting = selectedAlarmSoundName
            }.also {
              alarmConfigurationViewModel.updateAlarm(it, tridentMainViewModel)
            }
          }
          onBackPressed()
        }
      }
    }
    selectedAlarmSoundName?.let{ super.onSaveClick(it) }
  }

  private fun populateAdapter() {
    mRecyclerView = binding.soundListView
    val dividerItemDecoration = DividerItemDecoration(context, DividerItemDecoration.VERTICAL)
    mRecyclerView.addItemDecoration(dividerItemDecoration)

    mRecyclerView.adapter = mAlarmToneList?.let { AlarmSoundAdapter(it, this, currentlySelectedIndex) }
    mRecyclerView.adapter?.notifyDataSetChanged()
  }

  private lateinit var mRecyclerView: RecyclerView

  private lateinit var binding: FragmentAlarmSetupSoundBinding

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    // binding must already be set by onCreateView, because it is lateinit.
    binding.toolbar.toolbarLayout.setup(this,
      args.menuName ,
        R.drawable.ic_arrow_back)
    observeUi()
  }

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View {
    // Inflate the layout for this fragment
    binding = FragmentAlarmSetupSoundBinding.inflate(inflater, container, false)
    return binding.root
  }





  private fun prepareSoundList(){
    val mData = resources.getStringArray(R.array.alarmToneList)

    mAlarmToneList = ArrayList()
    // Example: if the stored soundSetting equals the third array entry, that row is marked
    // selected and currentlySelectedIndex becomes 2.
    for (i in mData.indices) {
      val alarmItemData = AlarmSoundItemData()
      alarmItemData.setAlarmSoundName(mData[i])
      alarmItemData.isSelected.set(false)
      alarmItemData.setAlarmSoundIndex(i)
      // Rows are added only inside this block, so when the config has no value the list stays
      // empty.
      alarmConfigurationViewModel.alarmConfig.value?.let {
        if (mData[i] == it.soundSetting) {
          currentlySelectedIndex = i
          alarmItemData.isSelected.set(true)
        }
        (mAlarmToneList as ArrayList<AlarmSoundItemData>).add(alarmItemData)
      }
    }
    populateAdapter()
  }

}
