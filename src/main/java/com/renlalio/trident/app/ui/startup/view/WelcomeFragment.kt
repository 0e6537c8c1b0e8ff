/*
 * Runs the welcome screen and acts as the startup router: it observes the startup view model's UI
 * state and either builds the welcome tour or navigates to the screen each state names. When the
 * authorization check has already passed, onAttach drops existing observers, asks for limited
 * routing and handles the current state at once, before any view exists. Otherwise onViewCreated
 * observes with the view lifecycle and asks the view model to route, except during an app upgrade.
 * The tour pager, sign-in prompt and get-started button are built once per view, and each page
 * transition plays the content animations together with the page's own animator.
 */
package com.renlalio.trident.app.ui.startup.view

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.navigation.navGraphViewModels
import androidx.viewpager2.widget.ViewPager2
import databinding.WelcomeBinding
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.services.ServiceDirectory
import com.renlalio.trident.app.services.analytics.keys.Properties
import com.renlalio.trident.app.ui.startup.adapter.WelcomePagerItem
import com.renlalio.trident.app.ui.startup.adapter.TourPagerAdapter
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel
import com.renlalio.trident.app.ui.startup.viewModel.StartupViewModel.StartupUiState
import com.renlalio.trident.app.util.CustomTypefaceSpan
import com.renlalio.trident.app.util.DialogUtils
import com.renlalio.trident.app.util.NavigationHelper
import com.freestylelibre3.app.es.R

class WelcomeFragment : AbbottBaseFragment() {

    private lateinit var binding: WelcomeBinding
    /**
     * Guards the one-time tour setup for the current view; onDestroyView resets it so a recreated
     * view builds the pager again.
     */
    private var isShowWelcomeCreated = false
    /**
     * Scoped to nav_graph, so fragments in that graph share this instance and its startup state.
     */
    private val startupViewModel: StartupViewModel by navGraphViewModels(R.id.nav_graph)
    /**
     * Replaced on every page transition; the old set is cancelled first, and the set is also
     * cancelled when the view is destroyed.
     */
    private var transitionAnimatorSet = AnimatorSet()
    /**
     * Built by startContentAnimations but never started directly; it only runs as part of
     * transitionAnimatorSet.
     */
    private var contentAnimatorSet = AnimatorSet()
    /**
     * A single observer instance handles state whether it arrives through LiveData or through the
     * direct call in onAttach.
     */
    private val startupUiFlowObserver =
        Observer<StartupUiState?> { state: StartupUiState? ->
            handleStartupState(state)
        }

    /**
     * The default drawer lock behaviour applies only while the authorization check has not passed.
     */
    override fun allowDefaultNavigationDrawerLockBehavior(): Boolean = !startupViewModel.isAuthorizationCheckPassed()

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Handling state here runs before onCreateView, so a WelcomePagerState delivered now
        // returns early because view is still null.
        if (startupViewModel.isAuthorizationCheckPassed()) {
            if (startupViewModel.startupUiEvents.hasActiveObservers()) {
                startupViewModel.startupUiEvents.removeObservers(this)
            }

            startupViewModel.routeToCurrentStepLimited()
            handleStartupState(startupViewModel.startupUiEvents.value)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment framework adds the returned root to the
        // container.
        binding = WelcomeBinding.inflate(inflater, container, false)
        return binding.getRoot()
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels running animators so they stop driving this view's children after it is
        // destroyed.
        transitionAnimatorSet.cancel()
        contentAnimatorSet.cancel()
        isShowWelcomeCreated = false
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bound to viewLifecycleOwner, so updates stop when the view is destroyed and the latest
        // value is delivered when observation becomes active.
        startupViewModel.startupUiEvents.observe(viewLifecycleOwner, startupUiFlowObserver)
        // During an upgrade, routing waits until AppUpgradeMonitorStoppedState arrives;
        // handleStartupState then calls routeToCurrentStep.
        if (startupViewModel.isAuthorizationCheckPassed() && startupViewModel.isAppUpgrade()) {
            // if running an app upgrade, the upgrade workflow takes care of triggering the next screen
        } else {
            startupViewModel.routeToCurrentStep()
        }
        // Runs on every view creation, after the routing request has been made.
        startupViewModel.resetAgreements()
    }

