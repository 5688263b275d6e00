/*
 * Pushes live status to the UI over WebSocket topics only while the UI keeps asking for it. Two
 * message handlers record when the latest UI request arrived, one for upload status and one for
 * infra status. Two scheduled jobs, running every 10 and every 15 seconds, check the matching
 * timestamp and skip the push once more than 60 seconds have passed, so a closed page stops the
 * work within a minute. A third handler records study-view analytics events parsed from a
 * colon-separated string.
 */
package com.obridex.pacs.controller;

import static java.lang.System.currentTimeMillis;

import com.obridex.pacs.entities.InfraStatus;
import com.obridex.pacs.entities.PacsAnalytics;
import com.obridex.pacs.services.DBService;
import com.obridex.pacs.services.DicomStatusService;
import com.obridex.pacs.services.InfraService;
import com.obridex.pacs.services.StudyService;
import com.obridex.pacs.services.WebSocketService;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Controller;

@Controller
public class WebSocketController {

	private static final Logger LOG = LoggerFactory.getLogger(WebSocketController.class);

	@Autowired
	DBService dbService;

	@Autowired
	private WebSocketService webSocketService;

	@Autowired
	DicomStatusService dicomStatusService;

	@Autowired
	StudyService studyService;

	@Autowired
	InfraService infraService;

	/**
	 * Epoch millis of the latest UI request. Starting at zero keeps both pushes paused until the
	 * first request arrives. The field is volatile because scheduler threads read what
	 * message-handling threads write.
	 */
	private volatile long REQUEST_FROM_UI_FOR_UPLOAD_STATUS_CAME_AT = 0;

	private volatile long REQUEST_FROM_UI_FOR_INFRA_STATUS_CAME_AT = 0;

	/**
	 * How long, in milliseconds, a single UI request keeps the pushes going.
	 */
	private long THRESHOLD = 60000;

	@Scheduled(fixedRate = 10000)
	public void getAndSendInfraStatus() {

		long timeElapsedSinceLastUIMessage = currentTimeMillis() - REQUEST_FROM_UI_FOR_INFRA_STATUS_CAME_AT;
		// For example, a last request 70 seconds ago gives 70000 ms, which is over the threshold,
		// so this run sends nothing.
		if (timeElapsedSinceLastUIMessage > THRESHOLD) {
			LOG.debug("2. [ X ] No message from UI for Infra Status from last {} ms, update paused",
					(timeElapsedSinceLastUIMessage) / 1000);
			return;
		}
		LOG.debug("2. message from UI for Infra Status came at {} ms, sending update",
				(timeElapsedSinceLastUIMessage) / 1000);

		InfraStatus is = infraService.prepareInfraStatistics();
		webSocketService.sendToWebSocket(is,"/topic/sendinfrastatus");

		LOG.debug("Time: {}, Sending Infra Status", new Date());
	}

	@Scheduled(fixedRate = 15000)
	public void sendStudyUpdateNewStudy() {
		long timeElapsedSinceLastUIMessage = currentTimeMillis() - REQUEST_FROM_UI_FOR_UPLOAD_STATUS_CAME_AT;
		if (timeElapsedSinceLastUIMessage > THRESHOLD) {
			LOG.debug("1. [ X ] No message from UI for Study Update from last {} ms, update paused",
					(timeElapsedSinceLastUIMessage) / 1000);
			return;
		}
		LOG.debug("1. message from UI for Study Update came at {} ms, sending update",
				(timeElapsedSinceLastUIMessage) / 1000);

		// list of studyID for all new study for which status should be send to UI
		Set<Long> uploadPendingList = dicomStatusService.getStudyIdsForPendingUpload();
		
		LOG.debug("Time: {}, Sending StudyUpdate for {}", new Date(), uploadPendingList.toString());
		// Sends the refreshed online info of every study with a pending upload to
		// /topic/getstudyuploadstatus.
		webSocketService.sendToWebSocket(dicomStatusService.getAndUpdateStudyOnlineInfo(uploadPendingList),"/topic/getstudyuploadstatus");
	}

	@MessageMapping("/hello2")
	public void handleUIMessage(List<Long> message) {
		// Each request renews the upload-status window, so the UI must keep sending within 60
		// seconds to keep receiving updates.
		REQUEST_FROM_UI_FOR_UPLOAD_STATUS_CAME_AT = currentTimeMillis();
		LOG.debug("1. REQUEST_FROM_UI_FOR_UPLOAD_STATUS_CAME_AT: {}", new Date(REQUEST_FROM_UI_FOR_UPLOAD_STATUS_CAME_AT));
	}

	@MessageMapping("/forinfrastatus")
	public void handleUIMessageForInfraStatus() {
		// Renews the infra-status window in the same way for the 10-second push.
		REQUEST_FROM_UI_FOR_INFRA_STATUS_CAME_AT = currentTimeMillis();
		LOG.debug("2. REQUEST_FROM_UI_FOR_INFRA_STATUS_CAME_AT: {}", new Date(REQUEST_FROM_UI_FOR_INFRA_STATUS_CAME_AT));
	}

	@MessageMapping("/studyanalytics")
	public void updateStudyOpenAnatics(String m) {
		// Expects the form user:item:studyId, so "u1:report:12" records user u1 with the event
		// "User viewed report for study id: 12". Fewer than three parts throws
		// ArrayIndexOutOfBoundsException, and any parts after the third are ignored.
		String[] info = m.split(":");
		String username = info[0];
		String event = "User viewed "+info[1]+" for study id: "+info[2];
		PacsAnalytics p = new PacsAnalytics(event,username);
		dbService.updateAnalyticsEvent(p);
	}

}
