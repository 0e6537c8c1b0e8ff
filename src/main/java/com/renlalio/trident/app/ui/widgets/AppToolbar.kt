package com.renlalio.trident.app.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

import com.freestylelibre3.app.es.R

/**
 * Screen header: a navigation icon at the start and the page title. Its children come from
 * res/layout/app_toolbar.xml.
 */
class AppToolbar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    interface ToolbarListener {
        fun onNavigationClick()
        fun onActionClick() {}
    }

    private var currentNavigationIconResId: Int? = null

    private val navigationIconImageView: ImageView
        get() = findViewById(R.id.navigationIconImageView)

    private val pageTitleView: TextView
        get() = findViewById(R.id.pageTitle)

    /** The drawable last set as navigation icon, or null when none was set. */
    fun getCurrentNavigationIconResId(): Int? = currentNavigationIconResId

    fun setImageIcon(@DrawableRes iconResId: Int) {
        currentNavigationIconResId = iconResId
        navigationIconImageView.setImageResource(iconResId)
    }

    fun setPageTitle(title: String) {
        pageTitleView.text = title
    }

    /** Shows the title and the icon; a tap on the icon goes to the listener's onNavigationClick. */
    fun setPageTitleWithBackAction(listener: ToolbarListener, title: String, @DrawableRes iconResId: Int) {
        setPageTitle(title)
        setImageIcon(iconResId)
        navigationIconImageView.setOnClickListener { listener.onNavigationClick() }
    }

    fun setup(listener: ToolbarListener, @StringRes titleResId: Int, @DrawableRes iconResId: Int) {
        setPageTitleWithBackAction(listener, context.getString(titleResId), iconResId)
    }

    fun showTitleWithIcon(listener: ToolbarListener, @StringRes titleResId: Int, @DrawableRes iconResId: Int) {
        setup(listener, titleResId, iconResId)
    }

    /** Shows the logo in the title place and the menu icon, whose tap goes to onNavigationClick. */
    fun showLogoWithMenu(listener: ToolbarListener, @DrawableRes logoResId: Int, @DrawableRes menuResId: Int) {
        pageTitleView.text = ""
        pageTitleView.setCompoundDrawablesWithIntrinsicBounds(logoResId, 0, 0, 0)
        setImageIcon(menuResId)
        navigationIconImageView.setOnClickListener { listener.onNavigationClick() }
    }

    /** 0 clears the navigation icon's description. */
    fun setAccessibilityContentDescription(@StringRes descriptionResId: Int) {
        navigationIconImageView.contentDescription =
            if (descriptionResId == 0) null else context.getString(descriptionResId)
    }
}