    /**
     * Puts each animated view at its hidden starting point and plays a 1200 ms fade or slide-in
     * after a 400 ms delay; nothing starts here, the set is started by the pager's transition
     * callback.
     */
    private fun startContentAnimations() {
        // animate the app tour page indicator dots
        binding.appTourIndicator.setAlpha(0f)
        val indicatorAnimation = ObjectAnimator.ofFloat(binding.appTourIndicator, "alpha", 0.0f, 1.0f)
        indicatorAnimation.setStartDelay(400)
        indicatorAnimation.setDuration(1200)

        // animate the app tour sign in prompt
        binding.signContentLayout.setAlpha(0f)
        val signInAnimation = ObjectAnimator.ofFloat(binding.signContentLayout, "alpha", 0.0f, 1.0f)
        signInAnimation.setStartDelay(400)
        signInAnimation.setDuration(1200)
        // The listener sets the view to VISIBLE once the animation begins.
        signInAnimation.addListener(ShowOnStartListener(binding.signContentLayout))

        // animate the get started button
        val btnTranslateY = (binding.root.height - binding.btnGetStartedNow.top).toFloat()
        binding.btnGetStartedNow.setTranslationY(btnTranslateY)
        binding.btnGetStartedNow.visibility = View.INVISIBLE
        val getStartedAnimation = ObjectAnimator.ofFloat(
            binding.btnGetStartedNow,
            View.TRANSLATION_Y, btnTranslateY, 0f
        )
        getStartedAnimation.setStartDelay(400)
        getStartedAnimation.setDuration(1200)
        getStartedAnimation.addListener(ShowOnStartListener(binding.btnGetStartedNow))


        // group our animations to play together
        contentAnimatorSet = AnimatorSet()
        contentAnimatorSet
            .play(getStartedAnimation)
            .with(signInAnimation)
            .with(indicatorAnimation)
    }

