/*
 * Holds the string constants that analytics code uses as event parameter names and values, plus a
 * few log-message prefixes. Each field is a compile-time constant, so Java copies the literal into
 * the code that references it, and changing a value here needs those callers rebuilt. Several
 * constants share one value, so searching by text can find more than one name.
 */
package com.renlalio.trident.app.services.analytics.parameters;

/**
 * This class contains different constants related to analytics event parameters
 */
public final class AnalyticsParameters {

    /**
     * The only instance, which the private constructor guarantees; every member is static.
     */
    public static final AnalyticsParameters INSTANCE = new AnalyticsParameters();

    private AnalyticsParameters() {
    }


    public static final String USER_ID = "user_id";

    public static final String CREATE_ACCOUNT_TYPE = "create_an_account_type";
    /**
     * Keys in this block are camelCase, while others in the class are snake_case. Each string is
     * used verbatim, so a new key must match the spelling its receiver expects exactly.
     */
    public static final String IS_NFC_SUCCESSFUL = "isNFCSuccessful";
    public static final String NFC_DURATION_IN_MS = "durationMillis";
    public static final String SENSOR_EVENT_TYPE_GLUCOSE= "glucoseReading";
    /**
     * Same text as Properties.SensorProperty.SENSOR_STATUS, and different from SENSOR_STATUS
     * below, whose value is sensorState.
     */
    public static final String SENSOR_STATUS_TRAIT = "sensor_status";
    public static final String APP_VERSION = "app_version";
    public static final String OPERATING_SYSTEM_VERSION = "operating_system_version";
    public static final String MODULE = "module";
    public static final String COMPATIBLE = "compatible";
    /**
     * The value is the two letters na, not null and not an empty string.
     */
    public static final String LOGGED_OUT_USER_ID = "na";
    public static final String PASSWORD_REQ_ERROR = "passwordRequirementsError";
    public static final String PASSWORD_MATCH_ERROR = "passwordMatchError";
    public static final String NS_INVALID_USER_NAME = "ns_invalid_user_name";
    public static final String NS_UNREACHABLE = "ns_unreachable";
    public static final String NS_INVALID_DEVICE = "ns_invalid_device";
    /**
     * Unlike its ns_ neighbours, the value is accountAlreadyExists, so the ns_ prefix of the name
     * does not appear in the text.
     */
    public static final String NS_DUPLICATE_USER = "accountAlreadyExists";
    public static final String NS_INVALID_REGISTRATION = "ns_invalid_registration";
    public static final String NS_INVALID_PASSWORD = "ns_invalid_password";
    public static final String NS_INVALID_TOKEN = "ns_invalid_token";
    public static final String NS_INVALID_USER = "ns_invalid_user";
    public static final String TIME_ZONE = "time_zone";
    public static final String ERROR_DETAILS = "errorDetails";
    public static final String ACCOUNT_PASSWORD = "account_password";
    public static final String HIPAA_CONSENT = "hipaa_consent";
    public static final String INCOMPATIBLE ="incompatible";
    public static final String UNTESTED = "untested";
    public static final String COUNTRY ="country";
    public static final String DEVICE_MODEL ="device_model";
    public static final String DEVICE_BRAND ="device_brand";
    public static final String OPERATING_SYSTEM ="operating_system";
    public static final String USER_TYPE ="user_type";
    public static final String APP_LANGUAGE ="app_language";
    public static final String CONNECTED_APPS ="connected_apps";
    public static final String ACCOUNT_SETTINGS ="account_settings";
    public static final String SENSOR = "sensor";
    public static final String SENSOR_STATUS = "sensorState";
    public static final String SENSOR_USER_ENDED = "userEnded";
    public static final String SENSOR_EXPIRED = "sensorExpired";
    public static final String SENSOR_PARAMS = "sensorInformation";
    public static final String SENSOR_TERMINATED = "sensorTerminated";
    public static final String SENSOR_TERMINATED_EXPIRED ="sensor_terminated_expired";
    /**
     * These three hold numeric codes as strings, so compare them with String.equals against text;
     * comparing with an int will not match.
     */
    public static final String SAS_INVALID_DATA ="300";
    public static final String SAS_SENSOR_TERMINATED ="365";
    public static final String SAS_SENSOR_EXPIRED ="337";
    public static final String LIFE_COUNT = "lifeCount";
    public static final String TIME_REMAINING = "timeRemaining";
    public static final String ACTIVATION_DATE = "activationDate";
    public static final String SENSOR_FIRMWARE_VERSION = "firmwareVersion";
    public static final String SENSOR_PUCK_GEN = "puckGen";
    public static final String SENSOR_END_REASON = "endReason";
    public static final String ERROR_CODE = "errorCode";
    public static final String APP_ERROR_REASON ="app_error_reason";
    public static final String APP_ERROR = "app_error";
    public static final String APP_OPEN = "app_open";
    public static final String AUTH_FAILURE_ACTION = "authenticationFailure";
    /**
     * String comparison is case-sensitive, so BLEAuthFailure, sensor_auth_failure and
     * bleauthfailure are three distinct values.
     */
    public static final String BLE_AUTH_FAILURE = "BLEAuthFailure";
    public static final String NFC_AUTH_FAILURE = "NFCAuthFailure";
    public static final String SENSOR_AUTH_FAILURE = "SensorAuthFailure";
    public static final String SENSOR_EVENT_AUTH_FAILURE = "sensor_auth_failure";
    public static final String ORIGIN = "origin";
    /**
     * Values in this group contain spaces, as in create new account, and must be sent with those
     * spaces.
     */
    public static final String CREATE_NEW_ACCOUNT = "create new account";
    public static final String SIGN_IN_REQD = "sign in";
    public static final String CREATE_ACCOUNT_REQD = "create account";
    /**
     * NFC_CLOSE also holds close, so the two constants cannot be told apart by their text.
     */
    public static final String CLOSE_REQD = "close";
    public static final String RWE_PREVIOUS ="rwe_previous";
    public static final String RWE_OPT_IN ="rwe_opt_in";
    public static final String HIPAA_VALUE ="did_user_accept_hipaa";
    public static final String IS_SUCCESSFUL ="isSuccessful";
    public static final String SENSOR_EVENT_TYPE_LJ = "lateJoin";
    public static final String SENSOR_EVENT_TYPE_START = "sensorStart";
    public static final String SENSOR_EVENT_TYPE_UNK = "unknown";
    public static final String SENSOR_ERROR_STREAMING ="sensor_error_streaming";
    /**
     * Same text as SENSOR_TERMINATED_EXPIRED above.
     */
    public static final String SENSOR_TERMINATED_BRAZE ="sensor_terminated_expired";
    public static final String SENSOR_NOT_STARTED ="sensor_not_started";
    public static final String STATUS_ERROR_TERMINATED = "ErrorTerminated";
    public static final String SUCCESS = "success";

