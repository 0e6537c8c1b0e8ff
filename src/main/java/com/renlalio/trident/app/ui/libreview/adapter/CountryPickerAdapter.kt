/*
 * Shows a searchable list of country KeyCodes in a RecyclerView and reports the tapped entry to a
 * listener. The Filter replaces the shared filtered list and then refreshes the view. Counting,
 * binding and clicks all read that filtered list, so positions always refer to the current search
 * result rather than the full list.
 */
package com.renlalio.trident.app.ui.libreview.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import bindings.CountryPickerItemBinding
import com.renlalio.trident.app.ui.libreview.data.KeyCode
import com.freestylelibre3.app.es.R
import java.util.Locale

/**
 * Class that converts a list into a view for a RecyclerView item. It also dynamically filters
 * through the list as the search term changes, updating the RecyclerView subsequently.
 *
 * Implements the Filterable interface to implement the filtering of the RecyclerView.
 *
 * @property countryList The list of countries.
 */
class CountryPickerAdapter(internal val countryList: ArrayList<KeyCode>,
                           private val onCountrySelectedListener: OnCountrySelectedListener) :
    RecyclerView.Adapter<CountryPickerAdapter.CountryViewHolder>(), Filterable {

  /**
   * Reassigned on every view holder creation, so it holds only the most recently inflated row.
   */
  private lateinit var countryRowBinding: CountryPickerItemBinding
  /**
   * Starts as a copy of the full list, so every country shows before any search.
   */
  private var stringListFiltered: ArrayList<KeyCode> = ArrayList(countryList)

  override fun getFilter(): Filter {
    return object : Filter() {
      /**
       * Matches case-insensitively on any substring of the key: "AR" keeps "Argentina" and
       * "Qatar". Null or empty text restores a full copy.
       */
      override fun performFiltering(charSequence: CharSequence?): FilterResults {
        val searchString: String = charSequence?.toString()?.lowercase(Locale.ROOT) ?: ""
        val filtered: ArrayList<KeyCode> = if (searchString.isEmpty()) {
          ArrayList(countryList)
        } else {
          countryList.filterTo(
              ArrayList()) {
            it.key.lowercase(Locale.ROOT).contains(searchString)
          }
        }
        val filterResults = FilterResults()
        filterResults.values = filtered
        return filterResults
      }

      override fun publishResults(charSequence: CharSequence?, filterResults: FilterResults?) {
        // Null filter values leave an empty list, so the picker shows no rows.
        stringListFiltered = if (filterResults?.values == null) ArrayList() else
          filterResults.values as ArrayList<KeyCode>
        notifyDataSetChanged()
      }
    }
  }

  /**
   * The position indexes the filtered list, so the listener receives the country shown in that
   * row.
   */
  private fun onItemClicked(pos: Int, view: View) {
    onCountrySelectedListener.onCountrySelected(stringListFiltered[pos])
  }

  override fun getItemCount(): Int {
    return stringListFiltered.size
  }

  override fun onBindViewHolder(viewHolder: CountryViewHolder, position: Int) {
    viewHolder.txtCountryView.text = stringListFiltered[position].key
    viewHolder.itemView.setOnClickListener { onItemClicked(position, it) }
  }

  override fun onCreateViewHolder(viewGroup: ViewGroup, position: Int): CountryViewHolder {
    countryRowBinding = CountryPickerItemBinding.inflate(
        LayoutInflater.from(viewGroup.context), viewGroup, false)
    val view: View = countryRowBinding.root
    return CountryViewHolder(view)
  }

  /**
   * Interface to provide a callback for when the user has selected a country on the picker
   */
  interface OnCountrySelectedListener {
    fun onCountrySelected(selectedCountryKeycode: KeyCode)
  }

  class CountryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Each row exposes its country-name text view, found by id once when the holder is created.
     */
    val txtCountryView: TextView = view.findViewById(R.id.txtCountryFilterName)
  }
}
