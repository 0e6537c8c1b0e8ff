/*
 * Shows alarm tutorial pages, each with a title, one or two subtitles, and either a static image
 * or a looping Lottie animation. onCreateViewHolder inflates into the shared _view field, and the
 * view holder copies its views from that field while it is being built. Each holder must therefore
 * be constructed right after its own inflate. onBindViewHolder then fills those views from the
 * item at the given position.
 */
package com.renlalio.trident.app.ui.tutorials.alarmsInfo.adapter

import android.animation.ValueAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import databinding.AlarmTutorialItemBinding
import model.AlarmTutorialItem

class AlarmTutorialAdapter(
    private val context: Context,
    private val alarmTutorialList: List<AlarmTutorialItem>
) :
    RecyclerView.Adapter<AlarmTutorialAdapter.AlarmTutorialViewHolder>() {

    /**
     * Holds only the most recently inflated binding; binding throws if it is read before the first
     * onCreateViewHolder.
     */
    private var _view: AlarmTutorialItemBinding? = null
    private val binding get() = _view!!

    override fun getItemCount(): Int {
        return alarmTutorialList.size
    }

    override fun onBindViewHolder(holder: AlarmTutorialViewHolder, position: Int) {
        val item = alarmTutorialList[position]

        // Both visibilities are set on every bind because recycled holders keep the state of their
        // previous item.
        if (item.isAnimated) {
            holder.animationView.setAnimation(item.image)
            holder.animationView.repeatCount = ValueAnimator.INFINITE
            holder.alarmImage.visibility = View.GONE
            holder.animationView.visibility = View.VISIBLE
        } else {
            holder.alarmImage.setImageResource(item.image)
            holder.alarmImage.visibility = View.VISIBLE
            holder.animationView.visibility = View.GONE
        }

        holder.alarmTitle.text = context.getString(item.title)
        holder.alarmSubTitle.text = context.getString(item.subTitle)
        // A subTitleOne of 0 means there is no second subtitle.
        var alarmTutorialSubTitleOne = if (item.subTitleOne != 0) context.getString(item.subTitleOne) else ""
        val alarmSubTitle = context.getString(item.subTitle)

        // A blank line in the subtitle splits it into the subtitle and a second subtitle
        if (alarmSubTitle.indexOf("\n\n") != -1) {
            // For example, "A\n\nB" shows "A" as the subtitle and "B" as the second one, replacing
            // subTitleOne. Only the first blank line splits the text; any later ones stay in the
            // second part.
            holder.alarmSubTitle.text =
                alarmSubTitle.substring(0, alarmSubTitle.indexOf("\n\n"))
            alarmTutorialSubTitleOne =
                alarmSubTitle.substring(alarmSubTitle.indexOf("\n\n") + 2)
        }

        if (alarmTutorialSubTitleOne != "") {
            holder.alarmSubTitleOne.visibility = View.VISIBLE
            holder.alarmSubTitleOne.text = alarmTutorialSubTitleOne
        } else {
            // Clearing the text keeps a recycled holder from showing stale text.
            holder.alarmSubTitleOne.visibility = View.GONE
            holder.alarmSubTitleOne.text = ""
        }

    }

    /**
     * for creating or assigning the view and passing it to viewHolder class
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AlarmTutorialViewHolder {
        _view = AlarmTutorialItemBinding.inflate(
            LayoutInflater.from(parent.context),
            parent,
            false
        )
        val view = binding.root
        return AlarmTutorialViewHolder(view)
    }

    /**
     * ViewHolder class for assigning views with items
     */
    inner class AlarmTutorialViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * These read the outer binding, which at construction time is the one onCreateViewHolder
         * just inflated.
         */
        private val txtAlarmTitle: TextView = binding.txtAlarmTitle
        private val imgAlarmImage: ImageView = binding.imgAlarmImage
        private val txtAlarmSubTitle: TextView = binding.txtAlarmSubTitle
        private val lottieAnimationView: LottieAnimationView = binding.lottieAnimationView
        private val txtAlarmSubTitleOne: TextView = binding.txtAlarmSubTitleOne

        val alarmImage get() = imgAlarmImage
        val alarmSubTitle get() = txtAlarmSubTitle
        val animationView get() = lottieAnimationView
        val alarmSubTitleOne get() = txtAlarmSubTitleOne
        val alarmTitle get() = txtAlarmTitle
    }
}
