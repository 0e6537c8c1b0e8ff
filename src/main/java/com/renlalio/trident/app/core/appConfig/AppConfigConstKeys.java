/*
 * Collects the app's configuration key names as nested enums in one holder class, grouped as user
 * settings, system config, runtime user settings, alarm types and user profile keys. Each enum
 * builds its $ENTRIES list once, when it initializes, from values(), and getEntries hands out that
 * same object. Two groups carry a raw value beside each constant. AlarmTypeKeys holds an int and
 * can map an int back to a constant, while UserProfileKeys holds a string set independently of the
 * constant's name. The outer class keeps no state of its own, and INSTANCE is its only object.
 */
package com.renlalio.trident.app.core.appConfig;

import enums.EnumEntries;
import enums.EnumEntriesKt;

public final class AppConfigConstKeys {
    /**
     * The single instance; since the constructor is private, no other can be made, and it carries
     * no fields.
     */
    public static final AppConfigConstKeys INSTANCE = new AppConfigConstKeys();

    private AppConfigConstKeys() {}

    // User Settings
    public enum UserSettingsKeys {
        /**
         * These constants carry no value of their own, so only their name and declaration position
         * tell them apart; renaming or reordering one changes both.
         */
        AUBlock,
        AboutMenuBranding,
        EnableLogUploads,
        CountryCode,
        MarketLevel,
        UnitOfMeasure,
        EnableUnlimitedLateJoin,
        EnableLimitedLateJoin,
        EnableSensorTransition,
        EnableEstimatedA1cReport,
        EnableNonActionableIcon,
        EnableHIPAA,
        MinimumActionableId,
        EnableManualBg,
        ShowUdi,
        AndroidUdi,
        ManufacturerAddress,
        ShowCeMark,
        ShowPartOfFamilyMessage,
        EnableTextToSpeech,
        EnableProductInsert,
        EnableSafetyInformation,
        EnableQuickStartGuide,
        EnableQuickReferenceGuide,
        SkuNumber,
        AttenuationMinimumIdToEnable,
        AttenuationEnableEsaDetection,
        AttenuationEnableLsaDetection,
        AttenuationEnableEsaCorrection,
        AttenuationEnableLsaCorrection,
        AutoDismissAlarm,
        EnableAlarms,
        FixedLowAlarmDefaultEnabled,
        FixedLowAlarmDefaultThreshold,
        HighAlarmDefaultEnabled,
        HighAlarmDefaultThreshold,
        LowAlarmDefaultEnabled,
        LowAlarmDefaultThreshold,
        MaskedMode,
        SignalLossAlarmDefaultEnabled,
        OrderSensorsUrl,
        PuckGens,
        CompatibleSensorUrl,
        ShowBuildDateOnAboutScreen,
        ShowMedicalDeviceOnAboutScreen,
        LegacyUDO,
        SettingsUOM,
        CarbohydrateUnits,
        ReportRangeLow,
        ReportRangeHigh,
        Country,
        DataRetention,
        VitaminCWarningFirstStart,
        VitaminCWarningActivation,
        RWEOptional,
        SignInOptional,
        UserAccountMode,
        TerminationAlarm,
        SymptomsDoNotMatch,
        CompatibilityCheck,
        CompatibilityGuideURL,
        VitCPuckGen,
        AltGlucoseScreens,
        UserThresholds,
        ExtraAccountInfo,
        ZipCodeCountry,
        AppMessaging,
        AppMessagingAPIKey,
        AppMessagingSDKEndpoint,
        SelectSensorSupport,
        AppAnalytics,
        AppCrashTracking,

        AppAnalyticsAPIKey,
        AppCrashTrackingDSN,
        AppCrashTrackingOrganization,
        AppCrashTrackingProject,

        StagingAppMessagingAPIKey,
        StagingAppMessagingSDKEndpoint;

        /**
         * Built once when UserSettingsKeys initializes; getEntries returns this same object on
         * every call, rather than a new array as values() does.
         */
        private static final EnumEntries<UserSettingsKeys> $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<UserSettingsKeys> getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * Like UserSettingsKeys, a plain key set with no raw values, and its getEntries follows the
     * same cached pattern.
     */
    public enum SystemConfigKeys {
        // App config keys
        AppRegistrationNumber,
        AppProductStandardNumber,
        AppVersionStringWhenSetKey,
        VersionForRegistrationNumbers,
        AppDefaultServingSize,
        AppMinimumAge,

        NewYuUrl,
        SandboxUrl,
        NewYuDomain,
        NewYuGateway,
        NewYuApiKey,
        NewYuShareUrl,
        OneStepBaseUrl,
        OneStepIssuer,
        OneStepSubject,
        OneStepAudience,
        InstallationId,
        AssetListJson;

