/*
 * Binds the note form's fields to streams held in NotesEntryViewModel, turning each value into a
 * field error, a hint or a button's enabled state, and collects all of them in the view lifecycle
 * scope. Carb text is checked against a describer built from the current carb unit, insulin doses
 * against fixed limits, and the comment against TextChecks.
 */
package com.renlalio.trident.app.ui.logbook.view

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.lifecycleScope
import com.renlalio.trident.app.ui.widgets.ItemAdapterBase
import com.renlalio.trident.app.util.NumberParser
import com.freestylelibre3.app.es.R
import dagger.hilt.android.AndroidEntryPoint
import databinding.NotesEntryFragmentBinding
import exercise.ExerciseSubtype
import exercise.ExerciseType
import labels.ExerciseSubtypeLabels
import units.CarbUnit
import validation.BooleanCheck
import validation.CarbRange
import validation.TextChecks

/**
 * Hilt injection is needed for the view model below to be provided.
 */
@AndroidEntryPoint
class NotesEntryFragment : Fragment(R.layout.notes_entry_fragment) {

    private lateinit var binding: NotesEntryFragmentBinding

    /**
     * Scoped to this fragment, so its state outlives view recreation.
     */
    private val viewModel: NotesEntryViewModel by viewModels()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        binding = NotesEntryFragmentBinding.bind(view)

        // Marker value meaning "field is valid"; the field's error is cleared instead of shown
        val noError = "noError"
        // Collectors started in this scope end when the view is destroyed.
        val coroutineScope = viewLifecycleOwner.lifecycleScope

        // Labels exercise types and subtypes through string resources.
        val exerciseTypeAdapter = object : ItemAdapterBase<ExerciseType>(context!!, ExerciseType::class.java) {
            override fun toLabel(item: ExerciseType): String {
                return getString(item.toLabelRes())
            }
        }
        val exerciseSubtypeAdapter = object : ItemAdapterBase<ExerciseSubtype>(context!!, ExerciseSubtype::class.java) {
            override fun toLabel(item: ExerciseSubtype): String {
                return getString(ExerciseSubtypeLabels.labelRes(item))
            }
        }

        // Picking an item from the exercise-type list fills lblExercise from the subtype adapter;
        // the hasSubtypes lambda returns true for every type.
        binding.edtFoodMeal.setAdapter(exerciseTypeAdapter)
        binding.edtFoodMeal.setOnItemClickListener(
            createItemClickListener(
                editText = binding.lblExercise,
                adapter = exerciseSubtypeAdapter,
                hasSubtypes = { exerciseType: ExerciseType -> true }
            )
        )

        // A fresh describer is made for each emitted unit, and the pattern and range checks below
        // read from it.
        val carbUnitDescriber = viewModel.carbUnit.mapValue { unit: CarbUnit -> CarbUnitDescriber.create(unit) }
        val trimmedCarbText = viewModel.foodCarb.mapValue(CharSequence::toString).mapValue(String::trim)

        // btnSaveCarbValues is enabled when the trimmed carb text is empty or matches the unit's
        // pattern, after the result passes through BooleanCheck.check.
        trimmedCarbText
            .combineStates(carbUnitDescriber) { carbText: String, describer: CarbUnitDescriber ->
                TextChecks.isEmptyText(carbText) || Regex(describer.pattern()).matches(carbText)
            }
            .mapValue { it: Boolean -> BooleanCheck.check(it) }
            .launchWhenStarted(
                coroutineScope = coroutineScope,
                collector = binding.btnSaveCarbValues::setEnabled,
                distinct = true
            )

        // -1.0 stands for an empty or unparsable entry, which counts as valid
        val carbInRange = trimmedCarbText
            .mapValue { s: String -> NumberParser.parse(s) ?: -1.0 }
            .combineStates(viewModel.carbUnit.mapValue { carbUnit: CarbUnit -> CarbUnitDescriber.create(carbUnit).range() }) { carb: Double, carbRange: CarbRange<Double> ->
                carb == -1.0 || carbRange.contains(carb)
            }
        // The view model's message is shown only when the value lies outside the range; otherwise
        // noError clears the error.
        viewModel.carbErrorMessage
            .combineStates(carbInRange) { errorMessage: Any, valid: Boolean -> if (valid) noError else errorMessage }
            .launchWhenStarted(
                coroutineScope = coroutineScope,
                collector = { s: Any ->
                    if (s == noError) {
                        binding.edtFoodCarb.setError(null)
                    } else {
                        binding.edtFoodCarb.setError(s.toString())
                    }
                },
                distinct = true
            )

        // The carb field's hint follows the unit's resource id.
        viewModel.carbUnit
            .mapValue { carbUnit: CarbUnit -> CarbUnitDescriber.create(carbUnit).resourceId() }
            .launchWhenStarted(
                coroutineScope = coroutineScope,
                collector = binding.edtFoodCarb::setHint,
                distinct = true
            )

        // A dose passes when the field is empty or unparsable (-1.0), or when it lies above 0 and
        // up to 200: 0 fails, 200 passes, 200.5 fails. The slow dose below must also be a multiple
        // of 0.5, so 12.5 passes and 12.3 fails.
        viewModel.fastInsulin
            .mapValue { s: CharSequence -> NumberParser.parse(s.toString()) ?: -1.0 }
            .mapValue { d: Double -> d == -1.0 || d > 0.0 && d <= 200.0 }
            .mapValue { valid: Boolean -> if (valid) noError else getString(R.string.insulinDoseError, 200) }
            .launchWhenStarted(
                coroutineScope = coroutineScope,
                collector = { s: String ->
                    if (s == noError) {
                        binding.edtFastInsulinField.setError(null)
                    } else {
                        binding.edtFastInsulinField.setError(s)
                    }
                },
                distinct = true
            )

        // Long-acting insulin is entered in half units
        viewModel.slowInsulin
            .mapValue { s: CharSequence -> NumberParser.parse(s.toString()) ?: -1.0 }
            .mapValue { d: Double -> d == -1.0 || d > 0.0 && d <= 200.0 && d % 0.5 == 0.0 }
            .mapValue { valid: Boolean -> if (valid) noError else getString(R.string.insulinDoseError, 200) }
            .launchWhenStarted(
                coroutineScope = coroutineScope,
                collector = { s: String ->
                    if (s == noError) {
                        binding.edtSlowInsulinField.setError(null)
                    } else {
                        binding.edtSlowInsulinField.setError(s)
                    }
                },
                distinct = true
            )

        val editComments = binding.edtComments
        // Validity is read from the field's current text rather than the emitted value, and it
        // enables btnSaveFoodValues.
        viewModel.comments
            .mapValue { it: CharSequence -> TextChecks.isValidComment(editComments.text.toString()) }
            .launchWhenStarted(
                coroutineScope = coroutineScope,
                collector = binding.btnSaveFoodValues::setEnabled,
                distinct = true
            )
    }
}
