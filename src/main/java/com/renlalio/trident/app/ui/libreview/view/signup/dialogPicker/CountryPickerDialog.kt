/*
 * Shows a list of KeyCode entries inside an AlertDialog, titled with the place-of-birth string,
 * with a search field that narrows the list. The picked entry reaches the caller through
 * CountryPickerAdapter's OnCountrySelectedListener. newInstance stores the list and listener
 * before any view exists. onCreateDialog then builds an empty AlertDialog, and onCreateView
 * inflates the layout, sets it as that dialog's view and wires the RecyclerView and filter in
 * setupViews. The filter text is written to the saved state and read back in onCreate, so
 * setupViews can put it back into the field.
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
import com.renlalio.trident.app.ui.libreview.adapter.CountryPickerAdapter
import com.renlalio.trident.app.ui.libreview.data.KeyCode
import com.renlalio.trident.app.ui.widgets.abbott.AbbottTextView
import com.freestylelibre3.app.es.R

class CountryPickerDialog : DialogFragment() {

    private var stringPickerView: RecyclerView? = null
    private var stringArrayAdapter: CountryPickerAdapter? = null
    private var edtFilterView: EditText?= null
    /**
     * Set from the saved state in onCreate. When it is null or empty, the field keeps whatever the
     * layout inflated.
     */
    private var savedFilterString: String?= null
    /**
     * Handed to the adapter in setupViews. It stays empty if setStringArray is never called.
     */
    private var stringArray: ArrayList<KeyCode> = ArrayList()
    /**
     * This has no default, so setStringArray must receive a non-null listener before setupViews
     * runs. Otherwise reading it there throws UninitializedPropertyAccessException.
     */
    private lateinit var onStringSetListener: CountryPickerAdapter.OnCountrySelectedListener

    private fun setupViews(view: View) {
        stringPickerView = view.findViewById(R.id.selectStringDialogRecyclerview)

        stringArrayAdapter =
            CountryPickerAdapter(
                this.stringArray,
                onCountrySelectedListener = this.onStringSetListener
            )

        stringPickerView?.adapter = stringArrayAdapter
        stringPickerView?.layoutManager = LinearLayoutManager(requireActivity())

        val stringFilterLayout: View? = view.findViewById(R.id.stringFilterLayout)
        val wheelHeader: AbbottTextView = view.findViewById(R.id.txtCountSearchTitle)
        wheelHeader.text = resources.getText(R.string.placeOfBirth)
        edtFilterView = view.findViewById(R.id.edtStringFilter)

        // The text goes back in before the TextWatcher below is attached, so this insertion on its
        // own does not run the adapter filter.
        if(savedFilterString!=null && savedFilterString!!.isNotEmpty()){
            edtFilterView?.text?.clear()
            edtFilterView?.text?.insert(0, savedFilterString)
        }

        edtFilterView?.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Leading and trailing spaces are dropped, so typing " ab " filters with "ab". A
                // cleared field passes an empty string.
                val filterString = s?.trim().toString()
                stringArrayAdapter?.filter?.filter(filterString)
            }

        })
        stringFilterLayout?.visibility = View.VISIBLE

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog starts with no content. onCreateView later casts it to AlertDialog and sets
        // the inflated layout as its view.
        var builder = AlertDialog.Builder(this.requireContext())
        var dialog = builder.create()

        return dialog
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // On a configuration change the old children are removed and onCreateView runs again with
        // the root as container. This re-inflates the layout, builds a new adapter from
        // stringArray and re-applies savedFilterString.
        val rootView: ViewGroup? = this.getView() as ViewGroup?
        if (rootView != null) {
            rootView.removeAllViewsInLayout()
            rootView.addView(onCreateView(requireActivity().layoutInflater, rootView, null))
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
        // With attachToRoot true, inflate returns the container when one is given and the inflated
        // root otherwise. That returned view goes to the dialog and to setupViews.
        var view = inflater.inflate(
            R.layout.country_dialog_picker,
            container,
            true
        )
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
        // The text is stored under FILTER_SETTING so onCreate can pass it to setupViews when the
        // fragment is rebuilt.
        outState.putString(FILTER_SETTING, edtFilterView?.text.toString())
    }

    companion object {

        private const val FILTER_SETTING: String = "filter_setting"

        /**
         * The callback is non-null here, so the lateinit listener is always set before the view is
         * created.
         */
        fun newInstance(stringArray: ArrayList<KeyCode>, callback: CountryPickerAdapter.OnCountrySelectedListener): CountryPickerDialog {
            var dialog = CountryPickerDialog()
            dialog.setStringArray(
                stringArray,
                onStringSetListener = callback
            )
            return dialog
        }
    }

     fun setStringArray(stringArray: ArrayList<KeyCode>, onStringSetListener: CountryPickerAdapter.OnCountrySelectedListener?){
        this.stringArray = stringArray
        // A null listener leaves any earlier one unchanged.
        if(onStringSetListener!=null)this.onStringSetListener =
            onStringSetListener
    }


}
