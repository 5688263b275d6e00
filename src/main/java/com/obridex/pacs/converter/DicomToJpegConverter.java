/*
 * Converts one DICOM file to a JPEG by running the dcm4che Dcm2Jpg tool in-process with the
 * --noshape option, after creating any missing parent directories for the output. Runtime errors
 * from the tool are logged and rethrown as IOException with the original as cause.
 */
package com.obridex.pacs.converter;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.dcm4che3.tool.dcm2jpg.Dcm2Jpg;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DicomToJpegConverter {
    private static final Logger LOG = LoggerFactory.getLogger(DicomToJpegConverter.class);

    public static void convert(String inputFilePath, String outputFilePath) throws IOException {
        File out = new File(outputFilePath);
        File parent = out.getParentFile();
        if (parent != null && !parent.exists()) {
            Files.createDirectories(parent.toPath());
        }

        try {
            Dcm2Jpg.main(new String[] {inputFilePath, outputFilePath, "--noshape"});
        } catch (RuntimeException e) {
            LOG.error("Error converting DICOM to JPEG: {} -> {}", inputFilePath, outputFilePath, e);
            throw new IOException("Dcm2Jpg threw for " + inputFilePath + ": " + e.getMessage(), e);
        }

        // Checked after the call so that a run that returns normally but writes no file, or an
        // empty one, still ends in an IOException.
        if (!out.exists() || out.length() == 0L) {
            throw new IOException("Dcm2Jpg produced no output at " + outputFilePath);
        }
    }
}
