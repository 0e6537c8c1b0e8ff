package model

import android.os.Bundle
import com.renlalio.trident.app.ui.help.view.HelpMenuFragment

/** One row of the help menu: its title, the action it navigates with and that action's arguments. */
data class HelpItem(
    val title: String,
    val itemType: Int = HelpMenuFragment.TITLE_LINK,
    val actionId: Int,
    val bundle: Bundle,
    val analyticsKey: String
)
