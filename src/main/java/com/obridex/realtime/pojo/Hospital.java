/*
 * Holds one hospital's settings as a plain bean with getters and setters. Three getters fill in a
 * default when the stored value is missing and write that default back into the field, so merely
 * reading can change the object's state; the other getters return their fields as they are.
 * toString prints only the name, property cluster and email.
 */
package com.obridex.realtime.pojo;

import java.util.List;

public class Hospital {
    private String name;
    private String shortName;
    private String propertyCluster;
    private String email;
    private boolean onlineAllowed;
    private List<String> autoUploadModality;
    private String serverIp;
    private String dataLocation;
    private String aeTitle;
    private String dicomServerPortsCSV;
    private String onlineApproachType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPropertyCluster() {
        return propertyCluster;
    }

    public void setPropertyCluster(String propertyCluster) {
        this.propertyCluster = propertyCluster;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isOnlineAllowed() {
        return onlineAllowed;
    }

    public void setOnlineAllowed(boolean onlineAllowed) {
        this.onlineAllowed = onlineAllowed;
    }

    public List<String> getAutoUploadModality() {
        return autoUploadModality;
    }

    public void setAutoUploadModality(List<String> autoUploadModality) {
        this.autoUploadModality = autoUploadModality;
    }

    public String getServerIp() {
        return serverIp;
    }

    public void setServerIp(String serverIp) {
        this.serverIp = serverIp;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public String getDataLocation() {
        return dataLocation;
    }

    public void setDataLocation(String dataLocation) {
        this.dataLocation = dataLocation;
    }

    /**
     * Only null is replaced with "1"; an empty or blank string is returned unchanged, unlike the
     * two getters below.
     */
    public String getOnlineApproachType() {
        if (onlineApproachType == null) {
            onlineApproachType = "1";
        }
        return onlineApproachType;
    }

    public void setOnlineApproachType(String onlineApproachType) {
        this.onlineApproachType = onlineApproachType;
    }

    /**
     * Null or blank values are replaced by "PuruPacsAce", which then stays in the field; for
     * example, setAeTitle(" ") followed by getAeTitle() returns and stores "PuruPacsAce".
     */
    public String getAeTitle() {
        if (aeTitle == null || aeTitle.isBlank()) {
            aeTitle = "PuruPacsAce";
        }
        return aeTitle;
    }

    public void setAeTitle(String aeTitle) {
        this.aeTitle = aeTitle;
    }

    /**
     * Same pattern with "104" as the fallback; any non-blank value is returned as given, without
     * checking its format.
     */
    public String getDicomServerPortsCSV() {
        if (dicomServerPortsCSV == null || dicomServerPortsCSV.isBlank()) {
            dicomServerPortsCSV = "104";
        }
        return dicomServerPortsCSV;
    }

    public void setDicomServerPortsCSV(String dicomServerPortsCSV) {
        this.dicomServerPortsCSV = dicomServerPortsCSV;
    }

    /**
     * Leaves out the other eight fields, so log lines built from it omit values such as serverIp
     * and aeTitle.
     */
    @Override
    public String toString() {
        return "Hospital{" +
                "name='" + name + '\'' +
                ", propertyCluster='" + propertyCluster + '\'' +
                ", email='" + email + '\'' +
                '}';
    }
}
