package com.renlalio.trident.app.services;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.renlalio.trident.app.frameworks.storage.preference.PreferenceService;
import com.renlalio.trident.app.services.analytics.Analytics;
import com.renlalio.trident.app.services.labeling.DistributionServerLabelingService;
import com.renlalio.trident.app.services.labeling.LabelingServerApi;
import com.renlalio.trident.app.services.labeling.LabelingService;
import com.renlalio.trident.app.services.labeling.LabelingUtil;
import com.renlalio.trident.app.services.sound.NfcSoundController;
import com.renlalio.trident.app.services.sound.TridentSoundController;

import retrofit2.Retrofit;
import com.renlalio.trident.app.core.appConfig.SystemConfiguration;
import com.renlalio.trident.app.services.numera.NumeraWebApi;
import startup.StartUpManager;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The app's shared services, built once by the Bootstrapper at start-up.
 */
public final class ServiceDirectory {
    public static ServiceDirectory INSTANCE;

    /** Setting that points the app at another labeling server than LabelingServerApi's default. */
    public static final String LABELING_SERVER_URL_SETTING = "labeling_server_url";

    private final Application application;
    private final StorageService storageService;
    private Analytics analyticsManager;
    private LabelingService labelingService;
    private NumeraWebApi numeraWebApi;
    private String numeraWebApiUrl;
    private NfcSoundController soundController;

    public ServiceDirectory(Application application) {
        this.application = application;
        this.storageService = new StorageService(new PreferenceService(
                application.getSharedPreferences("service_preferences", Context.MODE_PRIVATE)));
    }

    public static ServiceDirectory getINSTANCE() {
        return INSTANCE;
    }

    public Application getApplication() {
        return application;
    }

    public StorageService getStorageService() {
        return storageService;
    }

    public Analytics getAnalyticsManager() {
        return analyticsManager;
    }

    /** The labeling server's client, built on first use with the base URL the setting gives. */
    public synchronized LabelingService getLabelingService() {
        if (labelingService == null) {
            String baseUrl = PreferenceManager.getDefaultSharedPreferences(application)
                    .getString(LABELING_SERVER_URL_SETTING, LabelingServerApi.LABELING_SERVER_URL);
            LabelingServerApi api = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .addConverterFactory(GsonConverterFactory.create())
                    .build()
                    .create(LabelingServerApi.class);
            labelingService = new DistributionServerLabelingService(application, api, LabelingUtil.INSTANCE);
        }
        return labelingService;
    }

    /**
     * The account server's client, built with the system configuration's base URL on first use and
     * again once the configuration names another one.
     */
    public synchronized NumeraWebApi numeraWebApi() {
        SystemConfiguration configuration = StartUpManager.INSTANCE.getSystemConfiguration();
        String baseUrl = configuration == null ? null : configuration.getNewYuUrl();
        if (numeraWebApi == null || !java.util.Objects.equals(baseUrl, numeraWebApiUrl)) {
            numeraWebApi = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .addConverterFactory(GsonConverterFactory.create(com.renlalio.trident.app.services.numera.NumeraJson.gson))
                    .build()
                    .create(NumeraWebApi.class);
            numeraWebApiUrl = baseUrl;
        }
        return numeraWebApi;
    }

    /** The NFC scan feedback (sound and vibration), built on first use. */
    public synchronized NfcSoundController getSoundController() {
        if (soundController == null) {
            soundController = new TridentSoundController(application);
        }
        return soundController;
    }

    public void setAnalyticsManager(Analytics analyticsManager) {
        this.analyticsManager = analyticsManager;
    }

    /** The app's stored settings. */
    public static final class StorageService {
        private final PreferenceService preferences;

        StorageService(PreferenceService preferences) {
            this.preferences = preferences;
        }

        public PreferenceService getPreferences() {
            return preferences;
        }
    }
}
