/*
 * Spring service that returns every stored protocol setup row and persists analytics events. Each
 * method hands off directly to its repository, with no filtering or validation.
 */
package com.obridex.pacs.services;

import com.obridex.pacs.entities.PacsAnalytics;
import com.obridex.pacs.entities.ProtocolSetupInfo;
import com.obridex.pacs.repo.PacsAnalyticsRepo;
import com.obridex.pacs.repo.PatientRepo;
import com.obridex.pacs.repo.ProtocolSetupInfoRepo;
import com.obridex.pacs.repo.SeriesRepo;
import com.obridex.pacs.repo.StudyRepo;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DBService {

	private static final Logger LOG = LoggerFactory.getLogger(DBService.class);
	@Autowired
	SeriesRepo seriesDao;
	@Autowired
	StudyRepo studyDao;
	@Autowired
	PatientRepo patientDao;
	@Autowired
	ProtocolSetupInfoRepo protocolSetupInfoRepo;
	@Autowired
	PacsAnalyticsRepo pacsAnalyticsRepo;
	@Autowired
	WebSocketService webSocketService;
	@Autowired
	VariableFactoryService variableFactoryService;
	@Autowired
	private MessageBrokerService messageBrokerService;

	/**
	 * Returns every row with no paging, so the list grows with the table.
	 */
	public List<ProtocolSetupInfo> listProtocol() {
		return protocolSetupInfoRepo.findAll();
	}

	/**
	 * Goes straight to the repository's save, with no checks on the event first.
	 */
	public void updateAnalyticsEvent(PacsAnalytics event) {
		pacsAnalyticsRepo.save(event);
	}

}
