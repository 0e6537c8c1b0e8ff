/*
 * Groups analytics property names into enums, where each constant carries its wire string in key
 * and callers read it through getKey. The outer class has only static members, and INSTANCE is the
 * one object its private constructor allows. Each enum builds a fixed list of its constants once
 * and exposes it through getEntries, so callers can iterate over every key in a group.
 */
package com.renlalio.trident.app.services.analytics.keys;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

/**
 * Contains constants (keys and potential value) of analytics property
 */
public final class Properties {

    /**
     * The only instance, which the private constructor guarantees; the class has no per-instance
     * state.
     */
    public static final Properties INSTANCE = new Properties();

    private Properties() {
    }

    //Analytics Property keys
    public enum SensorProperty {
        SENSOR_STATUS("sensor_status"),
        SENSOR_SERIAL_NUMBER("sensor_serial_number"),
        ;


       /**
        * This string is the property name that gets used; renaming the constant leaves the emitted
        * text alone, while editing this value changes it.
        */
       private final String key;

        public String getKey() {
            return key;
        }

        /**
         * Built once when the enum class initializes. Java creates the enum constants before the
         * other static fields, so values() is already filled here, and the list keeps declaration
         * order.
         */
        private static final EnumEntries<SensorProperty> ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<SensorProperty> getEntries() {
            return ENTRIES;
        }
        SensorProperty(String key) {
            this.key = key;
        }
    }

    //Analytics Property keys
    public enum AccountType {
        /**
         * This is the only constant, so getEntries yields a one-element list.
         */
        TRUE_ACCOUNT("true_account"),
        ;


        private final String key;

        public String getKey() {
            return key;
        }

        private static final EnumEntries<AccountType> ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<AccountType> getEntries() {
            return ENTRIES;
        }
        AccountType(String key) {
            this.key = key;
        }
    }

    //Analytics app preference Property keys
    public enum AppLanguage {
        /**
         * Same text as AnalyticsParameters.APP_LANGUAGE.
         */
        APP_LANGUAGE("app_language");

        private final String key;

        public String getKey() {
            return key;
        }

        private static final EnumEntries<AppLanguage> ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<AppLanguage> getEntries() {
            return ENTRIES;
        }
        AppLanguage(String key) {
            this.key = key;
        }
    }

    public enum SensorType {
        ACTIVE_SENSOR_TYPE("active_sensor_type"),
        /**
         * The two keys differ, as active_sensor_type and sensor_type.
         * AnalyticsParameters.SENSOR_TYPE holds productType, not either of these.
         */
        SENSOR_TYPE("sensor_type");

        private final String key;

        public String getKey() {
            return key;
        }

        private static final EnumEntries<SensorType> ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<SensorType> getEntries() {
            return ENTRIES;
        }
        SensorType(String key) {
            this.key = key;
        }
    }

    public enum Alarms {
        /**
         * The constant names mix naming styles, but only key is used as text. The last three keys
         * add an _override suffix to the stems of the first three.
         */
        LowGlucoseAlarmSwitch("low_glucose_alarm"),
        HighGlucoseAlarmSwitch("high_glucose_alarm"),
        SignalLossAlarmSwitch("signal_loss_alarm"),
        LOW_GLUCOSE_ALARM_OVERRIDE("low_glucose_alarm_override"),
        HIGH_GLUCOSE_ALARM_OVERRIDE("high_glucose_alarm_override"),
        SIGNAL_LOSS_ALARM_OVERRIDE("signal_loss_alarm_override"),
        ;

        private final String key;

        public String getKey() {
            return key;
        }

        private static final EnumEntries<Alarms> ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries<Alarms> getEntries() {
            return ENTRIES;
        }
        Alarms(String key) {
            this.key = key;
        }
    }
}
