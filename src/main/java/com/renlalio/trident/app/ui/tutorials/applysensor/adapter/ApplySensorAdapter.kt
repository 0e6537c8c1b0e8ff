/*
 * Binds tutorial steps to pages of the apply-sensor tutorial, each showing an image, a title and a
 * subtitle. Each view holder copies its child views out of the binding that onCreateViewHolder has
 * just inflated. Binding then fills those views from the step at the given position, and only the
 * first page also shows the step's note.
 */
package com.renlalio.trident.app.ui.tutorials.applysensor.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renlalio.trident.app.util.GlucoseReadingTextFormatter
import databinding.ItemApplySensorBinding
import model.TutorialStep

class ApplySensorAdapter(
    private val context: Context, private val sensorList: ArrayList<TutorialStep>
) :
    RecyclerView.Adapter<ApplySensorAdapter.SensorViewHolder>() {

    /**
     * Holds only the most recently inflated item binding, not one per holder.
     */
    private var _view: ItemApplySensorBinding? = null
    /**
     * Throws if read before onCreateViewHolder has inflated a binding.
     */
    private val view get() = _view!!

    override fun getItemCount(): Int {
        return sensorList.size
    }

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val currentItem = sensorList[position]
        holder.sensorImgContainer.setImageResource(currentItem.imageRes)
        // Gives the image its content description through the shared formatter helper rather than
        // setting it directly.
        GlucoseReadingTextFormatter.applyDescription(holder.sensorImgContainer, currentItem.contentDescription)
        holder.txtSensorTitle.text = context.getString(currentItem.titleRes)
        // Only the first page appends the note after a blank line. For example, subtitle "Clean
        // the site" and note "Let it dry" are shown as "Clean the site\n\nLet it dry".
        if (position == 0) {
            holder.txtSensorSubTitle.text =
                context.getString(currentItem.subTitleRes) + "\n\n" + currentItem.note
        } else holder.txtSensorSubTitle.text = context.getString(currentItem.subTitleRes)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {
        _view = ItemApplySensorBinding.inflate(LayoutInflater.from(parent.context), parent, false)
        return SensorViewHolder(view.root)
    }

    /**
     * Its property initialisers read the outer adapter's current binding, so it must be built
     * right after _view is assigned, as onCreateViewHolder does.
     */
    inner class SensorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val txtSensorTitle: TextView = view.txtSensorTitle
        val txtSensorSubTitle: TextView = view.txtSensorSubTitle
        val sensorImgContainer: ImageView = view.sensorImgContainer
    }
}
