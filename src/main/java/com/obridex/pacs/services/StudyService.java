/*
 * Gives controllers access to studies and reports through the two repositories: lookups by id or
 * StudyInstanceUID, saves, a status change and a description change. It also runs two back-fill
 * passes over saved rows that are missing report names or report times. Each back-fill pass logs
 * how many rows it changed and returns the same count as text.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.Utils.ReportUtils;
import com.obridex.pacs.entities.PuruResult;
import com.obridex.pacs.entities.Report;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.exception.PuruException;
import com.obridex.pacs.repo.ReportRepo;
import com.obridex.pacs.repo.StudyRepo;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Study lookups and updates used by the controllers.
 */
@Service
public class StudyService {

	private static final Logger LOG = LoggerFactory.getLogger(StudyService.class);

	@Autowired
	private StudyRepo studyDao;

	@Autowired
	private ReportRepo reportRepo;

	/** The study with that id, or null. */
	public Study getStudyById(Long id) {
		// An absent id gives null here, while getStudyByPacsID runs the same lookup and hands back
		// the Optional.
		return studyDao.findById(id).orElse(null);
	}

	public Optional<Study> getStudyByPacsID(Long id) {
		return studyDao.findById(id);
	}

	public Study getStudyByUID(String studyInstanceUID) {
		return studyDao.findByStudyInstanceUID(studyInstanceUID);
	}

	public Study save(Study study) {
		return studyDao.save(study);
	}

	public void updateStudyStatusToPublishedToDoctorTrue(Long studyId) {
		studyDao.updateStudyStatusToPublishedToDoctor(studyId, PuruPacsConstant.StudyStatus.ONLINE);
	}

	public PuruResult updateStudyDescription(String description, long id) throws PuruException {
		// The update returns the number of rows changed, so 0 means no study has this id, and that
		// case becomes a PuruException.
		if (studyDao.updateDescriptionById(description, id) == 0) {
			throw new PuruException("No study found with id " + id);
		}
		return new PuruResult(true);
	}

	/** Reports written by the given radiologist with a report time in the range. */
	public List<Report> getAllReportInDateRange(Date start, Date end, String doneBy) {
		return reportRepo.findAllByDone_byAndReportTimeLessThanEqualAndReportTimeGreaterThanEqual(doneBy, start, end);
	}

	/** Gives every study without report names the names derived from its description. */
	public String fillReportNameList() {
		int count = 0;
		for (Study study : studyDao.findAll()) {
			// A study needs names when its array is null or empty; studies that already have names
			// are left alone.
			if (study.getReportNameList() == null || study.getReportNameList().length == 0) {
				String[] names = ReportUtils.getReportNames(study.getDescription());
				// The name count is stored with the names, both written by the study id, so they
				// cannot drift apart.
				studyDao.updateReportNameAndCount(names.length, names, study.getId());
				count++;
			}
		}
		LOG.info("Report names filled for {} studies", count);
		return "Report names filled for " + count + " studies";
	}

	/** Gives every report without a report time its study's last modified time. */
	public String fillNullReportTime() {
		List<Report> reports = reportRepo.findAllByReportTimeNull();
		int count = 0;
		for (Report report : reports) {
			// Reports with no study are skipped and not counted. For example, 5 reports without a
			// time, 2 of them without a study, gives "3 of 5".
			if (report.getStudy() != null) {
				report.setReportTime(report.getStudy().getModifiedDate());
				reportRepo.save(report);
				count++;
			}
		}
		LOG.info("Report time filled for {} of {} reports", count, reports.size());
		return "Report time filled for " + count + " of " + reports.size() + " reports";
	}
}
