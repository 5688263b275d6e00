/*
 * Provides static helpers that fetch an object from a Cloud Storage bucket to local disk and put a
 * local file into that bucket, both using a bucket name and a Storage client held in static
 * fields. Spring builds this controller, injects FirebaseService, then runs initSetup, which fills
 * those fields; the static methods need that to have happened first, since both fields are null
 * until then. Download failures are logged and turned into an empty return, while upload failures
 * propagate to the caller.
 */
package com.obridex.realtime.operations;

import com.google.cloud.storage.Blob;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.obridex.realtime.service.FirebaseService;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class CloudStorageOperations {
    private static final Logger LOG = LoggerFactory.getLogger(CloudStorageOperations.class);
    private static String bucketName;
    private static Storage storage;

    @Autowired
    private FirebaseService firebaseService;
    public CloudStorageOperations() {
    }

    /**
     * Runs once after injection; writing into static fields lets the static methods reach the
     * client without holding a bean reference.
     */
    @PostConstruct
    private void initSetup() {
        bucketName = firebaseService.getBucketName();
        storage = firebaseService.getStorage();
    }

    /**
     * Example: "/studies/42/r1.pdf" with root "/tmp/rep" fetches key "studies/42/r1.pdf", writes
     * "/tmp/rep/r1.pdf" and returns "/r1.pdf"; any exception yields "".
     */
    public static String downloadReportFileFromCloudStorage(String cloudFileName, String rootFolder) {
        boolean isSuccess = false;
        if (cloudFileName.startsWith("/")) {
            cloudFileName = cloudFileName.substring(1);
        }
        String[] fileNameSplit = cloudFileName.split("/");
        // The slash is kept on the returned name so it can be appended straight to rootFolder, as
        // the destination path below does.
        String actualFileName = "/" + fileNameSplit[fileNameSplit.length - 1];
        try {
            BlobId blobId = BlobId.of(bucketName, cloudFileName);
            Blob blob = storage.get(blobId);
            // Retries the lookup once; if the blob is still null, the downloadTo call throws a
            // NullPointerException that the catch below turns into an empty result.
            if (blob == null) {
                LOG.info("Blob was null so waiting for 5 sec");
                Thread.sleep(5 * 1000);
                blob = storage.get(blobId);
            }
            String destFilePath = rootFolder + actualFileName;
            // Creates rootFolder and any missing parents first, so writing into a new folder does
            // not fail; an existing folder is left as is.
            Files.createDirectories(Paths.get(rootFolder));
            blob.downloadTo(Paths.get(destFilePath));
            LOG.info("Report File [ " + destFilePath + "] Downloaded");
            isSuccess = true;
        } catch (Exception e) {
            LOG.error("Error Occurred: {}", e.getMessage());
        }

        return isSuccess ? actualFileName : "";
    }

    /**
     * Reads the whole file into memory and stores it under the given object name, returning the
     * created object's self link; read or storage errors reach the caller.
     */
    public static String uploadObject(String onlineRelativePathWithFileName, String onDiskAbsolutePathWithFileName) throws IOException {
        BlobId blobId = BlobId.of(bucketName, onlineRelativePathWithFileName);
        BlobInfo blobInfo = BlobInfo.newBuilder(blobId).build();
        Blob uploadedBlob = storage.create(blobInfo, Files.readAllBytes(Paths.get(onDiskAbsolutePathWithFileName)));
        return uploadedBlob.getSelfLink();
    }
}
