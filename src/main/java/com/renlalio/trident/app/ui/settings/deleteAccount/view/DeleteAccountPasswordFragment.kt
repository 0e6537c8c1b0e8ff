/*
 * Lets the user confirm account deletion with a password and, once the shared view model reports
 * success, wipes local state on a background thread. The delete button stays disabled until the
 * password field has text. A click hides the keyboard and passes the password to the view model,
 * which answers with Loading, Success or Error events that this fragment observes. On Success the
 * cleanup stops sensor services, logs out, deletes the listed Realm entity types, restores some
 * debug preferences and resets defaults. A dialog then appears, and its OK button navigates to the
 * graph root with the back stack popped.
 */
package com.renlalio.trident.app.ui.settings.deleteAccount.view

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavOptions
import androidx.navigation.fragment.findNavController
import androidx.navigation.navGraphViewModels
import com.renlalio.trident.app.TridentMainApplication
import com.renlalio.trident.app.core.appConfig.AppConfig
import com.renlalio.trident.app.core.sensor.PatchBootstrapManager
import com.renlalio.trident.app.database.ext.getDefaultRealm
import com.renlalio.trident.app.database.ext.executeTransaction as transact
import com.renlalio.trident.app.database.managers.AppConfigManager
import com.renlalio.trident.app.entities.AlarmConfigEntity
import com.renlalio.trident.app.entities.AlarmDetailEntity
import com.renlalio.trident.app.entities.AppEventEntity
import com.renlalio.trident.app.entities.GlucoseReadingEntity
import com.renlalio.trident.app.entities.NoteElementEntity
import com.renlalio.trident.app.entities.NotesEntity
import com.renlalio.trident.app.entities.SensorEntity
import com.renlalio.trident.app.entities.SensorEventEntity
import com.renlalio.trident.app.entities.SequenceEntity
import com.renlalio.trident.app.entities.UploadQueueRecordEntity
import com.renlalio.trident.app.entities.reminders.ReminderEntity
import com.renlalio.trident.app.frameworks.ui.fragments.AbbottBaseFragment
import com.renlalio.trident.app.startup.Bootstrapper
import com.renlalio.trident.app.ui.common.Event2
import com.renlalio.trident.app.ui.libreview.data.LibreSessionStore
import com.renlalio.trident.app.ui.settings.data.SettingsManager
import com.renlalio.trident.app.ui.settings.deleteAccount.viewModel.DeleteAccountViewModel
import com.renlalio.trident.app.ui.widgets.AppToolbar
import com.renlalio.trident.app.upload.LibreViewManager
import com.renlalio.trident.app.upload.libreView.SensorTransitionFeatureEvent
import com.renlalio.trident.app.util.AppPreferences
import com.renlalio.trident.app.util.navigateTo
import com.renlalio.trident.app.util.showDialog
import com.freestylelibre3.app.es.R
import braze.BrazeManager
import cleanup.AccountDataCleaner
import databinding.FragmentDashboardBinding
import app.glucose2.GlucoseSettingsProvider
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sdk.SensorSdkAccess
import startup.StartUpManager

/**
 * Also serves as the toolbar listener, so the back arrow set up in initializeUi is routed to
 * onNavigationClick.
 */
class DeleteAccountPasswordFragment : AbbottBaseFragment(), AppToolbar.ToolbarListener {

    /**
     * Scoped to the nav_graph back stack entry, so other fragments in the same graph share this
     * instance and its events.
     */
    private val deleteAccountViewModel: DeleteAccountViewModel by navGraphViewModels(R.id.nav_graph)
    private lateinit var binding: FragmentDashboardBinding
    /**
     * Application context captured in onViewCreated; the background cleanup hands it to
     * AccountDataCleaner instead of reading the fragment's context.
     */
    private lateinit var appContext: Context

    /**
     * Forwards each emitted wrapper to onDeleteAccountEvent, which decides whether its content is
     * still unconsumed.
     */
    private val deleteAccountEventObserver = Observer<Event2<DeleteAccountViewModel.DeleteAccountEvent>> {
        onDeleteAccountEvent(it)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        binding = FragmentDashboardBinding.inflate(inflater, container, false)
        return binding.root
    }

    private fun clearBootstrapPreferences(){
        Bootstrapper.sharedPreferences.edit().clear().apply()
    }

