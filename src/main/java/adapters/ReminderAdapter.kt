package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.freestylelibre3.app.es.R
import com.renlalio.trident.app.database.managers.ReminderManager
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import com.renlalio.trident.app.ui.reminders.view.ReminderListener
import dateformat.DateFormatter
import org.joda.time.DateTime
import reminders.ReminderAlarmHelper

/** Rows of alarm reminders: time and label, an on/off switch (saved and its alarm set or cancelled here) and a delete button. */
class ReminderAdapter(
    private val context: Context,
    private var items: MutableList<ReminderEntity>,
    private val listener: ReminderListener,
) : RecyclerView.Adapter<ReminderAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val txtReminderTime: TextView = view.findViewById(R.id.txtReminderTime)
        val txtReminderDescription: TextView = view.findViewById(R.id.txtReminderDescription)
        val reminderSwitch: CompoundButton = view.findViewById(R.id.reminderSwitch)
        val btnDeleteReminder: ImageButton = view.findViewById(R.id.btnDeleteReminder)
    }

    fun setItems(reminders: MutableList<ReminderEntity>) {
        items = reminders
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.reminder_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val reminder = items[position]
        holder.txtReminderTime.text = DateFormatter.format(context, DateTime(reminder.zonedFiringTime.time), 1)
        holder.txtReminderDescription.text = reminder.description
        holder.reminderSwitch.setOnCheckedChangeListener(null)
        holder.reminderSwitch.isChecked = reminder.enabled
        holder.reminderSwitch.setOnCheckedChangeListener { _, isChecked ->
            reminder.enabled = isChecked
            ReminderManager.update(reminder)
            if (isChecked) ReminderAlarmHelper.schedule(context, reminder) else ReminderAlarmHelper.cancel(context, reminder)
            listener.onAlarmToggled(isChecked, reminder)
        }
        holder.itemView.setOnClickListener { listener.onReminderEditRequested(reminder) }
        holder.btnDeleteReminder.setOnClickListener {
            val index = items.indexOf(reminder)
            if (index >= 0) {
                items.removeAt(index)
                notifyItemRemoved(index)
            }
            listener.onReminderListChanged(reminder)
        }
    }
}
