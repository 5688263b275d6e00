package com.obridex.pacs.services;

import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.storage.BlobId;
import com.google.cloud.storage.BlobInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageOptions;
import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.Utils.StudyPaths;
import com.obridex.pacs.converter.DicomToJpegConverter;
import com.obridex.pacs.entities.PuruDocument;
import com.obridex.pacs.entities.Series;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.PuruDocumentRepository;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.server.DicomReader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * Produces JPEGs for the images of an X-ray study, either as bytes or as a signed Google Cloud Storage
 * link.
 *
 * <p>Each image's DICOM file is converted to an annotated JPEG in a working folder. For a link, the JPEG
 * is uploaded to the centre's bucket and cached in {@code T_DOCUMENT} on the per-image key
 * ({@code seriesId#index}) so the same object is reused across restarts.
 */
@Service
public class XrayImageService {

    private static final Logger LOG = LoggerFactory.getLogger(XrayImageService.class);

    /** T_DOCUMENT type marking a cloud-archived single-image JPEG. */
    public static final String DOC_TYPE = "INSTANCE_IN_JPG";

    /** Signed-URL lifetime. */
    private static final long LINK_DAYS = 7L;

    private final SeriesRepo seriesRepo;
    private final VariableFactoryService variables;
    private final ProcessDicomFileFromDBService processDicomFileFromDBService;
    private final PuruDocumentRepository documentRepo;
    private final JpegAnnotationService annotationService;
    private final HospitalInfoService hospital;
    private final String storageHost;

    private volatile Storage storage;

    public XrayImageService(SeriesRepo seriesRepo,
                            VariableFactoryService variables,
                            ProcessDicomFileFromDBService processDicomFileFromDBService,
                            PuruDocumentRepository documentRepo,
                            JpegAnnotationService annotationService,
                            HospitalInfoService hospital,
                            @Value("${puru.cloud.storage-host:https://storage.googleapis.com}") String storageHost) {
        this.seriesRepo = seriesRepo;
        this.variables = variables;
        this.processDicomFileFromDBService = processDicomFileFromDBService;
        this.documentRepo = documentRepo;
        this.annotationService = annotationService;
        this.hospital = hospital;
        this.storageHost = storageHost;
    }

    /**
     * Every X-ray image in the study, in series and file-name order, each with what to call it.
     *
     * <p>Reads only the DICOM headers, so listing a large study is fast. The label is built from the
     * body part, view and laterality, e.g. "Right hand — AP (Right)".
     */
    public List<Map<String, Object>> listInstances(Study study) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Series series : seriesRepo.findByStudy(study)) {
            File[] files = seriesFiles(study, series);
            for (int i = 0; i < files.length; i++) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("seriesId", series.getId());
                row.put("seriesInstanceUID", series.getSeriesInstanceUID());
                row.put("seriesDescription", StringUtils.defaultString(series.getDescription()));
                row.put("modality", series.getModality());
                row.put("instanceIndex", i);

                String view = "";
                String laterality = "";
                String bodyPart = "";
                Integer instanceNumber = null;
                try {
                    // Header-only read: never touches the pixel data, so this stays fast for large files.
                    DicomReader r = DicomReader.forHeadersOnly(files[i]);
                    // (0018,5101) View Position
                    view = StringUtils.defaultString(r.getDataSet().getString(0x00185101));
                    laterality = StringUtils.defaultString(r.getLaterality());
                    bodyPart = StringUtils.defaultString(r.getBodyPartExamined());
                    instanceNumber = r.getInstanceNumber();
                } catch (Exception ex) {
                    LOG.debug("No headers for {}: {}", files[i].getName(), ex.getMessage());
                }
                row.put("viewPosition", view);
                row.put("laterality", laterality);
                row.put("bodyPartExamined", bodyPart);
                row.put("instanceNumber", instanceNumber);
                row.put("displayLabel", label(bodyPart, view, laterality, series.getDescription(),
                        instanceNumber, i));
                out.add(row);
            }
        }
        return out;
    }

    /**
     * Signed URL for ONE image. The image is converted, annotated, uploaded under its own name, and cached
     * on a per-image {@code T_DOCUMENT} row so the same object is reused across restarts.
     */
    public String imageLink(Study study, Long seriesId, int instanceIndex) throws Exception {
        Series series = seriesOf(study, seriesId);

        // Per-image cache.
        String key = seriesId + "#" + instanceIndex;
        // Keys look like "42#0" for series 42, image 0. Any cached row with a non-blank object
        // name is reused, so the upload happens only on the first request for that image.
        java.util.Set<PuruDocument> cached = documentRepo.findAllByTypeAndPrimaryKey(DOC_TYPE, key);
        String objectName = cached.stream().map(PuruDocument::getRelativeOnlineUrl)
                .filter(StringUtils::isNotBlank).findFirst().orElse(null);

        if (objectName == null) {
            File jpg = localJpeg(study, series, instanceIndex);
            String jpgName = jpg.getName();
            // The object path is {hospital code}/dicom-jpg/{study UID}/{series UID}-{index}.jpg.
            // Two centres sharing a bucket therefore never write over each other's objects.
            objectName = hospital.code() + "/dicom-jpg/" + study.getStudyInstanceUID() + "/" + jpgName;

            // The upload happens before the cache row is saved. If the save fails, the next call
            // uploads again under the same name.
            storage().create(
                    BlobInfo.newBuilder(BlobId.of(bucket(), objectName)).setContentType("image/jpeg").build(),
                    Files.readAllBytes(jpg.toPath()));

            PuruDocument doc = new PuruDocument();
            doc.setType(DOC_TYPE);
            doc.setPrimaryKey(key);
            doc.setFileName(jpgName);
            doc.setExtension("jpg");
            doc.setSource(PuruPacsConstant.DocumentSource.GENERATED);
            doc.setAbsolutePath(jpg.getAbsolutePath());
            doc.setRelativeOnlineUrl(objectName);
            documentRepo.save(doc);
            LOG.info("X-ray JPEG {} uploaded for study {}", objectName, study.getId());
        }
        // A new V4 signed URL is made on every call, including cache hits, and each stays valid
        // for 7 days. The link names the Storage host as configured (without the option the library
        // keeps only its host name and drops a port).
        return storage().signUrl(BlobInfo.newBuilder(BlobId.of(bucket(), objectName)).build(),
                LINK_DAYS, TimeUnit.DAYS, Storage.SignUrlOption.withV4Signature(),
                Storage.SignUrlOption.withHostName(storageHost)).toString();
    }

    /** A single image's JPEG plus the filename it should carry when downloaded. */
    public record Jpeg(String filename, byte[] bytes) { }

    /**
     * The JPEG bytes for ONE image, read from the local working folder.
     */
    public Jpeg imageJpeg(Study study, Long seriesId, int instanceIndex) throws Exception {
        Series series = seriesOf(study, seriesId);
        File jpg = localJpeg(study, series, instanceIndex);
        return new Jpeg(jpg.getName(), Files.readAllBytes(jpg.toPath()));
    }

    /** The series with this id, when it belongs to the study; any other is not found. */
    private Series seriesOf(Study study, Long seriesId) {
        return seriesRepo.findById(seriesId)
                .filter(s -> s.getStudy() != null && Objects.equals(s.getStudy().getId(), study.getId()))
                .orElseThrow(() -> new IllegalArgumentException("Series not found"));
    }

    /** The working-folder JPEG for one image, generating it on a miss. */
    private File localJpeg(Study study, Series series, int instanceIndex) throws Exception {
        String jpgName = series.getSeriesInstanceUID() + "-" + instanceIndex + ".jpg";
        // JPEGs are always written under the live storage dir, even for archived studies. The
        // DICOM source, however, may come from the archive dir.
        File jpg = new File(variables.getStorageDir() + "/dicom-jpg/" + study.getStudyInstanceUID(), jpgName);
        // An existing file is returned without checking the index or regenerating it, so an
        // annotation made earlier is kept as it was.
        if (jpg.isFile()) {
            return jpg;
        }
        File[] files = seriesFiles(study, series);
        // The index refers to a position in the name-sorted file list, the same ordering that
        // listInstances reports.
        if (instanceIndex < 0 || instanceIndex >= files.length) {
            throw new IllegalArgumentException("Image not found");
        }
        // Conversion must finish before annotation, because annotateInPlace rewrites the JPEG file
        // just produced.
        DicomToJpegConverter.convert(files[instanceIndex].getAbsolutePath(), jpg.getAbsolutePath());
        annotationService.annotateInPlace(jpg.getAbsolutePath(), study, series,
                study.getPatient(), hospital.name());
        return jpg;
    }

    /** The series' instance files, sorted by name. Answers from either storage tier. */
    private File[] seriesFiles(Study study, Series series) {
        // Archived studies are read from the archive storage dir.
        String storageDir = study.getArchived() ? variables.getStorageDirArchive() : variables.getStorageDir();
        File[] files = processDicomFileFromDBService.getAllInstancesFromSeriesPath(
                storageDir + StudyPaths.studyDir(study) + "/" + series.getSeriesInstanceUID());
        // A null from the listing, such as a missing folder, is treated as a series with no
        // images.
        if (files == null) {
            return new File[0];
        }
        File[] sorted = Arrays.stream(files).filter(File::isFile).toArray(File[]::new);
        // Sorting by name keeps instanceIndex stable across calls, because the order
        // File.listFiles returns is unspecified.
        java.util.Arrays.sort(sorted, java.util.Comparator.comparing(File::getName));
        return sorted;
    }

    private String bucket() {
        String name = variables.getStorageBucketName();
        if (StringUtils.isBlank(name)) {
            throw new IllegalStateException("This centre has no cloud bucket set up");
        }
        return name;
    }

    /**
     * Lazily builds the Storage client from the credentials returned by {@link GoogleAPIService#getGC()},
     * taking the project id from a service account key when it has one.
     */
    private Storage storage() {
        // Double-checked locking on a volatile field means the client is built at most once.
        // Missing credentials throw on every call until credentials become available.
        if (storage == null) {
            synchronized (this) {
                if (storage == null) {
                    com.google.auth.oauth2.GoogleCredentials creds = GoogleAPIService.getGC();
                    if (creds == null) {
                        throw new IllegalStateException("Cloud credentials are missing");
                    }
                    StorageOptions.Builder builder = StorageOptions.newBuilder().setCredentials(creds).setHost(storageHost);
                    // The project id is set only when the key carries one. Otherwise the client
                    // library resolves the project itself.
                    if (creds instanceof com.google.auth.oauth2.ServiceAccountCredentials sa
                            && sa.getProjectId() != null) {
                        builder.setProjectId(sa.getProjectId());
                    }
                    storage = builder.build().getService();
                }
            }
        }
        return storage;
    }

    /**
     * <body part — view (side)>, e.g. "Right hand — AP (Right)". Falls back to the series description,
     * then the instance number, then the image position, when the header is blank so there's always
     * something readable.
     */
    private static String label(String bodyPart, String viewPosition, String laterality,
                                String seriesDescription, Integer instanceNumber, int index) {
        // Body part text is lowercased and then capitalised, so "HAND" becomes "Hand", while the
        // view is uppercased.
        String body = StringUtils.isBlank(bodyPart) ? "" : StringUtils.capitalize(
                bodyPart.trim().toLowerCase());
        String view = StringUtils.trimToEmpty(viewPosition).toUpperCase();

        StringBuilder sb = new StringBuilder();
        // Body part and view are used only when both are present. If either is blank, the label
        // falls back to the description, then "View n", then "Image i+1", where i is the
        // zero-based index.
        if (!body.isEmpty() && !view.isEmpty()) {
            sb.append(body).append(" — ").append(view);
        } else if (StringUtils.isNotBlank(seriesDescription)) {
            sb.append(seriesDescription.trim());
        } else if (instanceNumber != null && instanceNumber > 0) {
            sb.append("View ").append(instanceNumber);
        } else {
            sb.append("Image ").append(index + 1);
        }
        // L, R and B are expanded. Any other laterality value is shown trimmed, exactly as given.
        String side = switch (StringUtils.trimToEmpty(laterality).toUpperCase()) {
            case "L" -> "Left";
            case "R" -> "Right";
            case "B" -> "Both";
            default -> StringUtils.trimToEmpty(laterality);
        };
        if (!side.isEmpty()) {
            sb.append(" (").append(side).append(")");
        }
        return sb.toString();
    }
}
