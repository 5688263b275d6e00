/*
 * Stores one user profile keyed by email: display details, role flags, an active flag and
 * bookkeeping fields for syncing. Fields are public, and JPA reads them directly because @Id sits
 * on a field. The getters and setters serve other callers, and adding a method never adds a
 * column. Each role flag is separate, so one user can hold several roles at once. isSelectable
 * combines the active flag with the three-state removedOnline marker.
 */
package com.obridex.pacs.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.validation.constraints.Email;

import java.util.Date;

@Entity
public class OnlineUser {
    /**
     * Primary key as well as a validated address, so two users cannot share an email.
     */
    @Email
    @Id
    public String email;

    // Display name
    public String name;

    public String degree;
    public String designation;

    // Roles
    public boolean root;
    public boolean consultant;
    public boolean radiologist;
    public boolean observer;
    public boolean technician;
    public boolean agency;

    // Status/flags
    public boolean active;
    /**
     * The column takes its name from the field, isDefault, while the accessor pair below exposes
     * it as getDefault and setDefault.
     */
    public boolean isDefault;
    /**
     * Caps the generated columns at 50 and 20 characters.
     */
    @Column(length = 50) public String mciNumber;
    @Column(length = 20) public String whatsapp;
    public String signImage;
    public String signFile;
    // Sync/book-keeping
    public Long profileUpdatedAt;
    public Date lastSyncedAt;
    /**
     * Null and FALSE both count as not removed in isSelectable; only TRUE excludes the user.
     */
    public Boolean removedOnline;

    /**
     * Example: active true with removedOnline null gives true; active true with removedOnline TRUE
     * gives false; active false gives false whatever the marker holds. Boolean.TRUE.equals avoids
     * unboxing a null.
     */
    public boolean isSelectable() {
        return active && !java.lang.Boolean.TRUE.equals(removedOnline);
    }

    // --- Basic getters/setters ---
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public boolean isRoot() { return root; }
    public void setRoot(boolean root) { this.root = root; }

    /**
     * The getters mix is and get prefixes, but each pair still names one bean property, such as
     * consultant.
     */
    public boolean getConsultant() { return consultant; }
    public void setConsultant(boolean consultant) { this.consultant = consultant; }

    public boolean isRadiologist() { return radiologist; }
    public void setRadiologist(boolean radiologist) { this.radiologist = radiologist; }

    public boolean getObserver() { return observer; }
    public void setObserver(boolean observer) { this.observer = observer; }

    public boolean getTechnician() { return technician; }
    public void setTechnician(boolean technician) { this.technician = technician; }

    public boolean getAgency() { return agency; }
    public void setAgency(boolean agency) { this.agency = agency; }

    public void setActive(boolean active) { this.active = active; }
    public boolean getActive() { return active; }

    /**
     * The bean property here is named default, not isDefault.
     */
    public boolean getDefault() { return isDefault; }
    public void setDefault(boolean aDefault) { isDefault = aDefault; }

    public String getDegree() { return degree; }
    public void setDegree(String degree) { this.degree = degree; }

    public String getDesignation() { return designation; }
    public void setDesignation(String designation) { this.designation = designation; }

    public String getMciNumber() {
        return mciNumber;
    }

    public void setMciNumber(String mciNumber) {
        this.mciNumber = mciNumber;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public void setWhatsapp(String whatsapp) {
        this.whatsapp = whatsapp;
    }

    public String getSignImage() {
        return signImage;
    }

    public void setSignImage(String signImage) {
        this.signImage = signImage;
    }

    public String getSignFile() {
        return signFile;
    }

    public void setSignFile(String signFile) {
        this.signFile = signFile;
    }

    public Long getProfileUpdatedAt() {
        return profileUpdatedAt;
    }

    public void setProfileUpdatedAt(Long profileUpdatedAt) {
        this.profileUpdatedAt = profileUpdatedAt;
    }

    public Date getLastSyncedAt() {
        return lastSyncedAt;
    }

    public void setLastSyncedAt(Date lastSyncedAt) {
        this.lastSyncedAt = lastSyncedAt;
    }

    public Boolean getRemovedOnline() {
        return removedOnline;
    }

    public void setRemovedOnline(Boolean removedOnline) {
        this.removedOnline = removedOnline;
    }
}
