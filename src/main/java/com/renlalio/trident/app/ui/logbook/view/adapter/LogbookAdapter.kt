/*
 * Shows logbook entries in a RecyclerView as two kinds of row: note rows and time-zone-change
 * rows. Note rows show a glucose state, icons for alarm, comment, food, insulin and exercise, and
 * the entry time. Time-zone-change rows show an HTML-formatted message. getItemViewType maps each
 * entry's type to a row kind, and onCreateViewHolder inflates the matching binding into an adapter
 * field that the new holder reads at once. Note rows pass their reading through one shared
 * ScanBannerViewModel, which decides the classification and banner state, and tapping a note row
 * sends its note to LogbookListListener.
 */
package com.renlalio.trident.app.ui.logbook.view.adapter

import android.graphics.Color
import android.text.Html
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.appConfig.AppConfigConstKeys
import com.renlalio.trident.app.core.sensor.SensorState
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.ui.home.viewmodel.ScanBannerViewModel
import com.renlalio.trident.app.ui.widgets.AutoSizeTextView
import com.renlalio.trident.app.ui.widgets.LogbookItemView
import com.renlalio.trident.app.ui.widgets.glucose.GlucoseStateLayout
import com.renlalio.trident.app.ui.widgets.notes.NoteIconView
import com.renlalio.trident.app.util.TimeAware
import com.renlalio.trident.app.util.TimeZoneChangeNote
import com.freestylelibre3.app.es.R
import banner.BannerReason
import databinding.LogbookListItemBinding
import databinding.LogbookTzChangeItemBinding
import app.glucose2.GlucoseLevel
import com.renlalio.trident.app.ui.logbook.model.AlarmNotesHolder
import com.renlalio.trident.app.ui.logbook.model.LogbookEntry
import notes.NoteType

/**
 * The Fragment is used as the ViewModel owner and as the source of Context and strings. When
 * maskedMode is true, every note row takes the note-only layout, whatever reading it has.
 */
