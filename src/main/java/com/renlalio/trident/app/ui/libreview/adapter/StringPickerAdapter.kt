/*
 * Presents KeyCode items as a searchable RecyclerView picker and hands the tapped item to a
 * listener. Typing runs the Filter, which rebuilds the filtered list and redraws the rows. Item
 * count, binding and click handling all read that one filtered list, so a row position always
 * means an index into the latest search result.
 */
package com.renlalio.trident.app.ui.libreview.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bindings.StringPickerBinding
import com.renlalio.trident.app.ui.libreview.data.KeyCode
import com.freestylelibre3.app.es.R
import java.util.Locale

/**
 * Class that converts a list of KeyCode items into a view for a RecyclerView item. It also dynamically filters
 * through the list as the search term changes, updating the RecyclerView subsequently.
 *
 * Implements the Filterable interface to implement the filtering of the RecyclerView.
 *
 * @property arrayList The list of items.
 */
class StringPickerAdapter(internal val arrayList: ArrayList<KeyCode>,
                          private val onStringSelectedListener: OnStringSelectedListener) :
    RecyclerView.Adapter<StringPickerAdapter.StringViewHolder>(), Filterable {

  /**
   * Overwritten by each onCreateViewHolder call, so it refers only to the last row inflated.
   */
  private lateinit var arrayRowBinding: StringPickerBinding
  /**
   * Begins as a full copy of the items, so an unsearched picker lists everything.
   */
  private var stringListFiltered: ArrayList<KeyCode> = ArrayList(arrayList)

  override fun getFilter(): Filter {
    return object : Filter() {
      override fun performFiltering(charSequence: CharSequence?): FilterResults {
        // The key must contain the search text, ignoring case under Locale.ROOT: "de" keeps
        // "Deutsch" and "Andes". A null or blank query brings back a copy of every item.
        val searchString: String = charSequence?.toString()?.lowercase(Locale.ROOT) ?: ""
        val filteredList: ArrayList<KeyCode> = if (searchString.isEmpty()) {
          ArrayList(arrayList)
        } else {
          arrayList.filterTo(ArrayList()) {
            it.key.lowercase(Locale.ROOT).contains(searchString)
          }
        }
        val filterResults = FilterResults()
        filterResults.values = filteredList
        return filterResults
      }

      override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
        // Missing results become an empty list rather than the previous rows.
        stringListFiltered = if (filterResults?.values == null) ArrayList() else
          filterResults.values as ArrayList<KeyCode>
        notifyDataSetChanged()
      }
    }
  }

  /**
   * The item handed over comes from the filtered list at the tapped position, matching what the
   * row displays.
   */
  private fun onItemClicked(pos: Int, view: View) {
    onStringSelectedListener.onStringSelected(stringListFiltered[pos])
  }

  override fun getItemCount(): Int {
    return stringListFiltered.size
  }

  override fun onBindViewHolder(viewHolder: StringViewHolder, position: Int) {
    viewHolder.txtView.text = stringListFiltered[position].key
    viewHolder.itemView.setOnClickListener { onItemClicked(position, it) }
  }

  override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): StringViewHolder {
    arrayRowBinding =
        StringPickerBinding.inflate(LayoutInflater.from(viewGroup.context), viewGroup, false)
    val view: View = arrayRowBinding.root
    return StringViewHolder(view)
  }

  /**
   * Interface to provide a callback for when the user has selected an item on the picker
   */
  interface OnStringSelectedListener {
    fun onStringSelected(selectedKeycode: KeyCode)
  }

  class StringViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Holds the row's text view, found by id once per holder.
     */
    val txtView: TextView = view.findViewById(R.id.txtPickerFilterName)
  }
}