        private static final EnumEntries<SystemConfigKeys> $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<SystemConfigKeys> getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * The constant names here mix leading capitals and leading lower case, and since there is no
     * raw value, that exact casing is part of each constant's name() text.
     */
    public enum UserSettingsRuntimeKeys {
        AccountUserEmail,
        AccountUserFirstName,
        AccountUserLastName,
        AccountUserDOB,
        AccountUserCountry,
        AccountUserToken,
        LastLogInAccountID,
        lastUpdateCheckTimestamp,
        didAcceptTermsOfUse,
        didAcceptPrivacyNotice,
        didAcceptHIPAAAuth,
        acceptedTermsOfUseVersion,
        acceptedPhoneWarningsVersion,
        latestTermsOfUseVersion,
        acceptedTermsOfUseLanguage,
        acceptedPrivacyNoticeVersion,
        latestPrivacyNoticeVersion,
        acceptedPrivacyNoticeLanguage,
        acceptedHIPAAVersion,
        latestHIPAAVersion,
        acceptedHIPAAAuthLanguage,
        cachedManualVersion,
        cachedQuickReferenceGuideVersion,
        cachedSafetyInformationVersion,
        cachedQuickStartGuideVersion,
        cachedProductInsertVersion,
        didSeeUnitsOfMeasure,
        didSeeTargetGlucoseRange,
        DidSeeCarbohydrateUnits,
        UserGlucoseUnit,
        UserCarbUnit,
        UserGramsPerServing,
        UserMinGlucoseRange,
        UserMaxGlucoseRange,
        UserGMin,
        UserGMax,

        // Tutorial
        DidSeeTutorialWelcomeScreen,
        DidSeeResultsScreenExplanation,
        DidSeeContinuousGlucoseReadings,
        DidSeeGlucoseBackgroundColorExplanation,
        DidSeeTrendArrowsExplanation,
        DidSeeTreatmentDecisions1Explanation,
        DidSeeTreatmentDecisions2Explanation,
        HasSeenTutorialDictionary,

        // Alarm & Settings
        IsTextToSpeechOn,
        UserScanReminderDuration,
        IsLowGlucoseAlarmOn,
        LowGlucoseAlarmValue,
        LowGlucoseAlarmTone,
        IsHighGlucoseAlarmOn,
        HighGlucoseAlarmValue,
        HighGlucoseAlarmTone,
        IsSignalLossAlarmOn,
        SignalLossAlarmTone,
        FirstTimeTurnOnGlucoseAlarm,
        FirstTimeAlarmsAccess,

        useBLEDirectConnect;

        private static final EnumEntries<UserSettingsRuntimeKeys> $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<UserSettingsRuntimeKeys> getEntries() {
            return $ENTRIES;
        }
    }


    /**
     * Unlike the groups above, each alarm type carries an int raw value, which here equals its
     * declaration position, from All at 0 to None at 6.
     */
    public enum AlarmTypeKeys {
        All(0),
        LowGlucose(1),
        FixedLowGlucose(2),
        HighGlucose(3),
        ConnectionLost(4),
        NoMeasurement(5),
        None(6);

        private static final EnumEntries<AlarmTypeKeys> $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final int rawValue;

        AlarmTypeKeys(int rawValue) {
            this.rawValue = rawValue;
        }

        public final int getRawValue() {
            return rawValue;
        }


        /**
         * Maps an int back to its type with a switch on literal numbers rather than by reading
         * rawValue, so a new constant or a changed raw value also needs a matching case here. It
         * is an instance method that never reads this, so every constant gives the same answer:
         * for example, LowGlucose.getType(3) returns HighGlucose.
         */
        public final AlarmTypeKeys getType(int type) {
            return switch (type) {
                case 0 -> All;
                case 1 -> LowGlucose;
                case 2 -> FixedLowGlucose;
                case 3 -> HighGlucose;
                case 4 -> ConnectionLost;
                case 5 -> NoMeasurement;
                // Every int outside 0 to 5 lands here, so 6, 42 and -1 all return None; because 6
                // is None's own raw value, the round trip through getRawValue still holds for it.
                default -> None;
            };
        }

        public static EnumEntries<AlarmTypeKeys> getEntries() {
            return $ENTRIES;
        }
    }

    /**
     * Enum representing the user profile keys used in the application.
     * Each enum constant holds a raw string value.
     */
    public enum UserProfileKeys {
        /**
         * The raw string is written by hand and not derived from the constant name, so renaming a
         * constant keeps its raw value, and changing the raw value keeps the name.
         */
        UserToken("_libreviewUserTokenKey_"),
        AccountId("_libreviewAccountIdKey_"),
        FirstName("_libreviewFirstNameKey_"),
        LastName("_libreviewLastNameKey_"),
        GuardianFirstName("_libreviewGuardianFirstNameKey_"),
        GuardianLastName("_libreviewGuardianLastNameKey_"),
        UserName("_libreviewUserNameKey_"),
        Email("_libreviewEmailKey_"),
        Country("_libreviewCountryKey_"),
        DateOfBirth("_libreviewDateOfBirthKey_"),
        Culture("_libreviewCultureKey_"),
        Timezone("_libreviewTimezoneKey_"),
        DomainData("_libreviewDomainDataKey_"),
        MinorRule("_libreviewMinorRuleKey_"),
        RweConsent("_libreviewRweConsentKey_"),
        HipaaConsent("_libreviewHipaaConsentsKey_"),
        LastloginAccountId("_libreviewLastloginAccountIdKey_"),
        /**
         * The last two raw values are the bare constant names, without the underscore wrapping
         * that the others use.
         */
        LastAccountId("LastAccountId"),
        LastAccountEmail("LastAccountEmail");

        private static final EnumEntries<UserProfileKeys> $ENTRIES = EnumEntriesKt.enumEntries(values());
        private final String rawValue;

        UserProfileKeys(String rawValue) {
            this.rawValue = rawValue;
        }

        public final String getRawValue() {
            return rawValue;
        }

        public static EnumEntries<UserProfileKeys> getEntries() {
            return $ENTRIES;
        }
    }

}
