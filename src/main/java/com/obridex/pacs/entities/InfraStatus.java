/*
 * Holds a snapshot of integer infrastructure figures: uploadSpeedPerMin, the rmqCount values for
 * ProcessCT, ProcessMR, ProcessDub, UploadHCAPIFresh and UploadHCAPIRetry, and a failureCount. It
 * is a plain holder with no logic, and every value defaults to 0 when not set.
 */
package com.obridex.pacs.entities;

public class InfraStatus {
    /**
     * Primitive int fields, so a figure that was never set cannot be told apart from a real zero.
     */
    private int uploadSpeedPerMin;
    private int rmqCountProcessCT;
    private int rmqCountProcessMR;
    private int rmqCountProcessDub;
    private int rmqCountUploadHCAPIFresh;
    private int rmqCountUploadHCAPIRetry;
    private int failureCount;


    public int getUploadSpeedPerMin() { return uploadSpeedPerMin; }
    public void setUploadSpeedPerMin(int uploadSpeedPerMin) { this.uploadSpeedPerMin = uploadSpeedPerMin; }

    public int getRmqCountProcessCT() { return rmqCountProcessCT; }
    public void setRmqCountProcessCT(int rmqCountProcessCT) { this.rmqCountProcessCT = rmqCountProcessCT; }

    public int getRmqCountProcessMR() { return rmqCountProcessMR; }
    public void setRmqCountProcessMR(int rmqCountProcessMR) { this.rmqCountProcessMR = rmqCountProcessMR; }

    public int getRmqCountProcessDub() { return rmqCountProcessDub; }
    public void setRmqCountProcessDub(int rmqCountProcessDub) { this.rmqCountProcessDub = rmqCountProcessDub; }

    public int getRmqCountUploadHCAPIFresh() { return rmqCountUploadHCAPIFresh; }
    public void setRmqCountUploadHCAPIFresh(int rmqCountUploadHCAPIFresh) { this.rmqCountUploadHCAPIFresh = rmqCountUploadHCAPIFresh; }

    public int getRmqCountUploadHCAPIRetry() { return rmqCountUploadHCAPIRetry; }
    public void setRmqCountUploadHCAPIRetry(int rmqCountUploadHCAPIRetry) { this.rmqCountUploadHCAPIRetry = rmqCountUploadHCAPIRetry; }

    public int getFailureCount() { return failureCount; }
    public void setFailureCount(int failureCount) { this.failureCount = failureCount; }


}
