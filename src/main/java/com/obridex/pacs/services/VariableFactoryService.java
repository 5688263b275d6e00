package com.obridex.pacs.services;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.CloudInfo;
import com.obridex.pacs.entities.PuruProperty;
import com.obridex.pacs.entities.PuruPropertyRepository;
import com.obridex.pacs.repo.CloudInfoRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.annotation.PostConstruct;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Service;

/**
 * Settings of this installation, read from the PuruProperty rows that setup (InitController) and
 * the settings dialog write, under the same keys. A missing or blank row gives the default, so the
 * server runs before setup. The rows are read once when the program starts: the running server
 * keeps those values until it restarts.
 */
@Service
public class VariableFactoryService {

	@Autowired
	private PuruPropertyRepository puruPropertyRepository;

	@Autowired
	private CloudInfoRepository cloudInfoRepository;

	@Autowired
	private Environment environment;

	/** Storage folder used until setup saves one. */
	@Value("${puru.storage-dir:${user.home}/PuruPacsData}")
	private String defaultStorageDir;

	/** DICOM ports used until setup saves some. */
	@Value("${puru.dicom-ports:104}")
	private String defaultDicomPorts;

	@Value("${puru.max-retry-count-for-dicom:3}")
	private int maxRetryCountForDicom;

	/** Series paths being processed. */
	private final Set<String> processingDicomList = ConcurrentHashMap.newKeySet();

	/** The saved rows as the program started with them, by lowercased name. */
	private volatile Map<String, String> values = Map.of();

	/**
	 * Runs once, after injection. Later saves to PuruProperty are not seen until the program
	 * restarts.
	 */
	@PostConstruct
	public void load() {
		Map<String, String> rows = new HashMap<>();
		for (PuruProperty p : puruPropertyRepository.findAll()) {
			if (p.getName() != null) {
				// Names are lowercased to match the lowercase keys used below. Two rows that
				// differ only in case end as one entry; the one read last wins.
				rows.put(p.getName().toLowerCase(), p.getValue());
			}
		}
		// The whole map is replaced in one write, so readers see either the empty map or the
		// loaded one, never a map being filled.
		values = rows;
	}

	private String value(String key, String defaultValue) {
		String v = values.get(key);
		// A blank value counts as missing. Stored values are returned trimmed.
		return StringUtils.isBlank(v) ? defaultValue : v.trim();
	}

	public boolean isInit() {
		// Only exactly "1" means setup is done. A missing row gives false.
		return "1".equals(value("init", null));
	}

	public boolean isOnlineAllowed() {
		// True only for "true", in any case; anything else is false.
		return Boolean.parseBoolean(value("online_allowed", "false"));
	}

	/** Approach "2" keys cloud documents by the new scheme; "1" (the default) is the old one. */
	public boolean isNewApproach() {
		return "2".equals(value("approach", "1"));
	}

	public String getAeTitle() {
		return value("ae_title", "PuruPacsAce");
	}

	public String getDicomPortCSV() {
		return value("dicom_server_ports", defaultDicomPorts);
	}

	public String getStorageDir() {
		return value("storage_dir", defaultStorageDir);
	}

	public String getStorageDirArchive() {
		// Falls back to the main storage folder, which in turn falls back to the configured
		// default.
		return value("storage_dir_archive", getStorageDir());
	}

	public String getStorageIP() {
		return value("server_ip", "localhost");
	}

	/**
	 * Port of the file server of the storage folder, with the path it is served under: this
	 * program serves it at {@code /dicom/**} of its web port.
	 */
	public String getStoragePort() {
		// local.server.port is the port actually bound once the web server runs, and falls back to
		// server.port, then 8080. Example: "8080/dicom".
		return environment.getProperty("local.server.port", environment.getProperty("server.port", "8080")) + "/dicom";
	}

	public String getArchiveStorageIP() {
		return value("archive_server_ip", getStorageIP());
	}

	public String getArchiveStoragePort() {
		// Without a saved value this is the local port with its path, e.g. "8080/dicom".
		return value("archive_server_port", getStoragePort());
	}

	/** Base URL under which the storage folder is served. */
	public String getServerHttpPath() {
		return "http://" + getStorageIP() + ":" + getStoragePort();
	}

	public String getInstituteNameCaps() {
		String code = value("hospital_code", null);
		return code == null ? null : code.toUpperCase();
	}

	public PuruPacsConstant.StudyIdentityMode getStudyIdentityMode() {
		try {
			// valueOf wants the exact constant name, case included. An unknown name gives
			// PATIENT_STUDY_ID.
			return PuruPacsConstant.StudyIdentityMode.valueOf(value("study_identity_mode", "PATIENT_STUDY_ID"));
		} catch (IllegalArgumentException e) {
			return PuruPacsConstant.StudyIdentityMode.PATIENT_STUDY_ID;
		}
	}

	/** Modalities whose series are uploaded to the cloud as soon as they are received. */
	public List<String> getModalityToBeUploaded() {
		String csv = value("pre_upload_modalities", "");
		List<String> list = new ArrayList<>();
		// Example: " CT, ,MR" gives [CT, MR]. No saved value gives an empty list.
		Arrays.stream(csv.split(",")).map(String::trim).filter(StringUtils::isNotBlank).forEach(list::add);
		return list;
	}

	public int getMaxRetryCountForDicom() {
		return maxRetryCountForDicom;
	}

	public String getProjectId() {
		return value("gc_project_id", null);
	}

	public String getDataset() {
		return value("gc_dataset", null);
	}

	public String getDatastore() {
		return value("gc_datastore", null);
	}

	public String getRegion() {
		return value("gc_region", null);
	}

	public String getCollectionName() {
		return value("fb_collection", null);
	}

	public String getFirestoreURL() {
		return value("firestore_url", null);
	}

	public String getStorageBucketName() {
		return value("storage_bucket", null);
	}

	/** The Healthcare DICOM store that studies are uploaded to. */
	public String getDicomStoreName() {
		// Example: "projects/p1/locations/asia-south1/datasets/d1/dicomStores/s1".
		return "projects/" + getProjectId() + "/locations/" + getRegion() + "/datasets/" + getDataset()
				+ "/dicomStores/" + getDatastore();
	}

	/** The saved row for this installation's DICOM store, created on first use; null before online setup. */
	public synchronized CloudInfo getCloudInfo() {
		String projectId = getProjectId();
		String region = getRegion();
		String dataSet = getDataset();
		String dataStore = getDatastore();
		// All four parts are needed to name a store. With any one unset, nothing is read or saved.
		if (projectId == null || region == null || dataSet == null || dataStore == null) {
			return null;
		}
		// The method lock stops two callers of this service from both missing the row and both
		// saving one.
		return cloudInfoRepository.findByProjectIdAndRegionAndDataSetAndDataStore(projectId, region, dataSet, dataStore)
				.orElseGet(() -> {
					CloudInfo cloudInfo = new CloudInfo();
					cloudInfo.setProjectId(projectId);
					cloudInfo.setRegion(region);
					cloudInfo.setDataSet(dataSet);
					cloudInfo.setDataStore(dataStore);
					return cloudInfoRepository.save(cloudInfo);
				});
	}

	public void removeValueFromProcessingDicomList(String seriesPath) {
		// Removing a path that is not in the set does nothing.
		processingDicomList.remove(seriesPath);
	}
}
