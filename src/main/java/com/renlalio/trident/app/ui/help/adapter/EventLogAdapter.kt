package com.renlalio.trident.app.ui.help.adapter

import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.glucose.EventLogEntry
import com.freestylelibre3.app.es.R

/** Shows each event log entry as one row: when it happened and its text. */
class EventLogAdapter : RecyclerView.Adapter<EventLogAdapter.ViewHolder>() {

    private var events: List<EventLogEntry> = emptyList()

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.eventDate)
        val body: TextView = view.findViewById(R.id.eventBody)
    }

    fun submitEvents(events: List<EventLogEntry>) {
        this.events = events
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.event_log_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val event = events[position]
        holder.date.text = DateFormat.getDateFormat(holder.itemView.context).format(event.date) + " " +
            DateFormat.getTimeFormat(holder.itemView.context).format(event.date)
        holder.body.text = event.body
    }

    override fun getItemCount(): Int = events.size
}
