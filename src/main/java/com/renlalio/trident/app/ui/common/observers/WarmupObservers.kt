/*
 * Drives the sensor warm-up screen from two LiveData event streams. The countdown observer writes
 * the minutes left into the binding and, on API 28 or newer, goes to the home screen when the
 * count is 0 and the app is background-restricted. The completion observer goes home once warm-up
 * is reported complete. Both navigate through the fragment's NavController, so they must only fire
 * while the fragment is attached.
 */
package com.renlalio.trident.app.ui.common.observers

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.lifecycle.Observer
import androidx.navigation.fragment.findNavController
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.ui.common.Event2
import com.renlalio.trident.app.util.NavigationHelper
import com.freestylelibre3.app.es.R
import databinding.NewSensorWarmUpBinding as WarmupBinding

class WarmupObservers(
    private val abbottBaseFragment: AbbottBaseFragment,
    private val binding: WarmupBinding?
) {

    val warmupCountDownObserver =
        Observer<Event2<Int>> { event ->
            binding?.also {
                val countValue = event.peekContent()
                it.warmupTimeTextView.setText(countValue.toString())

                // Only a count of exactly 1 takes the singular unit; 0, 2 or 5 all take the
                // plural.
                if (countValue == 1) {
                    it.warmupTimeRemainingTextView.setText(
                        abbottBaseFragment.resources.getString(R.string.minute)
                    )
                } else {
                    it.warmupTimeRemainingTextView.setText(
                        abbottBaseFragment.resources.getString(R.string.minutes)
                    )
                }
                val manager: ActivityManager? =
                    abbottBaseFragment.context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager

                val warmupText = it.warmupTimeTextView.text.toString()

                // Check if Android is API 28 or newer
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The count is parsed back from the text just written, and both conditions
                    // must hold, so a restricted app showing 3 minutes stays on this screen.
                    if (manager?.isBackgroundRestricted == true && warmupText.toInt() == 0) {
                        NavigationHelper.navigateToHomeFragment(abbottBaseFragment.findNavController())
                    }
                }
            }
        }

    val warmupCompletedObserver =
        Observer<Event2<Boolean>> { event ->
            val isWarmupCompleted = event.getContentIfNotHandled()
            // Only an explicit true navigates; a null or false content does nothing.
            if (isWarmupCompleted != null && isWarmupCompleted == true) {
                NavigationHelper.navigateToHomeFragment(abbottBaseFragment.findNavController())
            }
        }
}
