package com.renlalio.trident.app.ui.help.adapter

import android.content.Context
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.PagerAdapter
import com.renlalio.trident.app.util.ImageAlignment
import com.freestylelibre3.app.es.R
import model.ScanSensorStep

/** One page per tutorial step: the step's picture, placed as its alignment says, over its text. */
class TutorialPagerAdapter(private val context: Context, private val steps: List<ScanSensorStep>) : PagerAdapter() {

    override fun getCount(): Int = steps.size

    override fun isViewFromObject(view: View, item: Any): Boolean = view === item

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val step = steps[position]
        val page = LayoutInflater.from(context).inflate(R.layout.tutorial_step, container, false)
        val image = page.findViewById<ImageView>(R.id.tutorialStepImage)
        image.setImageResource(step.image)
        if (step.imageAlignment == ImageAlignment.FitXY) {
            image.scaleType = ImageView.ScaleType.FIT_XY
            image.layoutParams = (image.layoutParams as FrameLayout.LayoutParams).apply { width = ViewGroup.LayoutParams.MATCH_PARENT }
        } else {
            (image.layoutParams as FrameLayout.LayoutParams).gravity = when (step.imageAlignment) {
                ImageAlignment.Start -> Gravity.START
                ImageAlignment.End -> Gravity.END
                else -> Gravity.CENTER_HORIZONTAL
            }
        }
        page.findViewById<TextView>(R.id.tutorialStepText).setText(step.scanSensorText)
        container.addView(page)
        return page
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }
}