class LogbookAdapter(
    private val context: Fragment,
    private val logBookEntity: List<LogbookEntry<TimeAware>>,
    private val logbookListListener: LogbookListListener,
    private val maskedMode: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Holds the binding of the note row inflated most recently, and each new note holder replaces
     * it. It is only valid while the NoteViewHolder constructor copies views out of it, and the
     * accessor below throws if it is read before the first inflation.
     */
    private var _viewLogbookListItem: LogbookListItemBinding? = null
    private val viewLogbookListItem get() = _viewLogbookListItem!!

    /**
     * Works like the note binding above, but for time-zone rows; TimeZoneChangeViewHolder reads it
     * during construction.
     */
    private var _viewLogbookTzchangeItem: LogbookTzChangeItemBinding? = null
    private val viewLogbookTzChangeItem get() = _viewLogbookTzchangeItem!!
    /**
     * Set only in the note branch of onCreateViewHolder, so it exists before any note row is
     * bound. All note rows share it, so its state always reflects the row bound last.
     */
    private lateinit var scanBannerViewModel: ScanBannerViewModel

    override fun getItemCount(): Int {
        return logBookEntity.size
    }

    /**
     * View-type ids returned by getItemViewType and checked in onCreateViewHolder and
     * onBindViewHolder.
     */
    private val NOTE_TYPE = 1
    private val TIMEZONE_TYPE = 2

    override fun onBindViewHolder(recyclerHolder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == NOTE_TYPE && logBookEntity[position].item is NotesEntity) {
            val holder = recyclerHolder as NoteViewHolder
            var notesEntity = logBookEntity[position].item as NotesEntity

            // Alarm notes are replaced by the stored alarm note for the same glucose reading
            if (notesEntity.isAlarmNotesEntity) {
                // The stored alarm list may be null. The first alarm note whose reading
                // compositeKey matches is used, and if none matches the original note stays.
                val alarmEntityList = AlarmNotesHolder.getAlarmNotes()
                alarmEntityList?.let { list ->
                    list.firstOrNull {
                        return@firstOrNull it.glucoseReading?.compositeKey == notesEntity.glucoseReading?.compositeKey
                    }?.let { alarmNotesEntity ->
                        notesEntity = alarmNotesEntity
                    }
                }
            }

            // The reading must be set first, because the banner fields, glucoseLevelClassification
            // and isNonActionable read below all come from it.
            scanBannerViewModel.setGlucoseReading(notesEntity.glucoseReading)
            // When a reading exists, the view model is not masked, and a banner reason or sensor
            // error is set, both are reset to their none values. The later classification calls
            // then see the cleared state.
            if ((notesEntity.glucoseReading != null) &&
                ((scanBannerViewModel.bannerReading.bannerReason != BannerReason.None) || (scanBannerViewModel.bannerReading.sensorError != SensorState.SensorError.SENSOR_NO_ERROR)) && !scanBannerViewModel.isMaskedMode
            ) {
                scanBannerViewModel.bannerReading.bannerReason = BannerReason.None
                scanBannerViewModel.bannerReading.sensorError = SensorState.SensorError.SENSOR_NO_ERROR
            }

            // The config value goes through toString().toBoolean(), so only a string equal to
            // "true", ignoring case, enables alternative screens; any other value gives false.
            val altGlucoseScreens: Boolean =
                AppConfig.retrieveConfigurationForKey(AppConfigConstKeys.UserSettingsKeys.AltGlucoseScreens.toString())
                    .toString().toBoolean()
            holder.getGlucoseState().setAltGlucoseScreensEnabled(altGlucoseScreens)
            // A masked view model always classifies the row as GlucoseLevel.NOTE, whatever the
            // reading.
            if (!scanBannerViewModel.isMaskedMode) {
                holder.getGlucoseState().setGlucoseLevelClassification(scanBannerViewModel.glucoseLevelClassification)
            } else {
                holder.getGlucoseState().setGlucoseLevelClassification(GlucoseLevel.NOTE)
            }

            // The adapter's maskedMode and the view model's isMaskedMode are checked separately.
            // Either a missing reading or adapter masking hides the glucose view and shows the
            // note text.
            if (notesEntity.glucoseReading == null || maskedMode) {
                holder.getLogbookItemView().visibility = View.GONE
                holder.getTxtLogbookNote().visibility = View.VISIBLE
                holder.getLogbookNotesItem().setAlarmCount(0, context.requireContext())
            } else {
                holder.getLogbookItemView().visibility = View.VISIBLE
                holder.getLogbookItemView().setGlucoseLevelClassification(scanBannerViewModel)
                holder.getLogbookItemView().setBackgroundColor(Color.TRANSPARENT)
                holder.getTxtLogbookNote().visibility = View.GONE
                // Every count is written on each bind, because recycled holders keep the icons of
                // the row they showed before.
                if (notesEntity.isAlarmNotesEntity) {
                    holder.getLogbookNotesItem().setAlarmCount(1, context.requireContext())
                } else {
                    holder.getLogbookNotesItem().setAlarmCount(0, context.requireContext())
                }
                if (scanBannerViewModel.isNonActionable) {
                    holder.getIcNonActionable().visibility = View.VISIBLE
                } else {
                    holder.getIcNonActionable().visibility = View.GONE
                }
            }


            if (notesEntity.hasComment()) {
                holder.getLogbookNotesItem().setCommentCount(1, context.requireContext())
            } else {
                holder.getLogbookNotesItem().setCommentCount(0, context.requireContext())
            }

            // Resetting to 0 before the loop stops a recycled holder from keeping old icons. A
            // matching element sets its count to 1, so repeats still show 1, and both insulin
            // types share one count. Example: FOOD, FOOD, SLOW_INSULIN gives food 1, insulin 1,
            // exercise 0.
            holder.getLogbookNotesItem().setFoodCount(0, context.requireContext())
            holder.getLogbookNotesItem().setInsulinCount(0, context.requireContext())
            holder.getLogbookNotesItem().setExerciseCount(0, context.requireContext())
            // The non-null assertion throws NullPointerException when noteElements is null.
            for (element in notesEntity.noteElements!!) {
                // noteType is stored as an Int, so it is compared with the enum's ordinal.
                if (element.noteType == NoteType.FOOD.ordinal) {
                    holder.getLogbookNotesItem().setFoodCount(1, context.requireContext())
                }

                if (element.noteType == NoteType.FAST_INSULIN.ordinal) {
                    holder.getLogbookNotesItem().setInsulinCount(
                        1,
                        context.requireContext()
                    )
                }

                if (element.noteType == NoteType.SLOW_INSULIN.ordinal) {
                    holder.getLogbookNotesItem().setInsulinCount(
                        1,
                        context.requireContext()
                    )
                }

                if (element.noteType == NoteType.EXERCISE.ordinal) {
                    holder.getLogbookNotesItem().setExerciseCount(
                        1,
                        context.requireContext()
                    )
                }
            }

            // Called after all counts are set, so the icons are redrawn from the final values.
            holder.getLogbookNotesItem().refreshIcons();

            // The zone abbreviation is taken from the entry's own Joda zone at the entry instant,
            // so standard and daylight names differ.
            holder.getTxtLogbookListDateType().text =
                notesEntity.entryDateTime.zone.getShortName(notesEntity.entryDateTime.millis)
            // DateUtils formats timestampUTC in the device's default time zone, which can differ
            // from the zone abbreviation shown next to it.
            holder.getTxtLogbookListDate().text = DateUtils.formatDateTime(
                context.requireContext(),
                notesEntity.timestampUTC,
                DateUtils.FORMAT_SHOW_TIME
            )

            // Set click listener
            holder.getLogbookLayout().setOnClickListener(View.OnClickListener {
                // The lambda captures notesEntity after any alarm substitution, so the listener
                // receives the substituted entity.
                logbookListListener.onNoteSelected(
                    notesEntity
                )
            })
        } else {
            // Every position that is not a NotesEntity under NOTE_TYPE reaches this branch. If the
            // item is not a TimeZoneChangeNote, the holder keeps whatever text it had before.
            val holder = recyclerHolder as TimeZoneChangeViewHolder
            if (logBookEntity[position].item is TimeZoneChangeNote) {
                val timeZoneChangeNote =
                    logBookEntity[position].item as TimeZoneChangeNote
                val timeZoneChange = timeZoneChangeNote.getTimeZoneChange()
                // The format string receives the previous zone, the new zone and the change time
                // as arguments, in that order, and the result is parsed as HTML.
                val timeZoneChangeMessageFormat = context.getString(R.string.timeZoneChangeMessage)
                val prevTimeZone = formatZoneShortName(timeZoneChange.getPreviousTime())
                val newTimeZone = formatZoneShortName(timeZoneChange.getNewTime())
                val timeZoneChangeMessage =
                    String.format(
                        timeZoneChangeMessageFormat,
                        prevTimeZone,
                        newTimeZone,
                        timeZoneChange.getChangeTime()
                    )
                holder.getTzChangeMessage().text = Html.fromHtml(
                    timeZoneChangeMessage
                )
            }
        }
    }

    /**
     * Gives the abbreviation in effect at that instant, for example a summer name for a summer
     * date.
     */
    private fun formatZoneShortName(time: org.joda.time.DateTime): String =
        time.zone.getShortName(time.millis)

    /**
     * Any entry type other than NOTE maps to TIMEZONE_TYPE.
     */
    override fun getItemViewType(position: Int): Int {
        return if (logBookEntity[position].type == LogbookEntry.Type.NOTE) {
            NOTE_TYPE
        } else {
            TIMEZONE_TYPE
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Each holder must be built right after its inflation, because the holder classes read
        // views from the adapter field and not from the view passed in.
        return if (viewType == TIMEZONE_TYPE) {
            _viewLogbookTzchangeItem = LogbookTzChangeItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            TimeZoneChangeViewHolder(viewLogbookTzChangeItem.root)
        } else {
            _viewLogbookListItem = LogbookListItemBinding.inflate(
                LayoutInflater.from(parent.context),
                parent,
                false
            )
            // ViewModelProvider returns the same instance for the same fragment, so each note
            // holder creation fetches that instance again and sets list mode again.
            scanBannerViewModel = ViewModelProvider(context)[ScanBannerViewModel::class.java]
            scanBannerViewModel.setMode(ScanBannerViewModel.Mode.LIST)
            NoteViewHolder(viewLogbookListItem.root)
        }
    }

    /**
     * Copies child views from the adapter's current note binding at construction time, so each
     * holder keeps its own views after the field is replaced.
     */
    inner class NoteViewHolder(
        itemView: View
    ) : RecyclerView.ViewHolder(itemView) {
        private val logbookNotesItem: NoteIconView = viewLogbookListItem.logbookNotesItem
        private val glucoseState: GlucoseStateLayout = viewLogbookListItem.logbookItemGlucoseState
        private val logbookItemView: LogbookItemView = viewLogbookListItem.logbookItemView
        private val txtLogbookNote: AutoSizeTextView = viewLogbookListItem.txtLogbookNote
        private val txtLogbookListDateType: TextView = viewLogbookListItem.txtLogbookListDateType
        private val txtLogbookListDate: TextView = viewLogbookListItem.txtLogbookListDate
        private val logbookLayout: ConstraintLayout = viewLogbookListItem.logbookListLayout
        private val icNonActionable: FrameLayout = viewLogbookListItem.frmIcNoteActionable

        fun getGlucoseState(): GlucoseStateLayout {
            return glucoseState
        }

        fun getTxtLogbookNote(): AutoSizeTextView {
            return txtLogbookNote
        }

        fun getTxtLogbookListDateType(): TextView {
            return txtLogbookListDateType
        }

        fun getTxtLogbookListDate(): TextView {
            return txtLogbookListDate
        }

        fun getLogbookNotesItem(): NoteIconView {
            return logbookNotesItem
        }

        fun getLogbookLayout(): ConstraintLayout {
            return logbookLayout
        }

        fun getLogbookItemView(): LogbookItemView {
            return logbookItemView
        }

        fun getIcNonActionable(): FrameLayout {
            return icNonActionable
        }
    }

    /**
     * Reads the message view from the time-zone binding inflated just before construction.
     */
    inner class TimeZoneChangeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val tzChangeMessage = viewLogbookTzChangeItem.tzChangeMessage

        fun getTzChangeMessage(): TextView {
            return tzChangeMessage
        }
    }

    /**
     * Called with the note shown in the tapped row, which is the stored alarm note when one
     * replaced it.
     */
    interface LogbookListListener {
        fun onNoteSelected(noteEntity: NotesEntity)
    }
}