    public static final String BLE_CONNECTION_HANG_DETECTED = "bleConnectionHangDetected";

    public static final String EXIT = "exit";
    public static final String DONT_ALLOW = "Don't allow";
    public static final String STATUS = "status";
    public static final String EXISTING = "existing";
    public static final String NEW = "new";

    /**
     * Status values are PascalCase, as STATUS_ERROR_TERMINATED above is.
     */
    public static final String STATUS_INSERTION_FAILED = "InsertionFailed";
    public static final String STATUS_EXPIRED = "Expired";
    public static final String STATUS_NOT_DETERMINED = "NotDetermined";
    public static final String STATUS_TERMINATED_NORMAL = "TerminatedNormal";
    public static final String STATUS_PAIRED = "Paired";
    public static final String STATUS_MANUFACTURE = "Manufacture";
    public static final String STATUS_INSERTION_DETECTION = "InsertionDetection";
    public static final String STATUS_STORAGE = "Storage";
    public static final String STATUS_ERROR = "Error";
    /**
     * Same value as FSL3 further down.
     */
    public static final String IS_FSL3 = "FSL3";
    public static final String IS_ANDROID = "android";

    public static final String TIME_UTC ="timestamp";
    public static final String SERIAL_NUMBER ="serialNumber";
    /**
     * This is one space character, not an empty string, so isEmpty() returns false for it and its
     * length is 1.
     */
    public static final String ANALYTICS_EMPTY_STRING = " ";

