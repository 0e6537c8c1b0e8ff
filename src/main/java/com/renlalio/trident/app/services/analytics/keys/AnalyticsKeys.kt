package com.renlalio.trident.app.services.analytics.keys

/** Names under which the app reports analytics events. */
object AnalyticsKeys {
    /** Which sign-in or sensor check failed; the key is the name, as the events' "type" values use it. */
    enum class AuthFailureType {
        FSLLAuthFailure,
        BLEAuthFailure,
        LVAuthFailure,
        SensorAuthFailure;

        val key: String
            get() = name
    }

    /** Events about alarm availability and the phone's compatibility; the key is the name. */
    enum class AlarmUpdates {
        ViewCompatibility,
        AlarmsUnavailableBanner;

        val key: String
            get() = name
    }

    /** Taps on the alarm configuration screen; the key is the name. */
    enum class AlarmsConfigurations {
        LearnMore, LowGlucoseAlarm, HighGlucoseAlarm, SignalLossAlarm,
        LowGlucoseAlarmThreshold, HighGlucoseAlarmThreshold, CancelLowGlucoseAlarmThreshold,
        CancelHighGlucoseAlarmThreshold, SaveLowGlucoseAlarmThreshold, SaveHighGlucoseAlarmThreshold,
        CompleteAlarmsTutorial, SlideToPreviousAlarmsTutorialScreen, SlideToNextAlarmsTutorialScreen;

        val key: String
            get() = name
    }

    /** Drawer items opened; the key is the name. */
    enum class Menu {
        SignIn, Logbook, Home, Reminders, Alarms, Share, Settings, About, Help, StartNewSensor;

        val key: String
            get() = name
    }

    /** Reports opened from the drawer; the key is the name. */
    enum class ReportsMenu {
        SensorUsage, DailyGraph, DailyPatterns, TimeInRanges, GMI, AverageGlucose, LowGlucoseEvents;

        val key: String
            get() = name
    }

    /** Report pages shown in the reports pager; the key is the name. */
    enum class ReportsDown {
        SensorUsage, DailyGraph, DailyPatterns, TimeInRanges, GMI, AverageGlucose, LowGlucoseEvents;

        val key: String
            get() = name
    }

    /** A feature that needs a linked account was asked for without one; the key is the name. */
    enum class MissingLink {
        LibreViewAccountRequired, AccountCreation;

        val key: String
            get() = name
    }

    /** Sensor actions; the key is the name. */
    enum class Sensor {
        OrderSensor, SENSOR_EXPIRED, SCAN_RESULTS_IN_STARTING_SENSOR;

        val key: String
            get() = name
    }

    /** Help menu entries opened; the key is the name. */
    enum class Help {
        HowToApplyASensor, HowToScanASensor, GlucoseReadings, AlarmsHelp, QuickStartGuide, QuickReferenceGuide, UsersManual,
        OSCompatibility, PhoneWarnings, CompatibleSensors, ProductInsert, SafetyInformation, EventLog, TermsOfUse, PrivacyNotice, HIPAA;

        val key: String
            get() = name
    }

    /** Reminder and timer actions; the key is the name. */
    enum class ReminderTimer {
        AddReminder, AlarmCreateCancel, AlarmCreateDone, TimerCreateCancel, TimerCreateDone, TimerCreateEditCancel,
        TimerCreateEditDone, ToggleAlarm, ToggleScanSensor;

        val key: String
            get() = name
    }

    /** Help links opened from the sensor screens; the key is the name. */
    enum class Others {
        HowToApplyNewSensor, HowToScanNewSensor, NewlyAssociatedDevice;

        val key: String
            get() = name
    }

    /** Note entry: the buttons tapped and the parts a saved note has; the key is the name. */
    enum class Notes {
        AddNoteDone, AddNoteCancel, AddNoteDelete, NoteTypeFood, NoteTypeFastInsulin, NoteTypeSlowInsulin,
        NoteTypeExercise, NoteTypeComment;

        val key: String
            get() = name
    }
}
