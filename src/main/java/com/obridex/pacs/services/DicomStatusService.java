/*
 * Reads and updates the upload records of instances through the instance repository, and rolls
 * their per-status counts up into study-level progress. Most methods pass straight through to a
 * single repository query. The study roll-up joins grouped status rows from the instance
 * repository with image totals from the series repository. It then writes either completion or
 * error counts back through the study repository.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.InstanceCountInfo;
import com.obridex.pacs.entities.InstanceToBeUploaded;
import com.obridex.pacs.entities.StudyOnlineStatusInfo;
import com.obridex.pacs.entities.StudyStatusDaoInfo;
import com.obridex.pacs.repo.InstanceToBeUploadedRepository;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyRepo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Cloud upload state of the instances (InstanceToBeUploaded rows) and of the studies they belong
 * to.
 */
@Service
public class DicomStatusService {

	@Autowired
	private InstanceToBeUploadedRepository instanceToBeUploadedRepository;

	@Autowired
	private SeriesRepo seriesDao;

	@Autowired
	private StudyRepo studyDao;

	public InstanceToBeUploaded getInstanceToBeUploaded(String path) {
		// A missing record comes back as null rather than an empty Optional, so callers must
		// null-check.
		return instanceToBeUploadedRepository.findByPath(path).orElse(null);
	}

	public InstanceToBeUploaded saveInstanceToBeUpload(InstanceToBeUploaded instanceToBeUploaded) {
		return instanceToBeUploadedRepository.save(instanceToBeUploaded);
	}

	public List<InstanceToBeUploaded> getAllInstanceForUpload(List<PuruPacsConstant.DICOMUploadStatus> statuses) {
		return instanceToBeUploadedRepository.findByStatusIn(statuses);
	}

	public int updateStatusForInstance(PuruPacsConstant.DICOMUploadStatus status, List<Long> ids) {
		// An empty id list returns 0 without calling the repository; otherwise the result is the
		// row count the update reports.
		return ids.isEmpty() ? 0 : instanceToBeUploadedRepository.updateStatusForIdList(status, ids);
	}

	public List<InstanceToBeUploaded> getAllFailureInstance() {
		return instanceToBeUploadedRepository.findByStatus(PuruPacsConstant.DICOMUploadStatus.FAILED);
	}

	public List<InstanceToBeUploaded> getAllFailureInstanceForStudyId(Long studyId) {
		return instanceToBeUploadedRepository.findByStudyIdAndStatus(studyId, PuruPacsConstant.DICOMUploadStatus.FAILED);
	}

	public List<InstanceToBeUploaded> getAllInstanceForStudyId(Long studyId) {
		return instanceToBeUploadedRepository.findByStudyId(studyId);
	}

	public int getFailureCount() {
		return instanceToBeUploadedRepository.findCountByStatus(PuruPacsConstant.DICOMUploadStatus.FAILED);
	}

	/** Instances that reached the status in the last minute. */
	public int findSpeedForStatusPerMinute(PuruPacsConstant.DICOMUploadStatus status) {
		// One clock reading bounds both ends, so the window is exactly 60,000 ms: at now =
		// 1,000,000 ms it spans 940,000 to 1,000,000.
		Date now = new Date();
		return instanceToBeUploadedRepository.findSpeedByStatus(status, new Date(now.getTime() - 60_000L), now);
	}

	public Set<Long> getStudyIdsForPendingUpload() {
		return studyDao.findAllByUploadNeededTrueAndUploadCompleteFalse();
	}

	/** [instances uploaded, instances the study needs online]. */
	public ArrayList<Integer> getStudyOnlineStatus(Long studyId) {
		// Either query may return null; both nulls become 0, so the list always has two entries,
		// with uploaded at index 0 and required at index 1.
		Integer uploaded = instanceToBeUploadedRepository.findAllByUploadTimeNotNullAndPacsStudyId(studyId);
		Integer required = seriesDao.findTotalCountOfOnlineRequiredImagesForStudyId(studyId);
		ArrayList<Integer> list = new ArrayList<>();
		list.add(uploaded == null ? 0 : uploaded);
		list.add(required == null ? 0 : required);
		return list;
	}

	/**
	 * Upload counters of each study, from its instances' statuses; the study is marked complete
	 * once every instance it needs online is uploaded, and flagged when some failed.
	 */
	public Collection<StudyOnlineStatusInfo> getAndUpdateStudyOnlineInfo(Set<Long> studyIds) {
		// The LinkedHashMap keeps the caller's set order, and its values view is what gets
		// returned.
		Map<Long, StudyOnlineStatusInfo> infos = new LinkedHashMap<>();
		if (studyIds.isEmpty()) {
			return infos.values();
		}
		// Every requested id gets a zero-count entry up front, so studies with no instance rows
		// still appear in the result.
		for (Long id : studyIds) {
			infos.put(id, new StudyOnlineStatusInfo(id));
		}
		for (StudyStatusDaoInfo row : instanceToBeUploadedRepository.findStatusForStudies(studyIds)) {
			StudyOnlineStatusInfo info = infos.get(row.getStudyId());
			// Each row is one study/status group. Its count always adds to the total, and also to
			// the counter for its status; any other status raises only the total.
			int count = row.getInstanceCount() == null ? 0 : row.getInstanceCount();
			info.setCountTotal(info.getCountTotal() + count);
			switch (row.getStatus()) {
			case UPLOADED:
				info.setCountUploaded(info.getCountUploaded() + count);
				break;
			case FAILED:
				info.setCountFailed(info.getCountFailed() + count);
				break;
			case CAN_NOT_BE_UPLOADED:
				info.setCountCanNotBeUploaded(info.getCountCanNotBeUploaded() + count);
				break;
			default:
				break;
			}
		}
		Map<Long, Integer> totalImages = new LinkedHashMap<>();
		// Image totals are used only when marking a study complete; a study absent here is saved
		// with 0.
		for (InstanceCountInfo row : seriesDao.findTotalCountOfImagesForStudyIds(studyIds)) {
			totalImages.put(row.getPacsStudyId(), row.getInstanceCount());
		}
		for (StudyOnlineStatusInfo info : infos.values()) {
			// The required-online count is queried separately for each study.
			Integer required = seriesDao.findTotalCountOfOnlineRequiredImagesForStudyId(info.getStudyId());
			int online = required == null ? 0 : required;
			info.setCountOnlineCount(online);
			if (online > 0) {
				// Integer division is capped at 100: 7 uploaded of 8 required gives 700/8 = 87,
				// and 10 of 8 gives 125, capped to 100. With 0 required, the percentage is left
				// unset.
				info.setUploadPercentage(Math.min(100, info.getCountUploaded() * 100 / online));
			}
			// Instances that failed and those that cannot be uploaded both count as errors.
			int failed = info.getCountFailed() + info.getCountCanNotBeUploaded();
			// Completion takes priority over errors: a study whose required instances are all
			// uploaded is marked complete even if some failed. A study requiring 0 online images
			// is never marked complete.
			if (online > 0 && info.getCountUploaded() >= online) {
				studyDao.setUploadStatusAndTotalCountAndTotalOnlineReq(info.getStudyId(),
						totalImages.getOrDefault(info.getStudyId(), 0), online);
			} else if (failed > 0) {
				studyDao.errorUpdateAndErrorImageCount(info.getStudyId(), failed);
			}
		}
		return infos.values();
	}
}
