package com.renlalio.trident.app.ui.help.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.ui.help.viewModel.HelpViewModel
import com.freestylelibre3.app.es.R

/** One page per glucose-reading step: its picture (none for 0), its title and its text. */
class GlucoseReadingTutorialAdapter(private val context: Context, private val viewModel: HelpViewModel) :
    RecyclerView.Adapter<GlucoseReadingTutorialAdapter.StepHolder>() {

    class StepHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.readingStepImage)
        val title: TextView = view.findViewById(R.id.readingStepTitle)
        val text: TextView = view.findViewById(R.id.readingStepText)
    }

    override fun getItemCount(): Int = viewModel.uiModel.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): StepHolder =
        StepHolder(LayoutInflater.from(context).inflate(R.layout.glucose_reading_tutorial_step, parent, false))

    override fun onBindViewHolder(holder: StepHolder, position: Int) {
        val step = viewModel.uiModel[position]
        if (step.image != 0) holder.image.setImageResource(step.image) else holder.image.setImageDrawable(null)
        holder.title.text = step.title
        holder.text.text = step.text
    }
}
