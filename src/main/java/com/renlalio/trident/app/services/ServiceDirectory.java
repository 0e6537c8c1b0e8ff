package com.renlalio.trident.app.services;

import android.app.Application;
import android.content.Context;

import com.renlalio.trident.app.frameworks.storage.preference.PreferenceService;
import com.renlalio.trident.app.services.analytics.Analytics;

/**
 * The app's shared services, built once by the Bootstrapper at start-up.
 */
public final class ServiceDirectory {
    public static ServiceDirectory INSTANCE;

    private final Application application;
    private final StorageService storageService;
    private Analytics analyticsManager;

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