    /**
     * A log-message prefix rather than a parameter name. The text ends in as with no trailing
     * space, so concatenating {a=b} directly gives parameters as{a=b}.
     */
    public static final String ANALYTICS_DID_VIEW_COMPATIBILITY = "Analytics: Send Event: didView_compatibility with parameters as";
    public static final String FIRST_START_COMPATIBILITY = "first_start";
    public static final String HELP_COMPATIBILITY = "help";
    public static final String ANALYTICS_LIBREVIEW_ACCOUNT_REQUIRED = "Analytics: Send Event: libreview_account_required with parameters as";
    public static final String ANALYTICS = "Analytics:";
    public static final String LIBREVIEW = "LibreView";
    public static final String BUNDLE_ID = "bundle_id";

    public static final String HOME_ALARMS_UNAVAILABLE_BANNER = "home_screen";
    public static final String MENU_ALARMS_UNAVAILABLE_BANNER = "alarms_menu";
    public static final String ANONYMOUS = "anonymous";
    public static final String NONE = "none";
    /**
     * Uppercase, unlike Boolean.toString, which gives true and false, so
     * String.valueOf(true).equals(TRUE) is false.
     */
    public static final String TRUE = "TRUE";
    public static final String FALSE = "FALSE";
    public static final String SIGNUP_ATTEMPT = "signup_attempt";
    public static final String OTHER_ERROR = "other_error";
    public static final String LOGIN_ATTEMPT = "login_attempt";
    public static final String RETURNING = "returning";
    public static final String LOGGED_IN = "logged_in";
    public static final String SPLASH_SIGN_IN = "splash_sign_in";
    public static final String SPLASH_GET_STARTED = "splash_get_started";
    public static final String ACCOUNT_OPTIONS_TITLE = "accountOptionsTitle";
    public static final String SENSOR_INACTIVE = "sensor_became_inactive";
    public static final String SENSOR_TERMINATED_EVENT_KEY = "sensor_terminated";
    public static final String SENSOR_TYPE = "productType";
    /**
     * OFF and ON are uppercase like TRUE and FALSE, so they don't match lowercase on and off.
     */
    public static final String OFF = "OFF";
    public static final String ON = "ON";

    public static final String SENSOR_SERIAL_NUMBER = "sensor_serial_number";
    public static final String APP_USE_COMPATIBILITY = "app_use";
    public static final String TOGGLED_TO = "toggled_to";

    public static final String INVALID_APP_STOPPED_ALARM = "invalidAppStoppedAlarm";
    public static final String NFC_SCAN = "nfc_scan";

    public static final String NFC_TRANSCEIVE_SUCCESS = "transceiveSuccess";
    public static final String NFC_TRANSCEIVE_FAIL = "transceiveFail";
    public static final String NFC_TRANSCEIVE_WRONG_LENGTH_COUNT = "transceiveWrongLengthCount";
    public static final String NFC_CONNECT = "connect";
    public static final String NFC_CLOSE = "close";
    public static final String FSL3 = "FSL3";
    public static final String ACTION = "action";
    public static final String CONSENT_RESPONSE = "consent_response";

    public static final String ACCOUNT_CREATION_SUCCESS = "account_creation_success";

    public static final String NS_DUPLICATE_PROFESSIONAL_ACCOUNT ="ns_duplicate_professional_account";
    /**
     * Same text, errorCode, as ERROR_CODE.
     */
    public static final String SENSOR_ERROR_CODE = "errorCode";
    public static final String NFC_SCAN_SUCCESS = "nfc_success";
    public static final String SENSOR_STARTED = "sensor_started";
    public static final String APP_NAME = "app_name";
    public static final String TYPE = "type";

}