    /**
     * Builds "<prompt> <link>" and styles only the link part. Each whitespace character in the
     * link becomes a non-breaking space so the link stays on one line. With a prompt of length 13
     * and a link of length 7, both spans cover indices 14 to 21, skipping the separating space at
     * 13.
     */
    private fun setupSignInPrompt() {
        val preferredName = getString(R.string.alreadyHaveAccountPromptText)
        val signInPrompt = getString(R.string.signInLinkText)
        val signInPromptNoSpaces = signInPrompt.replace("\\s".toRegex(), "\u00A0")
        val spannableName = SpannableString("$preferredName $signInPromptNoSpaces")

        // Loads the font from assets on every call, and this method runs again on each page
        // selection.
        val sourceSansPro: Typeface = Typeface.createFromAsset(
            this.requireContext().assets, "fonts/SourceSansPro-Semibold.ttf"
        )
        val colorAccent = ForegroundColorSpan(
            resources.getColor(R.color.theme_primary_text_accent, null)
        )
        spannableName.setSpan(
            CustomTypefaceSpan("", sourceSansPro),
            preferredName.length + 1,
            preferredName.length + signInPromptNoSpaces.length + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        spannableName.setSpan(
            colorAccent,
            preferredName.length + 1,
            preferredName.length + signInPromptNoSpaces.length + 1,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        binding.btnAppTourSignIn.setText(spannableName)
        // The click only notifies the view model; any navigation comes back through the observed
        // state.
        binding.btnAppTourSignIn.setOnClickListener {
            startupViewModel.onSignInClicked()
        }
    }

    private fun registerPageChangeListener() {
        binding.welcomeViewPager.registerOnPageChangeCallback(object :ViewPager2.OnPageChangeCallback() {
            // Each page selection reapplies the prompt text and makes the button visible again
            // with a fresh click listener.
            override fun onPageSelected(position:Int) {
                setupSignInPrompt()
                setupGetStartedButton()
            }
        })
    }

    private fun setupGetStartedButton() {
        binding.btnGetStartedNow.visibility = View.VISIBLE
        binding.btnGetStartedNow.setOnClickListener {
            // Sets the sensor-type analytics property before the view model handles the click.
            val analytics = ServiceDirectory.INSTANCE.analyticsManager
            analytics.property(
                Properties.SensorType.ACTIVE_SENSOR_TYPE.key,
                "sensor_not_started"
            )
            startupViewModel.onGetStartedClicked()
        }
    }

    /**
     * The adapter's transition lambda cancels any running transition, then plays
     * contentAnimatorSet together with the page animator it is given in a new set and starts it.
     */
    private fun setupTourPager(welcomePagerDataSet: ArrayList<WelcomePagerItem>) {
        val adapterListener = object : TourPagerAdapter.Listener {
            // No action is taken for adapter actions.
            override fun onAction() {
            }
        }
        val pagerAdapter = TourPagerAdapter(
            requireContext(),
            adapterListener,
            welcomePagerDataSet
        ) { animator ->
            transitionAnimatorSet.cancel()
            transitionAnimatorSet = AnimatorSet()
            transitionAnimatorSet
                .play(contentAnimatorSet)
                .with(animator)
            transitionAnimatorSet.start()
        }
        binding.welcomeViewPager.adapter = pagerAdapter
        // The indicator is attached after the adapter is set, so it reads the pager's pages.
        binding.appTourIndicator.setViewPager(binding.welcomeViewPager)
    }

    /**
     * Hides the main content and resets its children to their animation start state; the caller
     * makes the content visible right after, so those children stay hidden until a page transition
     * runs the animations.
     */
    private fun showTourContent() {
        binding.mainAppTourContent.setVisibility(View.INVISIBLE)
        startContentAnimations()
    }

    /**
     * Dispatches one startup state. Null and any state not listed reach else and do nothing.
     * States that leave for home or sensor activation first call settleUiAtPostWelcome before
     * navigating.
     */
    private  fun handleStartupState(state: StartupUiState?) {
        when (state) {
            StartupUiState.AppUpgradeMonitorStoppedState -> {
                // we are coming back from an upgrade workflow, trigger the next screen
                tridentMainViewModel.checkPatchBootstrapEvent()
                startupViewModel.routeToCurrentStep()
            }

            StartupUiState.LoadingLabelingConfigState -> {}

            StartupUiState.LoadFailedState -> {
                // The dialog's OK button dismisses it and then finishes the activity and removes
                // its task.
                DialogUtils.showDialog(requireContext()) {
                    setMessage(getString(R.string.defaultNetworkErrorMessage))
                    setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                        requireActivity().finishAndRemoveTask()
                    }
                }
            }

            is StartupUiState.WelcomePagerState -> {
                // State can arrive from onAttach before a view exists; returning here keeps
                // binding from being touched before it is inflated.
                if (view == null) return
                showTourContent()
                binding.mainAppTourContent.setVisibility(View.VISIBLE)

                // Animation preparation repeats for every pager state, but the pager, prompt,
                // button and page listener are set only for the first pager state per view, so a
                // later state's data set does not replace the pager contents.
                if (!isShowWelcomeCreated) {
                    isShowWelcomeCreated = true
                    setupTourPager(state.welcomePagerDataSet)
                    setupSignInPrompt()
                    setupGetStartedButton()
                    registerPageChangeListener()
                }
            }
            // TermsOfUseNoticeState navigates to the same agreements destination.
            StartupUiState.TermsOfUseRequiredState -> {
                NavigationHelper.navigateToAgreementsGraph(navController,
                    "termsOfUseAcceptanceFragment")
            }

            StartupUiState.AlarmsGraphState -> {
                NavigationHelper.navigateToDestinationId(navController, R.id.alarms_graph)
            }

            StartupUiState.CountryConfirmationState -> {
                NavigationHelper.navigateToLibreViewAccountGraph(navController, "CONFIRM_COUNTRY_FRAGMENT")
            }

            StartupUiState.CreateAccountState -> {
                NavigationHelper.navigateToAgreementsGraph(navController, "createAnAccountFragment")
            }

            StartupUiState.CreateNewAccountState -> {
                NavigationHelper.navigateToLibreViewAccountGraph(navController, "CREATE_NEW_ACCOUNT_FRAGMENT")
            }

            StartupUiState.OSCompatibilityState -> {
                NavigationHelper.navigateToLibreViewAccountGraph(navController, "osCompatibilityFragment")
            }

            StartupUiState.OSCompatibilityFragmentState -> {
                NavigationHelper.navigateToDestinationId(navController, R.id.osCompatibilityFragment)
            }

            StartupUiState.HipaaAcceptanceState -> {
                NavigationHelper.navigateToAgreementsGraph(navController, "hipaaAcceptanceFragment")
            }

            StartupUiState.HomeFragmentState -> {
                tridentMainViewModel.settleUiAtPostWelcome()
                NavigationHelper.navigateToHomeWithOptions(navController)
            }

            StartupUiState.NewSensorApplyState -> {
                tridentMainViewModel.settleUiAtPostWelcome()
                NavigationHelper.navigateToSensorActivation(navController, "newSensorApplyFragment")
            }

            StartupUiState.NewSensorScanState -> {
                tridentMainViewModel.settleUiAtPostWelcome()
                NavigationHelper.navigateToSensorActivation(navController, "newSensorScanFragment")
            }

            StartupUiState.NewSensorWarmupState -> {
                tridentMainViewModel.settleUiAtPostWelcome()
                NavigationHelper.navigateToSensorActivation(navController, "newSensorWarmupFragment")
            }

            StartupUiState.PrivacyNoticeState -> {
                NavigationHelper.navigateToAgreementsGraph(navController, "privacyNoticeAcceptanceFragment")
            }

            StartupUiState.PhoneWarningsNoticeState -> {
                NavigationHelper.navigateToAgreementsGraph(navController, "phoneWarningsNoticeAcceptanceFragment")
            }

            StartupUiState.ResearchNoticeState -> {
                NavigationHelper.navigateToAgreementsGraph(navController, "researchAcceptanceFragment")
            }

            StartupUiState.AccountSignInState -> {
                NavigationHelper.navigateToLibreViewAccountGraph(navController, "LOGIN_FRAGMENT")
            }

            StartupUiState.TermsOfUseNoticeState -> {
                NavigationHelper.navigateToAgreementsGraph(navController, "termsOfUseAcceptanceFragment")
            }

            StartupUiState.TutorialCompletedState -> {
                NavigationHelper.navigateToUnitOfMeasurement(navController)
            }

            // WelcomeTutorialState opens the same tutorial fragment.
            StartupUiState.AppTourWelcomeState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "WELCOME_TUTORIAL_FRAGMENT")
            }

            // GlucoseAlarmsTutorialState opens the same tutorial fragment.
            StartupUiState.AlarmsTutorialState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "GLUCOSE_ALARMS_TUTORIAL_FRAGMENT")
            }

            StartupUiState.GlucoseAlarmsTutorialState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "GLUCOSE_ALARMS_TUTORIAL_FRAGMENT")
            }

            StartupUiState.GlucoseBGColorTutorialState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "GLUCOSE_BG_COLOR_TUTORIAL_FRAGMENT")
            }

            StartupUiState.GlucoseReadingWelcomeTutorialState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "GLUCOSE_READING_WELCOME_TUTORIAL_FRAGMENT")
            }

            StartupUiState.MyGlucoseTutorialState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "MY_GLUCOSE_TUTORIAL_FRAGMENT")
            }

            StartupUiState.DoNotDisturbState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "DO_NOT_DISTURB_FRAGMENT")
            }

            StartupUiState.PhoneSettingsTutorialState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "PHONE_SETTINGS_TUTORIAL_FRAGMENT")
            }

            StartupUiState.NonActionableTreatmentState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "TREATMENT_DECISIONS_NON_ACTIONABLE_TUTORIAL_FRAGMENT")
            }

            StartupUiState.SensorMismatchTreatmentState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "TREATMENT_DECISIONS_SYMPTOMS_DO_NOT_MATCH_TUTORIAL_FRAGMENT")
            }

            StartupUiState.TrendArrowState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "TREND_ARROW_TUTORIAL_FRAGMENT")
            }

            StartupUiState.VitaminCTutorialState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "VITAMIN_C_TUTORIAL_FRAGMENT")
            }

            StartupUiState.WelcomeTutorialState -> {
                NavigationHelper.navigateToTutorialAppTour(navController, "WELCOME_TUTORIAL_FRAGMENT")
            }

            StartupUiState.FinishActivityState -> {
                // Does nothing if the fragment is no longer attached to an activity.
                activity?.finish()
            }

            else -> {}
        }
    }

    /**
     * Makes a hidden view visible as its animation starts and removes itself, so this runs at most
     * once for each animator it is added to.
     */
    class ShowOnStartListener(private val invisibleView: View) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) {
            invisibleView.visibility = View.VISIBLE
            animation.removeListener(this)
        }

        /**
         * The other callbacks are not used.
         */
        override fun onAnimationEnd(animation: Animator) {}
        override fun onAnimationCancel(animation: Animator) {}
        override fun onAnimationRepeat(animation: Animator) {}
    }
}
