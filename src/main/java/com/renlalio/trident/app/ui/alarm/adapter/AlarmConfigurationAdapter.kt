package com.renlalio.trident.app.ui.alarm.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.glucose2.AlarmType
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.core.appConfig.AlarmConfig

/** One row per alarm configuration: the alarm's name and whether it is on; a tap selects it. */
class AlarmConfigurationAdapter(
    private val context: Context,
    private val clickListener: ClickListener,
    private val alarmConfigs: List<AlarmConfig>
) : RecyclerView.Adapter<AlarmConfigurationAdapter.ViewHolder>() {

    interface ClickListener {
        fun onItemSelected(alarmConfig: AlarmConfig?)
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtAlarmName: TextView = view.findViewById(R.id.txtAlarmName)
        val txtAlarmStatus: TextView = view.findViewById(R.id.txtAlarmStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.alarm_configuration_item, parent, false))

    override fun getItemCount(): Int = alarmConfigs.size

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val alarmConfig = alarmConfigs[position]
        val name = when (AlarmType.fromValue(alarmConfig.alarmType)) {
            AlarmType.fixedLowGlucose -> R.string.alarm_serious_low_glucose
            AlarmType.lowGlucose -> R.string.alarm_low_glucose
            AlarmType.highGlucose -> R.string.alarm_high_glucose
            AlarmType.signalLoss -> R.string.alarm_signal_loss
            null -> R.string.alarms
        }
        holder.txtAlarmName.setText(name)
        holder.txtAlarmStatus.setText(if (alarmConfig.enabled == true) R.string.alarm_status_on else R.string.alarm_status_off)
        holder.itemView.setOnClickListener { clickListener.onItemSelected(alarmConfig) }
    }
}
