/*
 * Deletes DICOM studies from cloud storage by study UID. Each row of an uploaded Excel workbook
 * yields a column-A UID, which is sent through the message broker under
 * q_dicom_to_be_deleted_from_cloud. That is the same name this class registers
 * processDicomStudyDelete for on the housekeeping pool, which hands the UID to
 * DicomCloudOperationService.
 */
package com.obridex.pacs.rmql;

import com.obridex.pacs.services.DicomCloudOperationService;
import com.obridex.pacs.services.LocalQueueService;
import com.obridex.pacs.services.MessageBrokerService;

import jakarta.annotation.PostConstruct;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@RestController
public class DicomCloudDeleteListener {
    @Autowired
    MessageBrokerService messageBrokerService;

    @Autowired
    LocalQueueService localQueueService;

    @Autowired
    DicomCloudOperationService dicomCloudOperationService;

    private static final Logger LOG = LoggerFactory.getLogger(DicomCloudDeleteListener.class);

    @PostConstruct
    void registerQueueHandlers() {
        localQueueService.register("q_dicom_to_be_deleted_from_cloud",
                LocalQueueService.Pool.HOUSEKEEPING, String.class,
                this::processDicomStudyDelete);
    }


    public void processDicomStudyDelete(String studyUID) throws Exception {
        LOG.info("studyUID Received for deletion from cloud:["+ studyUID + "]");
        dicomCloudOperationService.dicomWebDeleteInstance(studyUID.trim());
    }

    @PostMapping("/uploadlisttodelete")
    @ResponseStatus(HttpStatus.OK)
    public String uploadListToDelete(@RequestParam("file") MultipartFile file) throws IOException {

        int firstRowInExcel = 2;
        int colNo = 0;
        // colNo++ yields 0 before incrementing, so the study UID comes from column A.
        int colNoStudyUID = colNo++;
        colNo++;
        colNo++;
        int lastCol = 6;
        // keep only the file name part so the upload cannot be written outside the working directory
        Path filePath = Paths.get(file.getOriginalFilename()).getFileName();
        try (InputStream uploaded = file.getInputStream()) {
            // The upload is copied to disk because the workbook is reopened from there. A later
            // upload with the same file name overwrites it.
            Files.copy(uploaded, filePath, StandardCopyOption.REPLACE_EXISTING);
        }

        File fileToBeProcessed = filePath.toFile();
        try (FileInputStream fileIS = new FileInputStream(fileToBeProcessed);
                XSSFWorkbook workbook = new XSSFWorkbook(fileIS)) {
            // Walks the first five sheets of the workbook (fewer when it has fewer).
            for (int j = 0; j < Math.min(5, workbook.getNumberOfSheets()); j++) {
                XSSFSheet sheet = workbook.getSheetAt(j);
                // Starts at index 1 (spreadsheet row 2) to skip the header row, and stops at index
                // 9999 on each sheet.
                for (int i = firstRowInExcel - 1; i < 10000; i++) {
                    // The first missing row ends the sheet, so a blank row in the middle hides
                    // every row below it.
                    if (sheet.getRow(i) == null) {
                        System.out.println("file is now empty");
                        break;
                    }
                    XSSFRow row = sheet.getRow(i);
                    XSSFCell cell = row.getCell(0);

                    // A row whose column A cell is absent also ends the sheet.
                    if (cell == null) {
                        System.out.println("file is now empty");
                        break;
                    }
                    // A bad row is logged and skipped so the remaining rows are still sent. A
                    // numeric UID cell is one example, since getStringCellValue throws on it.
                    try {
                        String suid = getCellStringData(colNoStudyUID, row, false);
                        messageBrokerService.sendMessage("q_dicom_to_be_deleted_from_cloud", suid.trim());
                    } catch (Exception e) {
                        LOG.error("Error Occurred",e);
                    }
                }
            }
        }

        return "Success";
    }

    /**
     * With isNullAllowed false, the exception from a missing or non-text cell is rethrown. With it
     * true, an empty string is returned instead.
     */
    private String getCellStringData(int colNoItem, XSSFRow row, boolean isNullAllowed) {
        String data = "";
        try {
            XSSFCell cell = row.getCell(colNoItem);
            data = cell.getStringCellValue();
        } catch (Exception e) {
            if (!isNullAllowed) {
                throw e;
            } else {
                System.err.println("Cell is Null");
            }
        }
        return data;
    }
}