    private fun resetDebugPreferences(){
        // The five values are read before the clear so they can be written back after it. A
        // missing labeling server falls back to "DEFAULT", and a missing mock server flag defaults
        // to true.
        val debugLabelingEndPoint = AppPreferences.AppPreferencesBuilder().build().getString("PREFKEY_DEBUG_DRAWER_LABELING_SERVER_OPTION", null) ?: "DEFAULT"
        val debugMockServerSelected = AppPreferences.AppPreferencesBuilder().build().getBoolean("PREFKEY_DEBUG_DRAWER_MOCK_SERVER_OPTION_SELECTED", true)
        val udoLogStatus = AppPreferences.AppPreferencesBuilder().build().getBoolean("PREFKEY_UDO_LOG_STATUS",false)
        val debugTimeCheck = AppPreferences.AppPreferencesBuilder().build().getBoolean("PREFKEY_DEBUG_DRAWER_TIME_CHECK",false)
        val debugTimeCheckSuppress = AppPreferences.AppPreferencesBuilder().build().getBoolean("PREFKEY_DEBUG_DRAWER_TIME_CHECK_SUPPRESS",false)
        clearBootstrapPreferences()

        // The saved mock server choice is written under two keys: the drawer option and
        // PREFS_MOCK_NETWORK_ENABLED.
        AppPreferences.AppPreferencesBuilder()
            .build().edit()
            .putString("PREFKEY_DEBUG_DRAWER_LABELING_SERVER_OPTION", debugLabelingEndPoint)
            .putBoolean("PREFS_MOCK_NETWORK_ENABLED",debugMockServerSelected)
            .putBoolean("PREFKEY_DEBUG_DRAWER_MOCK_SERVER_OPTION_SELECTED", debugMockServerSelected)
            .putBoolean("PREFKEY_UDO_LOG_STATUS", udoLogStatus)
            .putBoolean("PREFKEY_DEBUG_DRAWER_TIME_CHECK",debugTimeCheck)
            .putBoolean("PREFKEY_DEBUG_DRAWER_TIME_CHECK_SUPPRESS",debugTimeCheckSuppress)
            .apply()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This must be set before any Success event is handled, because the cleanup reads this
        // lateinit field.
        appContext = requireContext().applicationContext

        initializeUi()

        // Bound to viewLifecycleOwner, so the observer is dropped when the view is destroyed and
        // registered again with each new view.
        deleteAccountViewModel.deleteAccountEvent.observe(viewLifecycleOwner, deleteAccountEventObserver)
    }

    private fun initializeUi() {
        binding.toolbar.toolbarLayout.setup(this, R.string.deleteAccountTitle, R.drawable.ic_arrow_back)

        // Starts disabled; the password watcher enables it once the field holds at least one
        // character.
        binding.btnDeleteAccount.setEnabled(false)
        binding.btnDeleteAccount.setOnClickListener { onDeleteButtonClick(it) }

        setupPasswordWatcher()
    }

    private fun onDeleteAccountEvent(event: Event2<DeleteAccountViewModel.DeleteAccountEvent>) {
        // When getContentIfNotHandled yields null, the method returns without acting. Loading
        // shows the progress bar, while Success and Error each hide it when they finish.
        when (val deleteEvent = event.getContentIfNotHandled() ?: return) {
            is DeleteAccountViewModel.DeleteAccountEvent.Loading -> binding.progressBar.show()
            is DeleteAccountViewModel.DeleteAccountEvent.Success -> {
                // lifecycleScope runs on the main thread, so the cleanup is moved to the IO
                // dispatcher. The progress bar and dialog are touched only after the cleanup
                // returns, back on the main thread.
                lifecycleScope.launch {
                    withContext(Dispatchers.IO) {
                        performAccountDeletionCleanup()
                    }
                    binding.progressBar.hide()
                    showDialogMessage(getString(R.string.deleteAccountSuccess))
                }

            }

            is DeleteAccountViewModel.DeleteAccountEvent.Error -> {
                binding.progressBar.hide()
                requireContext().showDialog {
                    // For error code 10 the dialog shows only the message, with no error title.
                    if (deleteEvent.errorCode != 10) {
                        setTitle(R.string.error)
                    }
                    setMessage(deleteEvent.errorMessage)

                    // Not cancelable, so the OK button is the only way to close it.
                    setCancelable(false)
                    setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    /**
     * Runs on the IO dispatcher. The steps go in this order: stop sensor and upload work, end the
     * session, delete stored data, then restore defaults.
     */
    private fun performAccountDeletionCleanup() {

        // reset state machine of libre view upload:
        tridentMainViewModel.wasLoggedOut()
        // Sensor access is turned off and its services are stopped before the upload state machine
        // is reset and the account is logged out.
        resetSensorSdk()
        LibreViewManager.libreViewStateMachine.resetStateMachine()

        // logout local session
        Bootstrapper.getLibreAccountManager().setCurrentUser(null)
        Bootstrapper.getLibreAccountManager().logout()
        LibreSessionStore.clear()
        Bootstrapper.getAppCore().terminateSensor()
        // delete local data:
        deleteAllRealmData()
        Bootstrapper.getLibreAccountManager().clearData()
        StartUpManager.reset()
        // Clears the bootstrap preferences but keeps the debug drawer and log choices that
        // resetDebugPreferences saves.
        resetDebugPreferences()

        // brazeManager may be null, in which case the user change is skipped.
        TridentMainApplication.brazeManager?.changeUser(LibreSessionStore.getAccountId())
        AccountDataCleaner(appContext).clean()
        // If a threshold was saved, it is applied to SettingsManager again as a Float; if none was
        // saved, nothing is set.
        AppPreferences.getSavedThreshold()?.let {vitalsThreshold->
            SettingsManager.setThreshold(vitalsThreshold.toFloat())
        }
        // The event bus receives a SensorTransitionFeatureEvent with 0, and then the glucose
        // targets are set back to 70 low and 180 high.
        Bootstrapper.getEventBus().sendEvent(SensorTransitionFeatureEvent(0))
        GlucoseSettingsProvider.setTargetLow(70)
        GlucoseSettingsProvider.setTargetHigh(180)
    }

    /**
     * Each entity type is deleted in its own Realm instance and transaction, and that instance is
     * closed right after the transaction block. The next type then opens a fresh instance.
     */
    private fun deleteAllRealmData() {
        var isRemoveAppEvent = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(AppEventEntity::class.java).findAll()
                // Realm's deleteAllFromRealm returns true only when at least one object was
                // removed, so an empty table leaves the flag false.
                isRemoveAppEvent = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }

        var isRemoveSequence = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(SequenceEntity::class.java).findAll()
                isRemoveSequence = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }

        var isRemoveNotes = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(NotesEntity::class.java).findAll()
                isRemoveNotes = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }

        var isRemoveNoteElements = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(NoteElementEntity::class.java).findAll()
                isRemoveNoteElements = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }

        var isRemoveSensors = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(SensorEntity::class.java).findAll()
                isRemoveSensors = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }

