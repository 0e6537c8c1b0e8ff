package com.renlalio.trident.app.ui.alarm.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RadioButton
import androidx.recyclerview.widget.RecyclerView
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.ui.alarm.model.AlarmSoundItemData

/** The alarm tones as a single-choice list; a tap selects the tone and reports it. */
class AlarmSoundAdapter(
    private val alarmSounds: List<AlarmSoundItemData>,
    private val clickListener: ClickListener,
    private var selectedIndex: Int
) : RecyclerView.Adapter<AlarmSoundAdapter.ViewHolder>() {

    interface ClickListener {
        fun onSoundSelected(selectedAlarmSound: AlarmSoundItemData?)
    }

    class ViewHolder(val radioButton: RadioButton) : RecyclerView.ViewHolder(radioButton)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.alarm_sound_item, parent, false) as RadioButton)

    override fun getItemCount(): Int = alarmSounds.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val alarmSound = alarmSounds[position]
        holder.radioButton.text = alarmSound.getAlarmSoundName()
        holder.radioButton.isChecked = position == selectedIndex
        holder.radioButton.setOnClickListener {
            alarmSounds.forEach { it.isSelected.set(false) }
            alarmSound.isSelected.set(true)
            val previous = selectedIndex
            selectedIndex = holder.bindingAdapterPosition
            notifyItemChanged(previous)
            notifyItemChanged(selectedIndex)
            clickListener.onSoundSelected(alarmSound)
        }
    }
}
