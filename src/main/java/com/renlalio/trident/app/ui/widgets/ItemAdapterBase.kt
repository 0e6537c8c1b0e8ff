package com.renlalio.trident.app.ui.widgets

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

/** Spinner adapter over every constant of an enum, each shown by its label. */
open class ItemAdapterBase<T : Enum<T>>(context: Context, type: Class<T>) :
    ArrayAdapter<T>(context, android.R.layout.simple_spinner_item, type.enumConstants!!.toList()) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    open fun toLabel(item: T): String = item.name

    override fun getItem(position: Int): T = super.getItem(position)!!

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        label(super.getView(position, convertView, parent), position)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        label(super.getDropDownView(position, convertView, parent), position)

    private fun label(view: View, position: Int): View {
        (view as TextView).text = toLabel(getItem(position))
        return view
    }
}
