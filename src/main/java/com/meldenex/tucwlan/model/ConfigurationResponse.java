/*
 * Plain holder for six strings describing an installed Wi-Fi network, from the SSID and identities
 * to the EAP method, certificate status and subject match. Each field has a getter and a setter
 * with no checks, so any field stays null until it is set.
 */
package com.meldenex.tucwlan.model;

/**
 * The installed configuration as WifiConfig.getConfigurationStatus describes it.
 */
public class ConfigurationResponse {
    private String ssid;
    private String identity;
    private String anonymousIdentity;
    private String eapMethod;
    /**
     * Kept as a string, so its values are whatever the producer writes; nothing here limits them.
     */
    private String certificateStatus;
    private String subjectMatch;

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getAnonymousIdentity() {
        return anonymousIdentity;
    }

    public void setAnonymousIdentity(String anonymousIdentity) {
        this.anonymousIdentity = anonymousIdentity;
    }

    public String getEapMethod() {
        return eapMethod;
    }

    public void setEapMethod(String eapMethod) {
        this.eapMethod = eapMethod;
    }

    public String getCertificateStatus() {
        return certificateStatus;
    }

    public void setCertificateStatus(String certificateStatus) {
        this.certificateStatus = certificateStatus;
    }

    public String getSubjectMatch() {
        return subjectMatch;
    }

    public void setSubjectMatch(String subjectMatch) {
        this.subjectMatch = subjectMatch;
    }
}
