package com.renlalio.trident.app.ui.startup.adapter

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.freestylelibre3.app.es.R

/**
 * Pages of the welcome tour. When the first page is shown, its fade-in animator is handed to
 * onPageAnimator once, so the caller can start it together with its own animations.
 */
class TourPagerAdapter(
    private val context: Context,
    private val listener: Listener,
    private val pages: ArrayList<WelcomePagerItem>,
    private val onPageAnimator: (Animator) -> Unit
) : RecyclerView.Adapter<TourPagerAdapter.PageViewHolder>() {

    interface Listener {
        fun onAction()
    }

    private var animatorHandedOut = false

    class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.tourPageText)
        val image: ImageView = view.findViewById(R.id.tourPageImage)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder =
        PageViewHolder(LayoutInflater.from(context).inflate(R.layout.tour_page, parent, false))

    override fun getItemCount(): Int = pages.size

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        val page = pages[position]
        if (page.textResId != 0) {
            holder.text.setText(page.textResId)
            holder.text.visibility = View.VISIBLE
        } else {
            holder.text.visibility = View.GONE
        }
        if (page.imageResId != 0) {
            holder.image.setImageResource(page.imageResId)
            holder.image.visibility = View.VISIBLE
        } else {
            holder.image.visibility = View.GONE
        }
        holder.itemView.setOnClickListener { listener.onAction() }
        if (!animatorHandedOut) {
            animatorHandedOut = true
            holder.itemView.alpha = 0f
            onPageAnimator(ObjectAnimator.ofFloat(holder.itemView, "alpha", 0f, 1f).setDuration(1200))
        }
    }
}
