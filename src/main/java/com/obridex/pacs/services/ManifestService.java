/*
 * Builds per-study manifests from a stored Study and the DICOM files on disk: an XML manifest in
 * the weasis.org 2.5 namespace (generateManifest) and a viewer JSON manifest
 * (generateManifestJson). Both pick each series folder from StudyPaths, using either the UID-keyed
 * new layout or the legacy modality/patient/study nesting, and list its instance files through
 * ProcessDicomFileFromDBService. The JSON path also parses each file's headers with DicomReader
 * and maps them through readViewerMetadata. Each method returns a PuruResult that starts false and
 * is set true only after the manifest file is written; any exception is logged and leaves it
 * false.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.Utils.StudyPaths;
import com.obridex.pacs.entities.PuruResult;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.entities.ohifjson.Metadata;
import com.obridex.pacs.entities.ohifjson.ViewerInstance;
import com.obridex.pacs.entities.ohifjson.ViewerManifest;
import com.obridex.pacs.entities.ohifjson.ViewerSeries;
import com.obridex.pacs.entities.ohifjson.ViewerStudy;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.pacs.server.DicomReader;

import java.io.File;
import java.io.FileWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Collectors;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriUtils;

import tools.jackson.databind.json.JsonMapper;

@Service
public class ManifestService {

    private final static Logger LOG = LoggerFactory.getLogger(ManifestService.class);

    /**
     * Supplies the Study by id, and for the XML path also records that its manifest was generated.
     */
    @Autowired
    StudyRepo studyDao;

    @Autowired
    VariableFactoryService variableFactoryService;

    @Autowired
    ProcessDicomFileFromDBService processDicomFileFromDBService;

    /**
     * Single Jackson mapper for the viewer JSON manifest; reusing one instance lets
     * Jackson cache its serializers.
     */
    private final JsonMapper viewerJsonMapper = JsonMapper.builder().build();

    /**
     * With forArchival set, the host, port and output root come from the archive settings, and the
     * XML lands inside the study's archived_data folder instead of the shared manifest folder. A
     * missing study makes findById(id).get() throw; the exception is caught below and the result
     * stays false.
     */
    public PuruResult generateManifest(Long id, boolean forArchival) {
        String storageIPToBeSetInManifest = (forArchival) ? variableFactoryService.getArchiveStorageIP()
                : variableFactoryService.getStorageIP();
        String storagePortToBeSetInManifest = (forArchival) ? variableFactoryService.getArchiveStoragePort()
                : variableFactoryService.getStoragePort();
        String rootStorageForManifest = (forArchival) ? variableFactoryService.getStorageDirArchive()
                : variableFactoryService.getStorageDir();

        String fileServer = "http://" + storageIPToBeSetInManifest + ":" + storagePortToBeSetInManifest
                + "/";
        PuruResult pr = new PuruResult(false);
        try {
            Study s = studyDao.findById(id).get();
            Document document = DocumentHelper.createDocument();

            Element manifest = document.addElement("manifest")
                    .addAttribute("xmlns", "http://www.weasis.org/xsd/2.5")
                    .addAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");

            String modality = s.getModality();
            String patientID = s.getPatient().getPatientID();
            String studyID = s.getStudyID();

            boolean newLayout = StudyPaths.isNewLayout(s);
            String studyDir = StudyPaths.studyDir(s);

            Element arcQuery = manifest.addElement("arcQuery").addAttribute("arcId", "1000")
                    .addAttribute("baseUrl", fileServer + studyDir.substring(1) + "/");

            Element patient = arcQuery.addElement("Patient")
                    .addAttribute("PatientName", s.getPatient().getName())
                    .addAttribute("PatientID", patientID)
                    .addAttribute("PatientSex", s.getPatient().getSex());

            Element study = patient.addElement("Study")
                    .addAttribute("ReferringPhysicianName", s.getReferringPhysicianName())
                    .addAttribute("StudyDescription", s.getDescription())
                    .addAttribute("StudyID", studyID)
                    .addAttribute("StudyInstanceUID", s.getStudyInstanceUID());

            for (Series series : s.getSeries()) {
                String seriesUID = series.getSeriesInstanceUID();
                String seriesModality = series.getModality();
                Element seriesElement = study.addElement("Series")
                        .addAttribute("Modality", seriesModality)
                        .addAttribute("SeriesDescription", series.getDescription())
                        .addAttribute("SeriesInstanceUID", series.getSeriesInstanceUID())
                        .addAttribute("SeriesNumber", Integer.toString(series.getSeriesNumber()));

                // New layout keys series folders by UID; the legacy layout nests by
                // modality/patient/study. Either way it yields the series directory.
                String seriesPath = newLayout
                        ? studyDir + "/" + seriesUID
                        : "/" + seriesModality + "/" + patientID + "/" + studyID + "/" + seriesUID;
                // Instance files are listed under getStorageDir() in both modes; forArchival
                // changes only the URL host and the output location, not where files are read
                // from.
                File[] instanceList = processDicomFileFromDBService
                        .getAllInstancesFromSeriesPath(variableFactoryService.getStorageDir() + seriesPath);
                for (File instanceFile : instanceList) {
                    String instanceUIDWithDCM = instanceFile.getName();
                    // File names are taken as <SOPInstanceUID>.dcm: the full name becomes the
                    // download path under the series UID, and the name with the extension removed
                    // becomes the SOPInstanceUID.
                    String instanceUID = instanceUIDWithDCM.replaceAll(".dcm", "");
                    seriesElement.addElement("Instance")
                            .addAttribute("DirectDownloadFile", seriesUID + "/" + instanceUIDWithDCM)
                            .addAttribute("SOPInstanceUID", instanceUID);
                }
            }

            // Ensure the parent dir exists so a missing folder can't fail the write.
            String file = null;
            // Four output paths. New layout, archival:
            // <root><studyDir>/archived_data/<StudyUID>.xml. New layout, otherwise:
            // <root>/manifest/<StudyUID>.xml. Legacy, archival:
            // <root>/<mod>/<pid>/<sid>/archived_data/<mod>_<pid>_<sid>.xml. Legacy, otherwise:
            // <root>/manifest/<mod>_<pid>_<sid>.xml. For example, CT, patient P1, study 7 gives
            // "CT_P1_7.xml".
            if (newLayout) {
                file = forArchival
                        ? rootStorageForManifest + studyDir + "/archived_data/" + s.getStudyInstanceUID() + ".xml"
                        : rootStorageForManifest + "/manifest/" + s.getStudyInstanceUID() + ".xml";
            } else if (forArchival) {
                file = rootStorageForManifest + "/" + modality + "/" + patientID + "/" + studyID
                        + "/archived_data/" + modality + "_" + patientID + "_" + studyID + ".xml";
            } else {
                file = rootStorageForManifest + "/manifest/" + modality + "_" + patientID + "_" + studyID
                        + ".xml";
            }
            // The document is rendered to a pretty-printed string first. FileWriter then replaces
            // any existing manifest of the same name.
            StringWriter sw = new StringWriter();
            OutputFormat format = OutputFormat.createPrettyPrint();
            XMLWriter writer = new XMLWriter(sw, format);
            writer.write(document);
            new File(file).getParentFile().mkdirs();
            FileWriter fw = new FileWriter(file);
            fw.write(sw.toString());
            fw.close();

            // Runs only after the file was written, so a failed write never marks the study's
            // manifest as done.
            studyDao.updateManifestStatus(id);
            pr.setB(true);
        } catch (Exception e) {
            LOG.error("Error Occurred", e);
        }
        return pr;
    }

    /**
     * Generates a viewer JSON manifest for a study.
     *
     * The DICOM files themselves stay where they are; this method writes only a
     * small JSON index under {@code <storage>/manifest/} and returns the JSON file
     * name. Each instance URL is {@code dicomweb:/dicom/<seriesPath>/<file>}.
     *
     * @param id study id
     * @return PuruResult whose success flag is set and message is the JSON file name
     */
    public PuruResult generateManifestJson(Long id) {
        // Stays false on a missing study or any exception. It is set true, with the file name,
        // only at the end.
        PuruResult pr = new PuruResult(false);
        try {
            Study s = studyDao.findById(id).orElse(null);
            if (s == null) {
                LOG.warn("generateManifestJson: study {} not found", id);
                return pr;
            }

            String storageDir = variableFactoryService.getStorageDir();
            // Instance URLs use this path prefix instead of the configured storage IP and port
            // that the XML manifest embeds.
            String fileServerBase = "/dicom";

            String patientID = s.getPatient().getPatientID();
            String studyID = s.getStudyID();
            boolean newLayout = StudyPaths.isNewLayout(s);
            String studyDir = StudyPaths.studyDir(s);

            ViewerStudy viewerStudy = new ViewerStudy();
            viewerStudy.studyInstanceUID = s.getStudyInstanceUID();
            // Viewer expects the DICOM yyyyMMdd date format
            viewerStudy.studyDate = s.getStudyDateTime() != null
                    ? new SimpleDateFormat("yyyyMMdd").format(s.getStudyDateTime())
                    : null;
            viewerStudy.studyDescription = s.getDescription();
            viewerStudy.patientName = s.getPatient().getName();
            viewerStudy.patientID = patientID;

            for (Series series : s.getSeries()) {
                String seriesUID = series.getSeriesInstanceUID();

                ViewerSeries viewerSeries = new ViewerSeries();
                viewerSeries.seriesInstanceUID = seriesUID;
                viewerSeries.seriesNumber = series.getSeriesNumber();
                viewerSeries.modality = series.getModality();
                viewerSeries.seriesDescription = series.getDescription();

                // Relative path to the series folder — used both to list files and to
                // build the instance URL served under /dicom/<seriesPath>/...
                String seriesPath = (newLayout ? studyDir
                        : StudyPaths.legacyStudyDir(series.getModality(), patientID, studyID)) + "/" + seriesUID;
                // A null listing means the series folder is missing. Only that series is skipped
                // and left out of the study; the manifest is still written with the other series.
                File[] instanceList = processDicomFileFromDBService
                        .getAllInstancesFromSeriesPath(storageDir + seriesPath);
                if (instanceList == null) {
                    LOG.error("generateManifestJson: no series folder at {}{}", storageDir, seriesPath);
                    continue;
                }

                // Make ordering deterministic across platforms.
                Arrays.sort(instanceList, Comparator.comparing(File::getName));

                for (File instanceFile : instanceList) {
                    // Directories are ignored. A file whose headers fail to parse is logged and
                    // left out, and the rest of the series continues.
                    if (!instanceFile.isFile()) continue;
                    try {
                        DicomReader dr = DicomReader.forHeadersOnly(instanceFile);
                        Metadata meta = readViewerMetadata(dr);
                        // encodePath keeps the slashes and percent-encodes other unsafe
                        // characters. For example, seriesPath "/a b/1.2" with file "3.dcm" becomes
                        // "dicomweb:/dicom/a%20b/1.2/3.dcm".
                        String url = "dicomweb:" + fileServerBase
                                + UriUtils.encodePath(seriesPath + "/" + instanceFile.getName(),
                                        StandardCharsets.UTF_8);
                        viewerSeries.instances.add(new ViewerInstance(meta, url));
                    } catch (Exception e) {
                        LOG.warn("generateManifestJson: cannot read DICOM headers of {}", instanceFile.getPath(), e);
                    }
                }
                viewerStudy.series.add(viewerSeries);
            }

            ViewerManifest manifest = new ViewerManifest();
            manifest.studies.add(viewerStudy);

            // Same naming convention as the XML manifest, .json extension.
            String fileName = newLayout
                    ? s.getStudyInstanceUID() + ".json"
                    : s.getModality() + "_" + patientID + "_" + studyID + ".json";
            File manifestDir = new File(storageDir, "manifest");
            // Creates the folder when it is missing and does nothing when it exists. writeValue
            // then overwrites any earlier JSON with the same name.
            Files.createDirectories(manifestDir.toPath());
            viewerJsonMapper.writeValue(new File(manifestDir, fileName), manifest);

            pr.setB(true);
            // The message holds just the file name, not its full path; callers must look it up
            // under the manifest folder.
            pr.setS(fileName);
        } catch (Exception e) {
            LOG.error("Error generating viewer JSON for study {}", id, e);
        }
        return pr;
    }

    /**
     * Maps the per-instance DICOM header values onto the viewer's Metadata model.
     * Optional fields without a value are left null.
     *
     * @param dr an instance whose header was parsed via
     *           {@link DicomReader#forHeadersOnly(File)}
     */
    private static Metadata readViewerMetadata(DicomReader dr) {
        // Scalar header values are copied across one-to-one. Only slice thickness and the
        // array-valued tags get special handling below.
        Metadata meta = new Metadata();
        meta.columns = dr.getColumns();
        meta.rows = dr.getRows();
        meta.instanceNumber = dr.getInstanceNumber();
        meta.sopClassUID = dr.getSopClassUID();
        meta.photometricInterpretation = dr.getPhotometricInterpretation();
        meta.bitsAllocated = dr.getBitsAllocated();
        meta.bitsStored = dr.getBitsStored();
        meta.pixelRepresentation = dr.getPixelRepresentation();
        meta.samplesPerPixel = dr.getSamplesPerPixel();
        meta.highBit = dr.getHighBit();
        meta.frameOfReferenceUID = dr.getFrameOfReferenceUID();
        meta.modality = dr.getModality();
        meta.sopInstanceUID = dr.getSOPInstanceUID();
        meta.seriesInstanceUID = dr.getSeriesInstanceUID();
        meta.studyInstanceUID = dr.getStudyInstanceUID();
        // A zero slice thickness is treated as absent; otherwise widened to a double.
        meta.sliceThickness = dr.getSliceThickness().floatValue() != 0 ? Double.valueOf(dr.getSliceThickness().floatValue()) : null;
        meta.rescaleIntercept = dr.getRescaleIntercept();
        meta.rescaleSlope = dr.getRescaleSlope();
        meta.numberOfFrames = dr.getNumberOfFrames();
        meta.windowCenter = dr.getWindowCenterValue();
        meta.windowWidth = dr.getWindowWidthValue();

        // A null or empty array leaves the field null instead of setting an empty list. Non-empty
        // arrays are boxed into List<Double> in their original order.
        double[] ps = dr.getPixelSpacingArray();
        if (ps != null && ps.length > 0) {
            meta.pixelSpacing = Arrays.stream(ps).boxed().collect(Collectors.toList());
        }
        double[] iop = dr.getImageOrientationPatientArray();
        if (iop != null && iop.length > 0) {
            meta.imageOrientationPatient = Arrays.stream(iop).boxed().collect(Collectors.toList());
        }
        double[] ipp = dr.getImagePositionPatientArray();
        if (ipp != null && ipp.length > 0) {
            meta.imagePositionPatient = Arrays.stream(ipp).boxed().collect(Collectors.toList());
        }

        // Arrays.asList gives a fixed-size list backed by the reader's array, so the values are
        // not copied.
        String[] imageType = dr.getImageTypeValues();
        if (imageType != null && imageType.length > 0) {
            meta.imageType = Arrays.asList(imageType);
        }
        return meta;
    }
}