        var isRemoveSensorEvents = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(SensorEventEntity::class.java).findAll()
                isRemoveSensorEvents = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }

        var isRemoveUploadQueueRecords = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(UploadQueueRecordEntity::class.java).findAll()
                isRemoveUploadQueueRecords = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }

        var isRemoveReminders = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(ReminderEntity::class.java).findAll()
                isRemoveReminders = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }

        var isRemoveAlarmConfig = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(AlarmConfigEntity::class.java).findAll()
                isRemoveAlarmConfig = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }

        var isRemoveAlarmDetails = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(AlarmDetailEntity::class.java).findAll()
                isRemoveAlarmDetails = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }
        // Both config stores are cleared after the alarm tables and before glucose readings, which
        // are deleted last.
        AppConfigManager.clearAll()
        AppConfig.clearAllConfiguration()
        var isRemoveGRs = false
        getDefaultRealm().also {
            transact(it) {
                val deleteResult = it.where(GlucoseReadingEntity::class.java).findAll()
                isRemoveGRs = deleteResult.deleteAllFromRealm()
            }
            it.close()
        }
    }

    private fun onDeleteButtonClick(view: View) {
        // Read at click time. The watcher keeps the button disabled while the field is empty, so a
        // click normally sends a non-empty password.
        val password = binding.edtDeleteAccountPassword.text.toString()

        // hide keyboard
        hideKeyboard()
        deleteAccountViewModel.btnDeleteAccountClick(password = password)
    }

    private fun setupPasswordWatcher() {
        binding.edtDeleteAccountPassword.addTextChangedListener(object : TextWatcher {

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Checks the field's current text rather than s, and disables the button again
                // whenever the field becomes empty.
                binding.btnDeleteAccount.isEnabled = binding.edtDeleteAccountPassword.text.toString().isNotEmpty()
            }

            override fun afterTextChanged(s: Editable?) {}
        })
    }

    /**
     * Shows a dialog with a given message.
     */
    private fun showDialogMessage(message: String) {
        requireContext().showDialog {
            setCancelable(false)
            setMessage(message)
            setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                dialog.dismiss()

                // Pops everything up to and including nav_graph before navigating to it, so
                // pressing back cannot return to this screen after deletion.
                val navOptions = NavOptions.Builder().setPopUpTo(R.id.nav_graph, true).build()
                findNavController().navigateTo(R.id.nav_graph, null, navOptions)
            }
        }
    }

    override fun onNavigationClick() {
        // The toolbar's navigation icon delegates to the base fragment's onBackPressed.
        onBackPressed()
    }

    /**
     * Called by performAccountDeletionCleanup on the IO dispatcher before the upload state machine
     * reset. It disallows SDK access, stops the foreground service, resets the alarm engine and
     * marks the patch bootstrap as not initialized.
     */
    fun resetSensorSdk(){
        SensorSdkAccess.setAllowed(false)
        Bootstrapper.stopMobileForegroundService()
        Bootstrapper.alarmManager.resetEngine()
        PatchBootstrapManager.setInitialized(false)
    }
}
