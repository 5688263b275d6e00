/*
 * Holds upload counts for one study: how many files were uploaded, failed, could not be uploaded
 * or are online, the total, and a percentage. It is a plain holder, not an entity. Nothing here
 * derives the total or the percentage from the other counts, so callers must keep them consistent.
 * For example, 3 uploaded of 4 total shows 75 only if the caller sets 75.
 */
package com.obridex.pacs.entities;

public class StudyOnlineStatusInfo {

    /**
     * Package-private, so code in the same package can read or change these fields directly
     * without the setters.
     */
    Long studyId;

    int countUploaded;

    int countFailed;

    int countTotal;

    int countOnlineCount;

    int uploadPercentage;

    /**
     * Leaves the total, online count, percentage and could-not-be-uploaded count at 0 until their
     * setters are called.
     */
    public StudyOnlineStatusInfo(Long studyId, int countUploaded, int countFailed) {
        this.studyId = studyId;
        this.countUploaded = countUploaded;
        this.countFailed = countFailed;
    }

    /**
     * The explicit zeros match int defaults, so this equals calling the other constructor with 0
     * and 0.
     */
    public StudyOnlineStatusInfo(Long studyId) {
        this.studyId = studyId;
        countFailed = 0;
        countUploaded = 0;
    }

    public Long getStudyId() {
        return studyId;
    }

    public void setStudyId(Long studyId) {
        this.studyId = studyId;
    }

    public int getCountUploaded() {
        return countUploaded;
    }

    public void setCountUploaded(int countUploaded) {
        this.countUploaded = countUploaded;
    }

    public int getCountFailed() {
        return countFailed;
    }

    public void setCountFailed(int countFailed) {
        this.countFailed = countFailed;
    }

    public int getCountTotal() {
        return countTotal;
    }

    public void setCountTotal(int countTotal) {
        this.countTotal = countTotal;
    }

    public int getCountOnlineCount() {
        return countOnlineCount;
    }

    public void setCountOnlineCount(int countOnlineCount) {
        this.countOnlineCount = countOnlineCount;
    }

    public int getUploadPercentage() {
        return uploadPercentage;
    }

    public void setUploadPercentage(int uploadPercentage) {
        this.uploadPercentage = uploadPercentage;
    }


    int countCanNotBeUploaded;

    public int getCountCanNotBeUploaded() {
        return countCanNotBeUploaded;
    }

    public void setCountCanNotBeUploaded(int countCanNotBeUploaded) {
        this.countCanNotBeUploaded = countCanNotBeUploaded;
    }
}
