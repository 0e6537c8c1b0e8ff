/*
 * Binds a RecyclerView of notes, one row per note, showing the note's time, a stack of element
 * lines for food, insulin and exercise, and its optional comment. onBindViewHolder resets the
 * recycled row and hands each element to bindNoteElement. That method inflates a line, fills its
 * text and icon by note type, and appends it to the row's container. The adapter keeps the list it
 * was given rather than a copy, and the click listener is passed on to the holder with each bind.
 */
package app.ui.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.text.HtmlCompat
import androidx.recyclerview.widget.RecyclerView

import com.renlalio.trident.app.entities.NoteElementEntity
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.ui.stats.NotesViewHolder
import com.freestylelibre3.app.es.R

import databinding.ItemNoteDescriptionBinding
import databinding.ItemNoteBinding

import formatters.MealTypeLabels
import formatters.GlucoseFormatter

import notes.MealType
import notes.ExerciseType
import notes.NoteType

/**
 * Builds on top of a list of NotesEntity objects.
 */
class NotesAdapter(private val mContext: Context, noteEntityList: List<NotesEntity>,
                   private val listener: OnNoteClickListener) :
    RecyclerView.Adapter<NotesViewHolder>() {

    private val list: List<NotesEntity> = noteEntityList

    /**
     * Callback passed to every holder in onBindViewHolder; both the view and the note are nullable
     * in its signature.
     */
    interface OnNoteClickListener {
        fun onNoteClicked(view: View?, position: Int, note: NotesEntity?)
    }

    /**
     * Sub views are added to the parent layout
     *
     * @param noteElementEntity Contains data for each note element
     */
    private fun bindNoteElement(noteElementEntity: NoteElementEntity, holder: NotesViewHolder) {
        // The line is inflated with attachToRoot false and added explicitly at the end, after its
        // text and icon are set; a note type that matches none of the branches below still adds an
        // empty line.
        val noteDescriptionBinding = ItemNoteDescriptionBinding.inflate(LayoutInflater.from(
                holder.binding.layoutNoteDescription.context), holder.binding.layoutNoteDescription, false)
        val txtNoteDescription = noteDescriptionBinding.txtNoteDescription
        // Types are compared against NoteType ordinals, so the stored numbers depend on the
        // declaration order of that enum.
        if (noteElementEntity.noteType == NoteType.FOOD.ordinal) {
            // Food subtypes 0 to 4 are labelled through MealTypeLabels; any other subtype
            // leaves the label empty.
            val foodType = when (noteElementEntity.subType) {
                0 -> MealTypeLabels.getLabel(mContext, MealType.NONE)
                1 -> MealTypeLabels.getLabel(mContext, MealType.BREAKFAST)
                2 -> MealTypeLabels.getLabel(mContext, MealType.LUNCH)
                3 -> MealTypeLabels.getLabel(mContext, MealType.DINNER)
                4 -> MealTypeLabels.getLabel(mContext, MealType.SNACK)
                else -> ""
            }
            // Grams take priority over servings. Grams are truncated to an integer, so 45.7 shows
            // as 45, while servings keep their Double form, so 1.5 shows as 1.5. The amount is set
            // in italics through HTML.
            if (noteElementEntity.noteValue != 0.0) {
                txtNoteDescription.text = HtmlCompat.fromHtml(foodType +
                        " <i>(" + noteElementEntity.noteValue.toInt() + " " + this.mContext.getString(
                    R.string.gramsSymbol) + ")</i>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else if (noteElementEntity.servingSize != 0.0) {
                txtNoteDescription.text = HtmlCompat.fromHtml(foodType +
                        " <i>(" + noteElementEntity.servingSize + " " + this.mContext.getString(
                    R.string.servingsSymbol) + ")</i>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                txtNoteDescription.text = foodType
            }
            txtNoteDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_food_small, 0, 0, 0)
        }
        // Both insulin kinds show their name and, only for a nonzero dose, the value formatted by
        // GlucoseFormatter in parentheses.
        if (noteElementEntity.noteType == NoteType.FAST_INSULIN.ordinal) {
            if (noteElementEntity.noteValue != 0.0) {
                val formattedInsulinValue = GlucoseFormatter.format(mContext, noteElementEntity.noteValue)
                txtNoteDescription.text = this.mContext.getString(R.string.rapidActingInsulin) +
                        " (" + formattedInsulinValue + ")"
            } else {
                txtNoteDescription.text = this.mContext.getString(R.string.rapidActingInsulin)
            }
            txtNoteDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_insulin, 0, 0, 0)
        }
        if (noteElementEntity.noteType == NoteType.SLOW_INSULIN.ordinal) {
            if (noteElementEntity.noteValue != 0.0) {
                val formattedInsulinValue = GlucoseFormatter.format(mContext, noteElementEntity.noteValue)
                txtNoteDescription.text = this.mContext.getString(R.string.longActingInsulin) +
                        " (" + formattedInsulinValue + ")"
            } else {
                txtNoteDescription.text = this.mContext.getString(R.string.longActingInsulin)
            }
            txtNoteDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_insulin, 0, 0, 0)
        }
        if (noteElementEntity.noteType == NoteType.EXERCISE.ordinal) {
            // noteValue holds minutes: 90 gives 1 hour and 30 minutes, 120 gives 2 hours and 0
            // minutes, and 30.5 gives 30 minutes, since both parts are truncated.
            val hours = (noteElementEntity.noteValue / 60).toInt()
            val minutes = (noteElementEntity.noteValue % 60).toInt()
            val subType = noteElementEntity.subType
            var activityType = StringBuilder(this.mContext.getString(R.string.exercise) + " ")
            // Only intensity subtypes 1 to 3 add a label; any other subtype leaves the text as the
            // exercise word followed by a space.
            when (subType) {
                1 -> activityType.append(this.mContext.getString(ExerciseType.LOW.stringResId))
                2 -> activityType.append(this.mContext.getString(ExerciseType.MEDIUM.stringResId))
                3 -> activityType.append(this.mContext.getString(ExerciseType.HIGH.stringResId))
            }
            var stringHours = "hours"
            // A count of 0 or 1 takes the singular word, and the unit words are fixed English text
            // rather than resources.
            if (hours <= 1) stringHours = "hour"
            var stringMinutes = "minutes"
            if (minutes <= 1) stringMinutes = "minute"
            // With 90 minutes the text reads "(1 hour 30 minutes)"; with 120 minutes only hours
            // show, as "(2 hours)"; and with under one minute in total only the activity label is
            // shown.
            if (minutes > 0) {
                if (hours > 0) {
                    txtNoteDescription.text = HtmlCompat
                            .fromHtml("$activityType <i>($hours $stringHours $minutes $stringMinutes)</i>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                } else {
                    txtNoteDescription.text =
                            HtmlCompat.fromHtml("$activityType <i>($minutes $stringMinutes)</i>", HtmlCompat.FROM_HTML_MODE_LEGACY)
                }
            } else if (minutes <= 0 && hours > 0) {
                txtNoteDescription.text = HtmlCompat
                        .fromHtml("$activityType <i>($hours $stringHours)</i>", HtmlCompat.FROM_HTML_MODE_LEGACY)
            } else {
                txtNoteDescription.text = activityType
            }
            txtNoteDescription.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_exercise_small, 0, 0, 0)
        }
        holder.binding.layoutNoteDescription.addView(noteDescriptionBinding.root)
        holder.binding.layoutNoteDescription.invalidate()
    }

    override fun getItemCount(): Int {
        return list.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: NotesViewHolder, position: Int) {
        // The time of day is formatted in the device's locale and time zone from the note's
        // timestampUTC.
        val formattedDate = DateUtils.formatDateTime(this.mContext, list[position].timestampUTC, DateUtils.FORMAT_SHOW_TIME)
        holder.binding.noteDialogTimestamp.text = formattedDate
        val noteSingleEntity = list[position]
        val description = StringBuilder()
        // Rows are recycled, so every optional view is hidden and old element lines are removed
        // before binding; without removeAllViews, a reused row would keep the previous note's
        // lines.
        holder.binding.noteDialogImage.visibility = View.GONE
        holder.binding.noteDialogDescription.visibility = View.GONE
        holder.binding.noteInsulinDeviceDialogDescription.visibility = View.GONE
        holder.binding.noteDialogUnits.visibility = View.GONE
        holder.binding.noteDialogOpeningBracket.visibility = View.GONE
        holder.binding.noteDialogClosingBracket.visibility = View.GONE
        holder.binding.layoutNoteDescription.removeAllViews()

        for (noteElementEntity in noteSingleEntity.noteElements) {
            bindNoteElement(noteElementEntity, holder)
        }
        if (noteSingleEntity.hasComments()) {
            holder.binding.noteDialogImage.visibility = View.VISIBLE
            holder.binding.noteDialogDescription.visibility = View.VISIBLE
            // The comment is parsed as HTML, so any markup in it is rendered rather than shown as
            // text.
            description.append(noteSingleEntity.comment)
            holder.binding.noteDialogDescription.text = HtmlCompat.fromHtml(description.toString(),
                    HtmlCompat.FROM_HTML_MODE_LEGACY)
        }
        holder.bind(position, noteSingleEntity, listener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotesViewHolder {
        val notesBinding = ItemNoteBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return NotesViewHolder(notesBinding)
    }

    companion object {
        private const val FOOD_MASK = 1
        private const val INSULIN_RAPID_MASK = 2
        private const val INSULIN_SLOW_MASK = 4
        private const val EXERCISE_MASK = 8
        private const val COMMENT_MASK = 16
    }
}
