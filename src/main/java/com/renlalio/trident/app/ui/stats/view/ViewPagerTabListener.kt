/*
 * Tab listener that passes tab selection and reselection to the wrapped ViewPager unchanged,
 * through its TabLayout base.
 */
package com.renlalio.trident.app.ui.stats.view

import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout

class ViewPagerTabListener(pager: ViewPager) : TabLayout.ViewPagerOnTabSelectedListener(pager) {

    override fun onTabSelected(tab: TabLayout.Tab) {
        super.onTabSelected(tab)
    }

    override fun onTabReselected(tab: TabLayout.Tab) {
        super.onTabReselected(tab)
    }
}
