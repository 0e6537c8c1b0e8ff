/*
 * Shows the form for adding or editing a logbook note made of food, fast and slow insulin,
 * exercise and a comment, then returns the user to the screen named in its arguments.
 * onViewCreated reads the date, source page, edit flag and note id from the arguments and then
 * builds each section, whose check boxes become shared Rx streams. bindValidationObservables
 * combines those streams with the field text into error messages and the Done button's enabled
 * state, so every section must be set up before it runs. In edit mode the stored note fills the
 * form after the streams are bound. Saving and deleting go through LogbookViewModel, and its
 * NoteSaved and NoteDeleted events drive the navigation back.
 */
package com.renlalio.trident.app.ui.logbook.view

import android.text.TextUtils
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.format.DateUtils
import android.text.method.DigitsKeyListener
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.activity.addCallback
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.NavHostFragment
import banner.BannerReason
import app.units2.CarbUnit
import app.glucose2.GlucoseReading
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.database.RealmDatabaseConfig as DataRecord
import com.renlalio.trident.app.database.managers.NotesManager
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.frameworks.eventbus.EventBus
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.AnalyticsKeys
import com.renlalio.trident.app.ui.home.viewmodel.ScanBannerViewModel
import com.renlalio.trident.app.ui.logbook.viewModel.LogbookViewModel
import com.renlalio.trident.app.ui.logbook.viewModel.toDateTime
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.ui.widgets.ItemAdapterBase
import com.renlalio.trident.app.ui.widgets.abbott.AbbottButtonView
import com.renlalio.trident.app.upload.libreView.LVDataUploadEvent
import com.renlalio.trident.app.util.NavigationHelper
import com.renlalio.trident.app.util.NumberParser
import com.renlalio.trident.app.util.TimeZoneUtil
import com.renlalio.trident.app.util.navigateWithArgs
import com.freestylelibre3.app.es.R
import com.trello.rxlifecycle2.android.RxLifecycleAndroid
import databinding.NotesEntryFragmentBinding
import formatting.CarbUnitDescriberProvider
import formatting.NoteValueFormatter
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.BiFunction
import io.reactivex.subjects.BehaviorSubject
import formatters.MealTypeLabels
import notes.MealType
import notes.ExerciseType
import notes.NoteType
import org.joda.time.DateTime
import org.joda.time.DateTimeZone
import rx.ObservableLogic
import com.jakewharton.rxbinding2.view.RxView
import com.jakewharton.rxbinding2.widget.RxCompoundButton
import com.jakewharton.rxbinding2.widget.RxTextView
import java.text.DecimalFormat
import java.time.ZonedDateTime

class NotesEntryFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * The nullable disposables are assigned only in bindValidationObservables; the lateinit ones
     * are assigned by the section setup methods, and onDestroy reads them without a null check, so
     * those setup methods must have run by then.
     */
    private var disposableCombineLatest: Disposable? = null
    private var disposableLogicObservable: Disposable? = null
    private lateinit var disposableFastInsulinIsSelected: Disposable
    private lateinit var disposableSlowInsulinIsSelected: Disposable
    private lateinit var disposableFoodIsSelected: Disposable
    private lateinit var disposableFoodTypeIsSelected: Disposable
    private lateinit var disposableExerciseIsSelected: Disposable
    private lateinit var disposableExerciseType: Disposable
    private lateinit var disposableTextChanges: Disposable
    private var disposableFastInsulinValid: Disposable? = null
    private var disposableSlowInsulinValid: Disposable? = null
    private lateinit var disposableCarbUnit1: Disposable
    private lateinit var disposableCarbUnit2: Disposable

    /**
     * Shared check-box streams: replay(1).refCount() lets a section's visibility subscriber and
     * the later validation chains share one listener, and any late subscriber gets the latest
     * checked state at once.
     */
    private lateinit var foodIsSelected: Observable<Boolean>
    private lateinit var fastInsulinIsSelected: Observable<Boolean>
    private lateinit var slowInsulinIsSelected: Observable<Boolean>
    private lateinit var exerciseIsSelected: Observable<Boolean>
    /**
     * Set in setupCommentField and read with !! in bindValidationObservables, so setupCommentField
     * has to run first.
     */
    private var commentIsSet: Observable<Boolean>? = null

    /**
     * Entity handed to the view model on submit: it stays null when adding, and when editing it is
     * the loaded note marked as deleted.
     */
    private var currentNotesEntity: NotesEntity? = null

    private lateinit var scanBannerViewModel: ScanBannerViewModel
    /**
     * Set only by the home branch of updateScanResultDisplay and passed on when saving; in every
     * other branch it stays null.
     */
    private var currentGlucose: GlucoseReadingEntity? = null
    /**
     * Banner state of the home screen, taken from the shared main view model in onViewCreated; it
     * stays null when the fragment has no arguments.
     */
    private var currentHomeScreenScanBannerViewModel: ScanBannerViewModel? = null

    /**
     * Read from the arguments; it picks the toolbar title, the button set, whether the stored note
     * is loaded and whether that note's reading is used.
     */
    private var isEditMode = false
    private var notesEntity: NotesEntity? = null
    /**
     * Kept as a field so the delete dialog's own button handlers can cancel it.
     */
    private var builder: AlertDialog? = null
    /**
     * Entry date from the arguments, or the current time when the argument is missing, of another
     * type, or fails to convert.
     */
    private lateinit var dateTime: DateTime
    /**
     * Tells which screen opened this form. It selects the display in updateScanResultDisplay and
     * the target of every back navigation, and the navigation methods return early while it is
     * unset.
     */
    private lateinit var sourcePage: String
    private lateinit var exerciseAdapter: ItemAdapterBase<ExerciseType>
    private lateinit var foodTypeAdapter: ItemAdapterBase<MealType>
    private var servingSize = 0f
    private var servingSizeForNote = 0f

    /**
     * Single-value unit stream that defaults to grams. setupFoodSection and populateExistingNote
     * replace it, and each stream built earlier keeps the instance it captured.
     */
    private var carbUnitObservable: Observable<CarbUnit> = Observable.just(CarbUnit.GRAMS)
    /**
     * Fed by the food-type spinner; as a BehaviorSubject it replays the last choice, starting with
     * NONE.
     */
    private val foodTypeSetting: BehaviorSubject<MealType> = BehaviorSubject.createDefault(MealType.NONE)
    private val settingsManager = SettingsManager
    private val notesEntryTAG = "NotesEntryFragment"
    private lateinit var binding: NotesEntryFragmentBinding
    private val logBookViewModel: LogbookViewModel by viewModels()
    /**
     * Fed by the exercise spinner; it starts at NONE, so the exercise time group stays hidden
     * until an intensity other than NONE is picked.
     */
    private val exerciseTypeSetting: BehaviorSubject<ExerciseType> = BehaviorSubject.createDefault(ExerciseType.NONE)
    /**
     * Turns view-model results into navigation: a saved note goes back to the source screen, and a
     * deletion goes back or to the list.
     */
    private val logbookUiObserver = Observer<LogbookViewModel.LogbookUiEvent> { event ->
        when (event) {
            is LogbookViewModel.LogbookUiEvent.NoteSaved -> event.notesEntity?.let { navigateBack(it) }
            is LogbookViewModel.LogbookUiEvent.NoteDeleted -> if (::sourcePage.isInitialized) {
                // Coming from the edit page, a deletion leads to the logbook list instead of back
                // to the deleted note; other sources go back as usual.
                if (sourcePage != SOURCE_LOG_BOOK_EDIT) {
                    navigateBack(notesEntity)
                } else {
                    navigateToLogbookList()
                }
            }
            else -> Unit
        }
    }

    /**
     * Chooses between the glucose result panel and the plain date header. The panel is shown only
     * when a reading above 0 exists and masked mode is off; in every other case the header shows
     * the date and time.
     */
    private fun updateScanResultDisplay() {

        // The config value goes through toString and then toBoolean, so only a text equal to
        // "true" (ignoring case) enables it; a null value becomes "null" and gives false.
        val altGlucoseScreensEnabledAppConfig = AppConfig.retrieveConfigurationForKey(
            AppConfigConstKeys.UserSettingsKeys.AltGlucoseScreens.toString()
        ).toString().toBoolean()

        binding.scanResultStateLayout.scanResultState.setAltGlucoseScreensEnabled(
            altGlucoseScreensEnabledAppConfig
        )

        if (sourcePage == SOURCE_LOG_BOOK_EDIT) {

            // In the edit-page branch, the reading comes from the stored note.
            if (notesEntity?.glucoseReading != null
                && notesEntity?.glucoseReading?.currentGlucose!! > 0.0
                && !logBookViewModel.isMaskedMode
            ) {
                // ViewModelProvider(this) is scoped to this fragment, so each call here returns
                // the same instance.
                scanBannerViewModel = ViewModelProvider(this).get(ScanBannerViewModel::class.java)
                scanBannerViewModel.setGlucoseReading(notesEntity?.glucoseReading)

                // A clean reading uses the view model's own classification. A reading with a
                // banner reason or sensor error has both cleared, and it is then classified by its
                // value alone through GlucoseReading(...).toGlucoseRange().
                if (scanBannerViewModel.bannerReading.bannerReason === BannerReason.None
                    && scanBannerViewModel.bannerReading.sensorError === SensorState.SensorError.SENSOR_NO_ERROR
                ) {
                    binding.scanResultStateLayout.scanResultState.setGlucoseLevelClassification(scanBannerViewModel.glucoseLevelClassification)
                } else {
                    scanBannerViewModel.bannerReading.bannerReason = BannerReason.None
                    scanBannerViewModel.bannerReading.sensorError = SensorState.SensorError.SENSOR_NO_ERROR

                    binding.scanResultStateLayout.scanResultState.setGlucoseLevelClassification(GlucoseReading(scanBannerViewModel.bannerReading).toGlucoseRange())
                }

                binding.scanResultStateLayout.scanResultTrend.setGlucoseLevelClassification(scanBannerViewModel)

                // scanBannerViewModel is initialized by now, so setDateTimeText colors the text
                // with the view model's dateTextColor.
                setDateTimeText(
                    binding.scanResultStateLayout.scanResultDate,
                    binding.scanResultStateLayout.scanResultTime,
                    dateTime
                )

                binding.noteDetailHeader.noteDetailHeaderContainer.visibility = View.GONE
                binding.scanResultStateLayout.scanResultState.visibility = View.VISIBLE
                // With no note loaded, the let yields null, which is not true, so the icon then
                // depends only on isNonActionable; alarm notes never show it.
                if (scanBannerViewModel.isNonActionable && notesEntity?.let { it.isAlarmNotesEntity!! } != true) {
                    binding.scanResultStateLayout.icNonactionable.visibility = View.VISIBLE
                } else {
                    binding.scanResultStateLayout.icNonactionable.visibility = View.GONE
                }
                return
            }

            // In masked mode the view model is created only for its classification and date color;
            // the header is still shown below.
            if (logBookViewModel.isMaskedMode) {
                scanBannerViewModel = ViewModelProvider(this).get(ScanBannerViewModel::class.java)
                binding.scanResultStateLayout.scanResultState.setGlucoseLevelClassification(scanBannerViewModel.glucoseLevelClassification)
            }

            setDateTimeText(binding.noteDetailHeader.txtNoteDate, binding.noteDetailHeader.txtNoteTime, dateTime)
            binding.noteDetailHeader.noteDetailHeaderContainer.visibility = View.VISIBLE
            binding.scanResultStateLayout.scanResultState.visibility = View.GONE
        } else if (sourcePage == SOURCE_HOME) {

            // Without a home banner the latest reading may be shown; otherwise only when the sensor has no error.
            val isVACMode = currentHomeScreenScanBannerViewModel?.bannerReading?.let {
                it.sensorError === SensorState.SensorError.SENSOR_NO_ERROR && it.bannerReason === BannerReason.None
            } ?: true

            // Edit mode uses the stored note's reading. Otherwise the latest reading is used only
            // when there is no home banner, or the banner has no error and no reason; in every
            // other case there is no reading, and the header is shown.
            val glucoseReadings = when {
                isEditMode && notesEntity != null -> notesEntity?.glucoseReading
                isVACMode -> NotesManager.getLatestGlucoseReading()
                else -> null
            }
            currentGlucose = glucoseReadings

            // Same panel logic as the edit-page branch, applied to the chosen reading.
            if (glucoseReadings != null
                && glucoseReadings.currentGlucose!! > 0.0
                && !logBookViewModel.isMaskedMode
            ) {
                scanBannerViewModel = ViewModelProvider(this).get(ScanBannerViewModel::class.java)
                scanBannerViewModel.setGlucoseReading(currentGlucose!!)

                if (scanBannerViewModel.bannerReading.bannerReason === BannerReason.None
                    && scanBannerViewModel.bannerReading.sensorError === SensorState.SensorError.SENSOR_NO_ERROR
                ) {
                    binding.scanResultStateLayout.scanResultState.setGlucoseLevelClassification(scanBannerViewModel.glucoseLevelClassification)
                } else {
                    scanBannerViewModel.bannerReading.bannerReason = BannerReason.None
                    scanBannerViewModel.bannerReading.sensorError = SensorState.SensorError.SENSOR_NO_ERROR

                    binding.scanResultStateLayout.scanResultState.setGlucoseLevelClassification(GlucoseReading(scanBannerViewModel.bannerReading).toGlucoseRange())
                }

                binding.scanResultStateLayout.scanResultTrend.setGlucoseLevelClassification(
                    scanBannerViewModel
                )

                setDateTimeText(
                    binding.scanResultStateLayout.scanResultDate,
                    binding.scanResultStateLayout.scanResultTime,
                    dateTime
                )

                binding.noteDetailHeader.noteDetailHeaderContainer.visibility = View.GONE
                binding.scanResultStateLayout.scanResultState.visibility = View.VISIBLE

                if (scanBannerViewModel.isNonActionable && notesEntity?.let { it.isAlarmNotesEntity!! } != true) {
                    binding.scanResultStateLayout.icNonactionable.visibility = View.VISIBLE
                } else {
                    binding.scanResultStateLayout.icNonactionable.visibility = View.GONE
                }
                return
            }

            setDateTimeText(binding.noteDetailHeader.txtNoteDate, binding.noteDetailHeader.txtNoteTime, dateTime)
            binding.noteDetailHeader.noteDetailHeaderContainer.visibility = View.VISIBLE
            binding.scanResultStateLayout.scanResultState.visibility = View.GONE
        } else {
            // Any other source page only shows the note header
            setDateTimeText(binding.noteDetailHeader.txtNoteDate, binding.noteDetailHeader.txtNoteTime, dateTime)
            binding.noteDetailHeader.noteDetailHeaderContainer.visibility = View.VISIBLE
            binding.scanResultStateLayout.scanResultState.visibility = View.GONE
        }
    }

    /**
     * A stored entry date wins; otherwise the given time is used.
     */
    private fun setDateTimeText(dateView: TextView, timeView: TextView, time: DateTime) {
        val millis: Long? = if (notesEntity?.entryDateTime != null) {
            notesEntity?.entryDateTime?.millis
        } else {
            // withZoneRetainFields keeps the wall-clock fields and changes only the zone, so 10:00
            // in UTC becomes 10:00 in the device zone and its millis shift accordingly.
            DateTime(time).withZoneRetainFields(DateTimeZone.getDefault()).millis
        }
        // The flags give an abbreviated weekday and month with no year; millis is never null here,
        // so the time.millis fallback is not reached.
        dateView.text = DateUtils.formatDateTime(
            context,
            millis ?: time.millis,
            DateUtils.FORMAT_SHOW_WEEKDAY or DateUtils.FORMAT_NO_YEAR or DateUtils.FORMAT_SHOW_DATE or
                    DateUtils.FORMAT_ABBREV_WEEKDAY or DateUtils.FORMAT_ABBREV_MONTH
        )
        timeView.text = DateUtils.formatDateTime(context, millis ?: time.millis, DateUtils.FORMAT_SHOW_TIME)
        // Text is white until a scan banner view model exists, and after that it takes that view
        // model's date color.
        if (::scanBannerViewModel.isInitialized) {
            dateView.setTextColor(ContextCompat.getColor(requireContext(), scanBannerViewModel.dateTextColor))
            timeView.setTextColor(ContextCompat.getColor(requireContext(), scanBannerViewModel.dateTextColor))
        } else {
            dateView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
            timeView.setTextColor(ContextCompat.getColor(requireContext(), R.color.white))
        }
    }

    /**
     * Resets the exercise section to unchecked with the first intensity, binds the spinner to
     * exerciseTypeSetting and wires both visibility streams.
     */
    private fun setupExerciseSection() {
        with(binding.exerciseCheckBox) {
            isChecked = false
        }

        with(binding.spnrExerciseIntensity) {
            setSelection(0)
        }

        // Hours range from 0 to 12 and minutes from 0 to 59, with each value shown as a plural
        // duration label.
        configureNumberPicker(binding.exerciseHoursPicker, 0, 12, 0, R.plurals.abbrevDurationHrs)
        configureNumberPicker(binding.exerciseMinutesPicker, 0, 59, 0, R.plurals.abbrevDurationMins)

        exerciseAdapter = object : ItemAdapterBase<ExerciseType>(requireContext(), ExerciseType::class.java) {
            override fun toLabel(item: ExerciseType) = context.getString(item.stringResId)
        }
        binding.spnrExerciseIntensity.adapter = exerciseAdapter
        binding.spnrExerciseIntensity.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                exerciseTypeSetting.onNext(exerciseAdapter.getItem(position))
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Shows the time pickers only for an intensity other than NONE; RxLifecycle ends the
        // stream when the group leaves the window.
        disposableExerciseType = exerciseTypeSetting
            .map { it != ExerciseType.NONE }
            .compose(RxLifecycleAndroid.bindView<Boolean>(binding.exerciseTimeGroup))
            .subscribe(RxView.visibility(binding.exerciseTimeGroup))

        // Checking the box shows both groups. This subscriber and the intensity stream above both
        // set the time group's visibility, and the latest emission wins.
        exerciseIsSelected = RxCompoundButton.checkedChanges(binding.exerciseCheckBox).replay(1).refCount()
        disposableExerciseIsSelected =
            exerciseIsSelected.compose(RxLifecycleAndroid.bindView<Boolean>(binding.exerciseGroup)).subscribe {
                if (it) {
                    binding.exerciseGroup.visibility = View.VISIBLE
                    binding.exerciseTimeGroup.visibility = View.VISIBLE
                } else {
                    binding.exerciseGroup.visibility = View.GONE
                    binding.exerciseTimeGroup.visibility = View.GONE
                }
            }
    }

    /**
     * Picks the carb unit, resets the food controls and binds visibility, the key listener and the
     * unit label to the unit stream.
     */
    private fun setupFoodSection() {
        // When editing a note with food, its own unit is used unless it is NONE, and then the
        // settings unit is used; new notes always take the settings unit.
        val foodsCarbUnit = if (isEditMode && notesEntity?.hasFood() == true && notesEntity != null) {
            notesEntity?.foodsCarbUnit
                .takeUnless { it == CarbUnit.NONE }
                ?: settingsManager.carbUnit
        } else {
            settingsManager.carbUnit
        }
        // A null unit leaves the grams default in place.
        if (foodsCarbUnit != null) {
            carbUnitObservable = Observable.just(foodsCarbUnit)
        }

        with(binding.chkFoodNote) {
            isChecked = false
        }

        with(binding.spnrFoodType) {
            setSelection(0)
        }

        binding.edtFoodCarb.setText(null)
        binding.edtFoodCarb.addTextChangedListener(CharSequenceToString())

        foodTypeAdapter = object : ItemAdapterBase<MealType>(requireContext(), MealType::class.java) {
            override fun toLabel(item: MealType) = MealTypeLabels.getLabel(context, item)
        }
        binding.spnrFoodType.adapter = foodTypeAdapter
        binding.spnrFoodType.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                foodTypeSetting.onNext(foodTypeAdapter.getItem(position))
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // The food check box drives the visibility of the whole food layout.
        foodIsSelected = RxCompoundButton.checkedChanges(binding.chkFoodNote).replay(1).refCount()
        disposableFoodIsSelected =
            foodIsSelected.compose(RxLifecycleAndroid.bindView<Boolean>(binding.chkFoodNote))
                .subscribe(RxView.visibility(binding.foodGroupLayout))

        // With one input, the carb group simply follows the food check box.
        disposableFoodTypeIsSelected = ObservableLogic.allTrue(
            foodIsSelected
        ).compose(RxLifecycleAndroid.bindView<Boolean>(binding.foodCarbGroup)).subscribe(RxView.visibility(binding.foodCarbGroup))

        // Grams take whole numbers, servings also accept a decimal separator
        disposableCarbUnit1 =
            carbUnitObservable.map {
                if (it == CarbUnit.SERVINGS) R.string.editTextDigitsDecimalSeparators else R.string.editTextDigits
            }.compose(RxLifecycleAndroid.bindView<Int>(binding.edtFoodCarb))
                .subscribe {
                    binding.edtFoodCarb.keyListener = DigitsKeyListener.getInstance(getString(it))
                    binding.edtFoodCarb.addTextChangedListener(CharSequenceToString())
                }

        // skip(1) drops the current text that textChanges emits on subscribe, so only edits by the
        // user reach the handler.
        disposableTextChanges = RxTextView.textChanges(binding.edtFoodCarb).skip(1)
            .compose(RxLifecycleAndroid.bindView<CharSequence>(binding.edtFoodCarb))
            .subscribe { servingSizeForNote = servingSize }

        // Shows the unit's label next to the carb field.
        disposableCarbUnit2 = carbUnitObservable.map {
            CarbUnitDescriberProvider.mapToStringResult(it)
        }.compose(RxLifecycleAndroid.bindView<Int>(binding.txtCarbType))
            .subscribe(RxTextView.textRes(binding.txtCarbType))
    }

    /**
     * Both insulin fields accept digits and decimal separators; each check box stream is shared
     * like the others and toggles its own group.
     */
    private fun setupInsulinSection() = with(binding) {
        edtFastInsulinField.keyListener = DigitsKeyListener.getInstance(getString(R.string.editTextDigitsDecimalSeparators))
        edtFastInsulinField.addTextChangedListener(CharSequenceToString())
        edtSlowInsulinField.keyListener = DigitsKeyListener.getInstance(getString(R.string.editTextDigitsDecimalSeparators))
        edtSlowInsulinField.addTextChangedListener(CharSequenceToString())
        fastInsulinIsSelected =
            RxCompoundButton.checkedChanges(fastInsulinCheckbox).replay(1).refCount()

        disposableFastInsulinIsSelected =
            fastInsulinIsSelected.compose(RxLifecycleAndroid.bindView<Boolean>(fastInsulinGroup))
                .subscribe(RxView.visibility(fastInsulinGroup))

        slowInsulinIsSelected =
            RxCompoundButton.checkedChanges(slowInsulinCheckbox).replay(1).refCount()
        disposableSlowInsulinIsSelected =
            slowInsulinIsSelected.compose(RxLifecycleAndroid.bindView<Boolean>(slowInsulinGroup))
                .subscribe(RxView.visibility(slowInsulinGroup))
    }

    /**
     * Opens the logbook list and passes dateTime under EXTRA_DATE_TIME.
     */
    private fun navigateToLogbookList() {
        if (!::sourcePage.isInitialized) {
            return
        }
        val args: Bundle =
            bundleOf(EXTRA_DATE_TIME to dateTime)
        NavHostFragment.findNavController(this).navigateWithArgs(
            R.id.action_noteEntryFragment_to_logbookListFragment,
            args
        )
    }

    /**
     * The list source and any unknown source go to the list, and home goes home. The edit source
     * returns to the note's detail page, or to the list when there is no entity.
     */
    private fun navigateBack(entity: NotesEntity?) {
        if (!::sourcePage.isInitialized) {
            return
        }
        when (sourcePage) {
            SOURCE_LOG_BOOK_LIST -> navigateToLogbookList()
            SOURCE_HOME -> navigateToHome()
            SOURCE_LOG_BOOK_EDIT -> if (entity != null) navigateWithEntity(entity) else navigateToLogbookList()
            else -> navigateToLogbookList()
        }
    }

    /**
     * Add mode: Done logs an analytics event and submits; the second button reads Cancel and goes
     * back without saving.
     */
    private fun setupAddNoteButtons() {
        if (!::binding.isInitialized) {
            return
        }
        with(binding) {
            btnNoteDone.setOnClickListener {
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Notes.AddNoteDone.key)
                submitNotes(isEditMode)
            }

            btnNoteDiscard.text = getString(R.string.cancel)
            btnNoteDiscard.setOnClickListener {
                ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Notes.AddNoteCancel.key)
                navigateBack(notesEntity)
            }
        }
    }

    /**
     * Edit mode: Done submits without an analytics event, and the second button reads Delete and
     * asks for confirmation first.
     */
    private fun setupEditNoteButtons() {
        if (!::binding.isInitialized) {
            return
        }
        with(binding) {
            btnNoteDone.setOnClickListener {
                submitNotes(isEditMode)
            }

            btnNoteDiscard.text = getString(R.string.delete)
            btnNoteDiscard.setOnClickListener {
                showDeleteDialog()
            }
        }
    }

    /**
     * Makes the comment field multi-line with sentence capitals and autocorrect, and derives
     * commentIsSet from whether it has text.
     */
    private fun setupCommentField() = with(binding) {
        val edtText = edtNotesComments.apply {
            setHorizontallyScrolling(false)
            inputType = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES or InputType.TYPE_TEXT_FLAG_AUTO_CORRECT
            setSingleLine(false)
        }

        commentIsSet = RxTextView.textChanges(edtText).map { edtText.text.isNotEmpty() }
    }

    /**
     * Trimmed carb text is checked three ways, each against the current unit's describer.
     */
    private fun buildCarbValidObservable(): Observable<Boolean> {
        val carbText = RxTextView.textChanges(binding.edtFoodCarb)
            .map { it.toString() }
            .map { it.trim() }
        // Text the parser rejects becomes 0.0, so it must itself lie in the unit's range to pass;
        // only a NaN result fails carbIsNumber.
        val carbValue = carbText.map { NumberParser.parseDouble(it) ?: 0.0 }
        val carbIsNumber = carbValue.map { !it.isNaN() }
        // Re-evaluates whenever either the text or the unit emits, using the latest value of each.
        val carbTextMatchesUnit = Observable.combineLatest(
            carbText,
            carbUnitObservable.map { CarbUnitDescriber.of(it) },
            BiFunction { text: String, describer: CarbUnitDescriber -> describer.accepts(text) }
        )
        val carbRange = carbUnitObservable.map { CarbUnitDescriber.of(it).range }
        val carbInRange = Observable.combineLatest(
            carbValue,
            carbRange,
            BiFunction { value, range -> range.contains(value) }
        )
        // An unchecked food section is always valid. Otherwise the value must lie in the unit's
        // range, be a number, and its text must be accepted by the unit's describer.
        return ObservableLogic.anyTrue(
            ObservableLogic.allTrue(carbInRange, carbIsNumber, carbTextMatchesUnit),
            foodIsSelected.map { !it }
        )
    }

    /**
     * An unchecked section is always valid. Otherwise "12", "12.5" and "12,5" match the format,
     * while "12.55" and "1a" do not; the parsed value must also not be NaN.
     */
    private fun buildInsulinValidity(isSelected: Observable<Boolean>, text: EditText): Observable<Boolean> {
        val textChanges = RxTextView.textChanges(text)
        // An empty field or a number with at most one decimal digit is accepted
        val matchesFormat = textChanges.map { t ->
            TextUtils.isEmpty(t) || Regex("^\\d*([.,\u066b]\\d?)?$").matches(t)
        }
        // Text the parser rejects falls back to 0.0, which still counts as a number.
        val insulinValue = textChanges.map { NumberParser.parseDouble(it.toString()) ?: 0.0 }
        val insulinIsNumber = insulinValue.map { !it.isNaN() }
        return ObservableLogic.anyTrue(
            ObservableLogic.allTrue(matchesFormat, insulinIsNumber),
            isSelected.map { !it }
        )
    }

    /**
     * Builds every validation stream. It needs foodIsSelected, both insulin streams,
     * exerciseIsSelected and commentIsSet, so all four setup methods must have run.
     */
    private fun bindValidationObservables() = with(binding) {
        val carbIsValid = buildCarbValidObservable()

        // Formats the unit's range with 0 or 1 fraction digits in the default locale, so a limit
        // of 10.0 prints as "10" and 2.5 prints as "2.5".
        val carbErrorText = carbUnitObservable.map { CarbUnitDescriber.of(it) }.map { describer ->
            val numberFormat = DecimalFormat()
            numberFormat.minimumFractionDigits = 0
            numberFormat.maximumFractionDigits = 1
            getString(
                describer.errorMessageRes,
                numberFormat.format(describer.range.minimum.toDouble()),
                numberFormat.format(describer.range.maximum.toDouble())
            )
        }
        // A valid value maps to the NO_ERROR marker, which configureCarbError turns into a cleared
        // error.
        disposableCombineLatest = Observable.combineLatest(
            carbErrorText,
            carbIsValid,
            BiFunction { errorText: String, isValid: Boolean -> if (isValid) NO_ERROR else errorText }
        ).compose(RxLifecycleAndroid.bindView<String>(edtFoodCarb)).subscribe {
            configureCarbError(
                it
            )
        }

        // The same validity stream drives the field error here and the Done button below.
        val fastInsulinTextStream = buildInsulinValidity(fastInsulinIsSelected, edtFastInsulinField)
        val fastInsulinErrorText = fastInsulinTextStream.map { validityFast ->
            return@map if (!validityFast) getString(R.string.errWrongEntry)
            else NO_ERROR
        }.compose(RxLifecycleAndroid.bindView<String>(edtFastInsulinField))
        disposableFastInsulinValid = fastInsulinErrorText.subscribe { setFastInsulinError(it) }

        val slowInsulinTextStream = buildInsulinValidity(slowInsulinIsSelected, edtSlowInsulinField)
        val slowInsulinErrorText = slowInsulinTextStream.map { validitySlow ->
            return@map if (!validitySlow) getString(R.string.errWrongEntry)
            else NO_ERROR
        }.compose(RxLifecycleAndroid.bindView<String>(edtSlowInsulinField))
        disposableSlowInsulinValid = slowInsulinErrorText.subscribe { setSlowInsulinError(it) }

        // At least one note part has to be selected or a comment entered
        val combinationIsSelected = ObservableLogic.anyTrue(
            foodIsSelected,
            fastInsulinIsSelected,
            slowInsulinIsSelected,
            exerciseIsSelected,
            commentIsSet!!
        )

        // Done is enabled only when carbs and both insulin doses are valid and at least one part
        // or a comment is present.
        disposableLogicObservable = ObservableLogic.allTrue(
            carbIsValid,
            fastInsulinTextStream,
            slowInsulinTextStream,
            combinationIsSelected
        ).compose(RxLifecycleAndroid.bindView<Boolean>(btnNoteDone)).subscribe { applyEnabled(btnNoteDone, it) }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = NotesEntryFragmentBinding.inflate(inflater, container, false)
        return binding.root
    }

    /**
     * Resizes the window for the keyboard while this form is shown, and onPause restores pan mode.
     */
    override fun onResume() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        super.onResume()
    }

    override fun onPause() {
        activity?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        hideKeyboard()
        super.onPause()
    }

    /**
     * Disposes only the subscriptions that are still active.
     */
    override fun onDestroy() {
        disposableFastInsulinValid?.takeIf { !it.isDisposed }?.dispose()
        disposableSlowInsulinValid?.takeIf { !it.isDisposed }?.dispose()
        disposableLogicObservable?.takeIf { !it.isDisposed }?.dispose()
        if (!disposableFastInsulinIsSelected.isDisposed) disposableFastInsulinIsSelected.dispose()
        if (!disposableSlowInsulinIsSelected.isDisposed) disposableSlowInsulinIsSelected.dispose()
        if (!disposableExerciseType.isDisposed) disposableExerciseType.dispose()
        if (!disposableExerciseIsSelected.isDisposed) disposableExerciseIsSelected.dispose()
        if (!disposableFoodIsSelected.isDisposed) disposableFoodIsSelected.dispose()
        if (!disposableFoodTypeIsSelected.isDisposed) disposableFoodTypeIsSelected.dispose()
        if (!disposableCarbUnit1.isDisposed) disposableCarbUnit1.dispose()
        if (!disposableCarbUnit2.isDisposed) disposableCarbUnit2.dispose()
        if (!disposableTextChanges.isDisposed) disposableTextChanges.dispose()
        super.onDestroy()
    }

    /**
     * Reads the arguments first, because every setup step below depends on dateTime, sourcePage,
     * isEditMode or notesEntity.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        if (arguments != null) {
            val extra = arguments?.getSerializable(EXTRA_DATE_TIME)
            // Accepts a ZonedDateTime or a Joda DateTime; any other value, or a conversion that
            // throws, gives the current time.
            dateTime = try {
                when (extra) {
                    is ZonedDateTime -> extra.toDateTime()
                    is DateTime -> extra
                    else -> DateTime(TimeZoneUtil.now())
                }
            } catch (e: Exception) {
                DateTime(TimeZoneUtil.now())
            }
            // A missing key turns into the text "null", which matches no source and so leads to
            // the logbook list.
            sourcePage = arguments?.getString(KEY_SOURCE_PAGE).toString()
            // getBoolean returns false when the key is absent, so a missing flag means add mode.
            isEditMode = arguments?.getBoolean(KEY_EDIT_LOG_BOOK) as Boolean
            // The id is read only when the key holds a value; a note is loaded only in edit mode.
            val noteId = if (arguments?.getSerializable(EXTRA_NOTE) != null)
                arguments?.getInt(EXTRA_NOTE) else null
            if (isEditMode && noteId != null) {
                notesEntity = NotesManager.getNoteById(noteId)
            }
            // Registered with this fragment as owner, so the system back press behaves like the
            // toolbar arrow while the fragment is alive.
            requireActivity().onBackPressedDispatcher.addCallback(this) {
                navigateBack(notesEntity)
            }

            currentHomeScreenScanBannerViewModel = tridentMainViewModel.getCurrentScanBannerViewModel()
        }
        // The order matters: the sections create the streams that bindValidationObservables
        // combines, and updateScanResultDisplay needs sourcePage.
        setupFoodSection()
        setupInsulinSection()
        setupExerciseSection()
        setupCommentField()
        updateScanResultDisplay()
        bindValidationObservables()

        when {
            isEditMode -> {
                view.findViewById<AppToolbar>(R.id.toolbar).setup(
                    this,
                    R.string.editNote,
                    R.drawable.ic_arrow_back
                )
                // Runs after the streams are bound, so the filled-in checks and texts flow through
                // validation and the Done button state.
                populateExistingNote(notesEntity)
                setupEditNoteButtons()
            }
            else -> {
                view.findViewById<AppToolbar>(R.id.toolbar).setup(
                    this,
                    R.string.addNote,
                    R.drawable.ic_arrow_back
                )
                setupAddNoteButtons()
            }
        }

        // Observed with viewLifecycleOwner, so events stop once the view is destroyed.
        logBookViewModel.logbookUiLiveEvent.observe(viewLifecycleOwner, logbookUiObserver)
    }

    override fun onNavigationClick() {
        navigateBack(notesEntity) }

    companion object {
        /**
         * Marker text that means "no error"; the error setters compare against it and clear the
         * field error.
         */
        private const val NO_ERROR = "_no_error_"
        private const val EXTRA_DATE_TIME = "com.freestylelibre3.app.es.extras.DATE_TIME"
        private const val EXTRA_NOTE = "com.freestylelibre3.app.es.extras.NOTE"
        private const val KEY_EDIT_LOG_BOOK = "editLogBook"
        private const val KEY_SOURCE_PAGE = "LogBookSourcePage"
        /**
         * These source values must match what the opening screens put under KEY_SOURCE_PAGE, or
         * navigateBack falls back to the list.
         */
        private const val SOURCE_LOG_BOOK_EDIT = "LogBookEditFragement"
        private const val SOURCE_LOG_BOOK_LIST = "LogBookListFragment"
        private const val SOURCE_HOME = "HomeFragment"
        private const val NOTES_MAX_LENGTH = 256
        private const val MINUTES_PER_HOUR = 60.0
    }

    /**
     * Builds a confirmation dialog from a custom two-button layout. Continue deletes the note, and
     * the NoteDeleted event then handles navigation.
     */
    private fun showDeleteDialog() {
        builder = AlertDialog.Builder(requireContext(), R.style.Abbott_Dialog_Alert_NoTitle).create()

        val view = layoutInflater.inflate(R.layout.alert_dialog_two_button_title, null)
        val nonCancel = view.findViewById<AbbottButtonView>(R.id.buttonCancel)
        nonCancel.setOnClickListener {
            builder?.cancel()
        }

        val btnOk = view.findViewById<AbbottButtonView>(R.id.buttonContinue)
        btnOk.setOnClickListener {
            builder?.cancel()
            ServiceDirectory.INSTANCE.analyticsManager.event(AnalyticsKeys.Notes.AddNoteDelete.key)
            navigateOnDeletionCompleted()
        }

        // The zero spacing makes the custom layout fill the dialog.
        builder?.setView(view, 0, 0, 0, 0)

        builder?.show()
        val mDialog = builder?.window
        // The window exists once show() has run, so its width and height are set afterwards.
        val params: WindowManager.LayoutParams = mDialog!!.attributes
        params.width = resources.getInteger(R.integer.alert_dialog_width1)
        params.height = WindowManager.LayoutParams.WRAP_CONTENT
        mDialog.attributes = params
    }

    /**
     * Asks the view model to delete the note, then posts an upload event carrying the note id and
     * the NOTE storage key.
     */
    private fun navigateOnDeletionCompleted() {
        if (notesEntity != null) {
            logBookViewModel.deleteNoteEntity(notesEntity)
        }
        EventBus.getInstance()
            .sendEvent(LVDataUploadEvent(notesEntity!!.id, DataRecord.StorageKey.NOTE))
    }

    /**
     * Masked mode always returns to the list; otherwise the detail screen opens in edit mode for
     * the given note.
     */
    private fun navigateWithEntity(entity: NotesEntity?) {
        if (!::sourcePage.isInitialized) {
            return
        }
        if (logBookViewModel.isMaskedMode) {
            navigateToLogbookList()
        } else if (null != entity) {
            val args: Bundle =
                bundleOf(
                    KEY_EDIT_LOG_BOOK to true,
                    EXTRA_DATE_TIME to dateTime,
                    EXTRA_NOTE to entity.id
                )
            NavHostFragment.findNavController(this).navigateWithArgs(
                R.id.action_noteEntryFragment_to_logbookDetailFragment,
                args
            )
        }
    }

    private fun navigateToHome() {
        NavigationHelper.navigateToHomeFragment(
            navController
        )
    }

    /**
     * Fills the form from a stored note. Each element's type is compared with a NoteType ordinal,
     * and its value is written to the matching section.
     */
    private fun populateExistingNote(entity: NotesEntity?) = with(binding) {
        entity?.noteElements!!.forEach {
            if (it.noteType == NoteType.FOOD.ordinal) {
                chkFoodNote.isChecked = true
                foodGroupLayout.visibility = View.VISIBLE
                spnrFoodType.setSelection(it.subType)
                when {
                    // A nonzero noteValue means grams, shown as a whole number (45.7 shows as
                    // "45"); otherwise a nonzero servingSize means servings. Validation bound
                    // earlier keeps the unit it captured, and only the label is rebuilt here.
                    it.noteValue != 0.0 -> {
                        carbUnitObservable = Observable.just(CarbUnit.GRAMS)
                        edtFoodCarb.setText(it.noteValue.toInt().toString())
                    }
                    it.servingSize != 0.0 -> {
                        carbUnitObservable = Observable.just(CarbUnit.SERVINGS)
                        edtFoodCarb.setText(it.servingSize.toString())
                    }
                }
                disposableCarbUnit2 = carbUnitObservable.map {
                    CarbUnitDescriberProvider.mapToStringResult(
                        it
                    )
                }.compose(RxLifecycleAndroid.bindView<Int>(txtCarbType)).subscribe(RxTextView.textRes(txtCarbType))
            }
            if (it.noteType == NoteType.FAST_INSULIN.ordinal) {
                fastInsulinCheckbox.isChecked = true
                fastInsulinGroup.visibility = View.VISIBLE
                // A dose that formats as "0" leaves the field empty.
                edtFastInsulinField.setText(
                    when (val value = NoteValueFormatter.format(it.noteValue)) {
                        "0" -> ""
                        else -> value
                    }
                )
            }
            if (it.noteType == NoteType.SLOW_INSULIN.ordinal) {
                slowInsulinCheckbox.isChecked = true
                slowInsulinGroup.visibility = View.VISIBLE
                edtSlowInsulinField.setText(
                    when (val value = NoteValueFormatter.format(it.noteValue)) {
                        "0" -> ""
                        else -> value
                    }
                )
            }
            if (it.noteType == NoteType.EXERCISE.ordinal) {
                exerciseCheckBox.isChecked = true
                exerciseGroup.visibility = View.VISIBLE
                spnrExerciseIntensity.setSelection(it.subType)
                // noteValue holds minutes: 90 gives 1 on the hours picker and 30 on the minutes
                // picker.
                exerciseHoursPicker.value = (it.noteValue / MINUTES_PER_HOUR).toInt()
                exerciseMinutesPicker.value = ((it.noteValue % MINUTES_PER_HOUR)).toInt()
            }
        }
        // The comment is filled only in edit mode when the note has one.
        if (entity!!.hasComment() && isEditMode) {
            edtNotesComments.setText(entity.comment)
        }
    }

    /**
     * Reads every control and hands the values to the view model, which emits NoteSaved once the
     * note is stored.
     */
    private fun submitNotes(isEditMode: Boolean) {
        // Returns silently if any lateinit value the submission reads has not been set yet.
        if (!isReadyToSubmit()) return
        val isFoodNote = binding.chkFoodNote.isChecked
        val isFastInsulin = binding.fastInsulinCheckbox.isChecked
        val isSlowInsulin = binding.slowInsulinCheckbox.isChecked
        val isExercise = binding.exerciseCheckBox.isChecked

        val fastInsulinValue = parseDoubleOrZero(binding.edtFastInsulinField.text.toString())
        val slowInsulinValue = parseDoubleOrZero(binding.edtSlowInsulinField.text.toString())

        val exerciseIntensityLevel = exerciseAdapter.getItem(binding.spnrExerciseIntensity.selectedItemPosition)
        // exerciseHours holds the minutes picker's value, and exerciseMinutes adds the hours times
        // 60, so 1 h 30 min gives 30 + 60 = 90.
        val exerciseHours = binding.exerciseMinutesPicker.value.toDouble()
        val exerciseMinutes =
            exerciseHours + binding.exerciseHoursPicker.value * MINUTES_PER_HOUR

        // Unparsable carb text is saved as 0.0.
        val foodCarbNutrients = NumberParser.parseDouble(binding.edtFoodCarb.text.toString().trim()) ?: 0.0
        val foodType = foodTypeAdapter.getItem(binding.spnrFoodType.selectedItemPosition)
        val notes = binding.edtNotesComments.text.toString()

        hideKeyboard()

        // In edit mode the loaded note is marked deleted and passed along with the new values; in
        // add mode currentNotesEntity stays null.
        if (isEditMode) {
            currentNotesEntity = notesEntity
            currentNotesEntity?.isDeleted = true
        }

        // The comment is cut to its first NOTES_MAX_LENGTH (256) characters.
        logBookViewModel.createNoteEntityAndUpdateUI(
            currentNotesEntity,
            dateTime,
            notes.take(NOTES_MAX_LENGTH),
            sourcePage,
            currentGlucose,
            isFoodNote,
            isFastInsulin,
            isSlowInsulin,
            isExercise,
            fastInsulinValue,
            slowInsulinValue,
            exerciseIntensityLevel,
            exerciseMinutes,
            foodCarbNutrients,
            foodType,
            isEditMode
        )
    }

    /**
     * Sets the range and start value and gives each step a plural label.
     */
    private fun configureNumberPicker(
        numberPicker: NumberPicker,
        minValue: Int,
        maxValue: Int,
        defaultValue: Int,
        durationStringId: Int
    ) {
        numberPicker.minValue = minValue
        numberPicker.maxValue = maxValue
        numberPicker.value = defaultValue
        // NumberPicker.setTextSize exists only from API 29, so older versions shrink the picker to
        // 90% instead.
        if (Build.VERSION.SDK_INT > 28) {
            numberPicker.setTextSize(resources.getDimension(R.dimen.text_size_L3))
        } else {
            numberPicker.scaleX = 0.9f
            numberPicker.scaleY = 0.9f
        }
        // One label per value: 0 to 12 gives 13 entries, each formatted with its own count.
        numberPicker.displayedValues = Array(maxValue - minValue + 1) { index ->
            resources.getQuantityString(durationStringId, index + minValue, index + minValue)
        }
    }

    /**
     * NO_ERROR clears the field error, and any other text is shown as the error.
     */
    private fun setFastInsulinError(error: String) {
        if (error != NO_ERROR) {
            binding.edtFastInsulinField.error = error
        } else {
            binding.edtFastInsulinField.error = null
        }
    }

    private fun setSlowInsulinError(error: String) {
        if (error != NO_ERROR) {
            binding.edtSlowInsulinField.error = error
        } else {
            binding.edtSlowInsulinField.error = null
        }
    }

    private fun applyEnabled(button: AbbottButtonView, enable: Boolean) {
        button.isEnabled = enable
    }

    /**
     * Same marker handling as the insulin errors, applied to the carb field.
     */
    private fun configureCarbError(content: String) {
        if (content != NO_ERROR) {
            binding.edtFoodCarb.error = content
        } else {
            binding.edtFoodCarb.error = null
        }
    }

    private fun parseDoubleOrZero(text: String) = NumberParser.parseDouble(text) ?: 0.0

    /**
     * True only when all lateinit fields that submitNotes reads are set.
     */
    private fun isReadyToSubmit() =
        ::dateTime.isInitialized &&
                ::foodTypeAdapter.isInitialized &&
                ::exerciseAdapter.isInitialized &&
                ::binding.isInitialized && ::sourcePage.isInitialized
}
