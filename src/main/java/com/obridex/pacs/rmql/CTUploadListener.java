/*
 * Deletes local directories whose paths arrive on the delete_path_from_filesystem housekeeping
 * queue. It also offers a static helper that stores a local file as a Google Cloud Storage object.
 * The queue handler calls back through the bean's own Spring proxy, so the transactional
 * annotation on the delete method takes effect.
 */
package com.obridex.pacs.rmql;

import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.obridex.pacs.services.LocalQueueService;
import com.obridex.pacs.services.VariableFactoryService;

import jakarta.annotation.PostConstruct;
import jakarta.transaction.Transactional;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CTUploadListener {
    @Autowired
    VariableFactoryService variableFactoryService;

    @Autowired
    LocalQueueService localQueueService;

    /**
     * Lazy self-reference to this bean's proxy; injecting it lazily lets the bean depend on itself
     * without failing at creation.
     */
    @Lazy @Autowired
    CTUploadListener self;

    @PostConstruct
    void registerQueueHandlers() {
        localQueueService.register("delete_path_from_filesystem",
                LocalQueueService.Pool.HOUSEKEEPING, String.class,
                path -> self.processArchivalMechanism(path));
    }

    private String dicomCloudBucket = "dicom-to-hcapi";
    private static final Logger LOG = LoggerFactory.getLogger(CTUploadListener.class);

    @Transactional
    public void processArchivalMechanism(String pathToBeDeleted) throws IOException, URISyntaxException {
        LOG.info("StudyID Received:["+ pathToBeDeleted + "]");
        LOG.info("cleanupstudy():["+ pathToBeDeleted + "]");
        // Any failure, such as a file that cannot be removed, is only logged. The queue handler
        // therefore sees no exception.
        try {
            FileUtils.deleteDirectory(new File(pathToBeDeleted));
            LOG.info("DirectoryDeleted:["+ pathToBeDeleted + "]");
        } catch (Exception e) {
            LOG.error("Error Occurred",e);
        }
    }

    public static void uploadObject(
            String projectId, String bucketName, String objectName, String filePath) throws IOException {
        // A new client is built on every call, and the whole file is read into memory before
        // sending, so heap use grows with file size.
        Storage storage = StorageOptions.newBuilder().setProjectId(projectId).build().getService();
        BlobId blobId = BlobId.of(bucketName, objectName);
        BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();

        storage.create(blobInfo, Files.readAllBytes(Paths.get(filePath)));

        LOG.info(
                "File " + filePath + " uploaded to bucket " + bucketName + " as " + objectName);
    }
}
