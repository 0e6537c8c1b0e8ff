/*
 * Shows a list of KeyCode entries inside an AlertDialog, and the picked entry reaches the caller
 * through StringPickerAdapter's OnStringSelectedListener. isFilterable, set by newInstance,
 * decides what setupViews builds. When true, the search field is shown under the place-of-birth
 * title and its trimmed text drives the adapter's filter. When false, the field is hidden and the
 * gender title is used. The dialog lifecycle matches a plain picker: an empty AlertDialog from
 * onCreateDialog gets the inflated layout in onCreateView, and the filter text moves through the
 * saved state between onSaveInstanceState and onCreate.
 */
package com.renlalio.trident.app.ui.libreview.view.signup.dialogPicker

import android.app.Dialog
import android.content.res.Configuration
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.ui.libreview.adapter.StringPickerAdapter
import com.renlalio.trident.app.ui.libreview.data.KeyCode
import com.renlalio.trident.app.ui.widgets.abbott.AbbottTextView
import com.freestylelibre3.app.es.R

class StringPickerDialog : DialogFragment() {

    /**
     * Read only in setupViews, where it chooses the title and whether the filter is shown. When it
     * is false, edtFilterView is never looked up and stays null.
     */
    private var isFilterable: Boolean = false
    private var stringPickerView: RecyclerView? = null
    private var stringArrayAdapter: StringPickerAdapter? = null
    private var edtFilterView: EditText?= null
    private var pickerRootView: ViewGroup? = null
    /**
     * Restored in onCreate but applied only when isFilterable is true.
     */
    private var savedFilterString: String?= null
    private var stringArray: ArrayList<KeyCode> = ArrayList()
    /**
     * There is no default value, so the listener must be set through setStringArray before the
     * view is created. Otherwise setupViews throws UninitializedPropertyAccessException.
     */
    private lateinit var onStringSetListener: StringPickerAdapter.OnStringSelectedListener

    private fun setupViews(view: View) {
        stringPickerView = view.findViewById(R.id.selectStringDialogRecyclerview)

        // A new adapter is built on every call, including re-runs from onConfigurationChanged, so
        // any earlier filter state in the adapter is not kept.
        stringArrayAdapter =
            StringPickerAdapter(
                this.stringArray,
                onStringSelectedListener = this.onStringSetListener
            )

        stringPickerView?.adapter = stringArrayAdapter
        stringPickerView?.layoutManager = LinearLayoutManager(requireActivity())

        val stringFilterLayout: View? = view.findViewById(R.id.stringFilterLayout)
        val wheelHeader: AbbottTextView = view.findViewById(R.id.txtCountSearchTitle)
        if (isFilterable) {
            wheelHeader.text = resources.getText(R.string.placeOfBirth)
            edtFilterView = view.findViewById(R.id.edtStringFilter)

            // The saved text is inserted before the watcher is registered, so restoring it does
            // not by itself filter the list.
            if(savedFilterString!=null && !savedFilterString!!.isEmpty()){
                edtFilterView?.text?.clear()
                edtFilterView?.text?.insert(0, savedFilterString)
            }

            edtFilterView?.addTextChangedListener(object : TextWatcher {
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    // Trimming means " ab " is matched as "ab". Clearing the field sends an empty
                    // string to the adapter filter.
                    var filterString = s?.trim().toString()
                    stringArrayAdapter?.filter?.filter(filterString)
                }

            })
            stringFilterLayout?.visibility = View.VISIBLE

        } else {
            // GONE removes the filter row from layout entirely instead of just hiding it.
            stringFilterLayout?.visibility = View.GONE
            wheelHeader.text = resources.getText(R.string.gender)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // No content is given here. onCreateView casts this dialog to AlertDialog and calls
        // setView, so the two methods depend on each other.
        var builder = AlertDialog.Builder(this.requireContext())
        var dialog = builder.create()

        return dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // On a configuration change, existing children are cleared and onCreateView is run again
        // with the root as container. The whole view tree and adapter are rebuilt from the stored
        // fields.
        val rootView: ViewGroup? = pickerRootView
        if (rootView != null) {
            rootView.removeAllViewsInLayout()
            onCreateView(requireActivity().layoutInflater, rootView, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if(savedInstanceState != null){
            savedFilterString = savedInstanceState.getString(FILTER_SETTING)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Because attachToRoot is true, inflate returns the container when one is passed and the
        // inflated root when it is null. That view is what setupViews searches.
        var view = inflater.inflate(
            R.layout.dialog_picker,
            container,
            true
        )
        pickerRootView = view as? ViewGroup
        (dialog as AlertDialog).setView(view)
        setupViews(view)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onPause() {

        // dismisses the dialog
        dismiss()
        super.onPause()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The text is saved under FILTER_SETTING so onCreate can read it back into
        // savedFilterString.
        outState.putString(FILTER_SETTING, edtFilterView?.text.toString())
    }

    companion object {

        private const val FILTER_SETTING: String = "filter_setting"

        /**
         * All three values reach setStringArray together, and the callback is non-null, so the
         * lateinit listener is set.
         */
        fun newInstance(stringArray: ArrayList<KeyCode>, isFilterable: Boolean, callback: StringPickerAdapter.OnStringSelectedListener): StringPickerDialog {
            var dialog = StringPickerDialog()
            dialog.setStringArray(
                stringArray,
                isFilterable,
                onStringSetListener = callback
            )
            return dialog
        }
    }

    /**
     * This can also be called on an existing instance, but only before its views are built,
     * because setupViews reads all three values. A null listener keeps the previous one.
     */
    fun setStringArray(stringArray: ArrayList<KeyCode>, filterable: Boolean, onStringSetListener: StringPickerAdapter.OnStringSelectedListener?){
        this.stringArray = stringArray
        this.isFilterable = filterable
        if(onStringSetListener!=null)this.onStringSetListener = onStringSetListener
    }


}
