package com.renlalio.trident.app.core.appConfig;

/**
 * The system configuration the labeling server serves (parsed by Gson) and that is kept in the
 * config table, one row per field.
 */
public class SystemConfiguration {
    private String appRegistrationNumber;
    private String appProductStandardNumber;
    private String appVersionStringWhenSetKey;
    private String versionForRegistrationNumbers;
    private Integer appDefaultServingSize;
    private Integer appMinimumAge;
    private String installationId;
    private String newYuUrl;
    private String sandboxUrl;
    private String newYuDomain;
    private String newYuGateway;
    private String newYuApiKey;
    private String newYuShareUrl;
    private String oneStepBaseUrl;
    private String oneStepIssuer;
    private String oneStepSubject;
    private String oneStepAudience;

    public String getAppRegistrationNumber() { return appRegistrationNumber; }
    public void setAppRegistrationNumber(String value) { appRegistrationNumber = value; }
    public String getAppProductStandardNumber() { return appProductStandardNumber; }
    public void setAppProductStandardNumber(String value) { appProductStandardNumber = value; }
    public String getAppVersionStringWhenSetKey() { return appVersionStringWhenSetKey; }
    public void setAppVersionStringWhenSetKey(String value) { appVersionStringWhenSetKey = value; }
    public String getVersionForRegistrationNumbers() { return versionForRegistrationNumbers; }
    public void setVersionForRegistrationNumbers(String value) { versionForRegistrationNumbers = value; }
    public Integer getAppDefaultServingSize() { return appDefaultServingSize; }
    public void setAppDefaultServingSize(Integer value) { appDefaultServingSize = value; }
    public Integer getAppMinimumAge() { return appMinimumAge; }
    public void setAppMinimumAge(Integer value) { appMinimumAge = value; }
    public String getInstallationId() { return installationId; }
    public void setInstallationId(String value) { installationId = value; }
    public String getNewYuUrl() { return newYuUrl; }
    public void setNewYuUrl(String value) { newYuUrl = value; }
    public String getSandboxUrl() { return sandboxUrl; }
    public void setSandboxUrl(String value) { sandboxUrl = value; }
    public String getNewYuDomain() { return newYuDomain; }
    public void setNewYuDomain(String value) { newYuDomain = value; }
    public String getNewYuGateway() { return newYuGateway; }
    public void setNewYuGateway(String value) { newYuGateway = value; }
    public String getNewYuApiKey() { return newYuApiKey; }
    public void setNewYuApiKey(String value) { newYuApiKey = value; }
    public String getNewYuShareUrl() { return newYuShareUrl; }
    public void setNewYuShareUrl(String value) { newYuShareUrl = value; }
    public String getOneStepBaseUrl() { return oneStepBaseUrl; }
    public void setOneStepBaseUrl(String value) { oneStepBaseUrl = value; }
    public String getOneStepIssuer() { return oneStepIssuer; }
    public void setOneStepIssuer(String value) { oneStepIssuer = value; }
    public String getOneStepSubject() { return oneStepSubject; }
    public void setOneStepSubject(String value) { oneStepSubject = value; }
    public String getOneStepAudience() { return oneStepAudience; }
    public void setOneStepAudience(String value) { oneStepAudience = value; }
}
