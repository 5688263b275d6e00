package com.obridex.realtime.pojo;

/**
 * Online settings of a hospital's property cluster, as returned by the cluster lookup: the cloud
 * project, the Healthcare data set and DICOM store with their region, the Firestore study
 * collection and URL, and the storage bucket.
 */
public class PropertyCluster {
    /**
     * Plain mutable bean: every field starts null, and nothing here checks or trims a value.
     */
    private String projectId;
    private String dataset;
    private String datastore;
    /**
     * Together, projectId, region, dataset and datastore name one Healthcare DICOM store. These
     * are the same four parts VariableFactoryService.getDicomStoreName joins.
     */
    private String region;
    private String collectionName;
    private String firestoreUrl;
    private String bucketName;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getDataset() {
        return dataset;
    }

    public void setDataset(String dataset) {
        this.dataset = dataset;
    }

    public String getDatastore() {
        return datastore;
    }

    public void setDatastore(String datastore) {
        this.datastore = datastore;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getFirestoreUrl() {
        return firestoreUrl;
    }

    public void setFirestoreUrl(String firestoreUrl) {
        this.firestoreUrl = firestoreUrl;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }
}
