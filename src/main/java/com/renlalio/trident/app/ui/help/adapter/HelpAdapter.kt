package com.renlalio.trident.app.ui.help.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.freestylelibre3.app.es.R
import model.HelpItem

/** Shows each help entry's title as one row of the help menu list. */
class HelpAdapter(private val items: List<HelpItem>) : RecyclerView.Adapter<HelpAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.helpItemTitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.help_item, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.title.text = items[position].title
    }

    override fun getItemCount(): Int = items.size
}
