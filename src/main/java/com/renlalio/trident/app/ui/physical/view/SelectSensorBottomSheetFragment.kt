/*
 * A bottom sheet offering two sensor choices. Each choice dismisses the sheet and navigates to the
 * same tutorial destination; the second also passes IS_TWO_PIECE_APPLICATOR_TUTORIAL as true. The
 * close button only dismisses the sheet.
 */
package com.renlalio.trident.app.ui.physical.view

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.navigation.fragment.findNavController
import databinding.SelectSensorBottomSheetBinding
import com.renlalio.trident.app.util.navigateTo
import com.freestylelibre3.app.es.R
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

class SelectSensorBottomSheetFragment : BottomSheetDialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Passes the value from the getTheme override, so the dialog is styled with
        // BottomSheetDialogTheme.
        return BottomSheetDialog(requireContext(), theme)
    }

    private lateinit var binding: SelectSensorBottomSheetBinding

    /**
     * Lazy because findNavController needs the fragment attached to a navigation host; it is
     * resolved on the first tap.
     */
    private val navController by lazy {
        findNavController()
    }

    override fun getTheme(): Int {
        return R.style.BottomSheetDialogTheme
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding =
            SelectSensorBottomSheetBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Set once the dialog exists; the safe calls skip this when the fragment is shown without
        // a dialog.
        dialog?.window?.attributes?.windowAnimations = R.style.BottomSheetDialogAnimation
        binding.freestyleSensor.setOnClickListener {
            dismiss()
            // Navigates without arguments, which is the only difference from the two-piece choice
            // below.
            navController.navigateTo(
                R.id.applySensorTutorialFragment
            )
        }
        binding.closeSelectSensorBottomDialog.setOnClickListener {
            dismiss()
        }
        binding.freestyleSelectSensor.setOnClickListener {
            dismiss()
            navController.navigateTo(
                R.id.applySensorTutorialFragment, Bundle().apply {
                    putBoolean("IS_TWO_PIECE_APPLICATOR_TUTORIAL", true)
                }
            )
        }
    }

}
