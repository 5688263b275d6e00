/*
 * Uploads DICOM files to a cloud healthcare DICOM store over DICOMweb and records each attempt,
 * deletes studies from that store, and then posts a status update to a configured HTTP endpoint.
 * An upload looks up the instance's tracking record by file path and skips files already marked
 * uploaded. It then POSTs the file bytes and turns the HTTP status, or any exception, into an
 * upload status that is saved back. Failed attempts go through populateObjectForException, which
 * picks retry or failure by comparing the record's retry count with the configured maximum. A
 * delete calls the store's delete API, stamps and saves the study, then sends the status POST.
 */
package com.obridex.pacs.services;

import com.google.api.services.healthcare.v1.CloudHealthcare;
import com.obridex.pacs.Utils.PuruPacsConstant;
import com.obridex.pacs.entities.InstanceToBeUploaded;
import com.obridex.pacs.entities.Study;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class DicomCloudOperationService {

	private static final Logger LOG = LoggerFactory.getLogger(DicomCloudOperationService.class);

	@Autowired
    GoogleAPIService googleAPIService;

	@Autowired
	private VariableFactoryService variableFactoryService;

	@Autowired
	private DicomStatusService dicomStatusService;

	@Autowired
	private MessageBrokerService messageBrokerService;

	@Autowired
	private StudyService studyService;

	/**
	 * The endpoint after the colon is used only when the property is not set.
	 */
	@Value("${puru.cloud.status-url:https://status-api.example/updatecloudstatus}")
	private String cloudStatusURL;

	/**
	 * The payload is "<studyId>;<filePath>", so "42;/data/a.dcm" gives study 42 and path
	 * /data/a.dcm. Parsing happens outside the try, so a missing part or a non-numeric id throws
	 * to the caller and no record is saved.
	 */
	public void dicomWebStoreInstance(String payload) {
		String[] payloadSplit = payload.split(";");
		String filePath = payloadSplit[1];
		Long studyId = Long.valueOf(payloadSplit[0]);

		// Records are keyed by file path, so repeated attempts on one file update the same record.
		InstanceToBeUploaded instanceToBeUploaded = dicomStatusService.getInstanceToBeUploaded(filePath);

		if (instanceToBeUploaded == null) {
			instanceToBeUploaded = new InstanceToBeUploaded(filePath, studyId);
		} else if (PuruPacsConstant.DICOMUploadStatus.UPLOADED.equals(instanceToBeUploaded.getStatus())) {
			LOG.info("Instance Already present online, checked in db");
			return;
		}

		// The HTTP client is closed after each message, releasing its connection and threads.
		try (CloseableHttpClient httpClient = HttpClients.createDefault()) {
			// Initialize the client, which will be used to interact with the service.
			CloudHealthcare client = GoogleAPIService.createClient();
			// Build the dicomWeb studies path for the configured DICOM store.
			String uri = String.format("%sv1/%s/dicomWeb/studies",
					client.getRootUrl(), variableFactoryService.getDicomStoreName());

			// Make sure to provide an access token to authenticate the request.
			URIBuilder uriBuilder = new URIBuilder(uri).setParameter("access_token", GoogleAPIService.getAccessToken());

			// Gather the byte array from the DICOM encoded file on disk.
			Path path = Paths.get(filePath);
			// Reads the whole file into memory. A missing file throws NoSuchFileException, which
			// is handled separately below.
			byte[] dicomBytes = java.nio.file.Files.readAllBytes(path);
			ByteArrayEntity requestEntity = new ByteArrayEntity(dicomBytes);

			HttpUriRequest request =
					RequestBuilder.post(uriBuilder.build())
					.setEntity(requestEntity)
					.addHeader("Content-Type", "application/dicom")
					.build();
			HttpResponse response = httpClient.execute(request);
			int statusCode = response.getStatusLine().getStatusCode();
			LOG.info("StatusCode:[" + statusCode + "]");
			// Record the upload outcome based on the HTTP status.
			instanceToBeUploaded.setResponseStatus(statusCode);
			// A 409 is treated the same as a 200, so sending an instance the store already holds
			// still marks it uploaded with a fresh upload time.
			switch (statusCode) {
				case HttpURLConnection.HTTP_OK://OK
				case HttpURLConnection.HTTP_CONFLICT://CONFLICT
					instanceToBeUploaded.setStatus(PuruPacsConstant.DICOMUploadStatus.UPLOADED);
					instanceToBeUploaded.setUploadTime(new Date());
					break;
				case HttpURLConnection.HTTP_UNAUTHORIZED: //UNAUTHORIZED
					instanceToBeUploaded = populateObjectForException(instanceToBeUploaded, "UNAUTHORIZED");
					LOG.error("Unable to Upload: UNAUTHORIZED");
					break;
				case HttpURLConnection.HTTP_FORBIDDEN:
					instanceToBeUploaded = populateObjectForException(instanceToBeUploaded, "FORBIDDEN");
					LOG.error("Unable to Upload: SC_FORBIDDEN");
					break;
				// Any other code, such as 404 or 500, goes through the retry-or-fail decision.
				default:
					instanceToBeUploaded = populateObjectForException(instanceToBeUploaded, "UNKNOWN_REASON_CHECK_HTTP_CODE");
					LOG.error("Unable to Upload: UNKNOWN_REASON_CHECK_HTTP_CODE");
					break;
			}
			LOG.info("DICOM instance stored");
		} catch (NoSuchFileException e) {
			// A missing file is marked CAN_NOT_BE_UPLOADED directly, without the retry check. Its
			// retry count is set to 100.
			instanceToBeUploaded.setError("FILE_NOT_PRESENT");
			instanceToBeUploaded.setStatus(PuruPacsConstant.DICOMUploadStatus.CAN_NOT_BE_UPLOADED);
			instanceToBeUploaded.setRetryCount(100);
			LOG.error("FileNotFoundException Occurred: {}", filePath);
		} catch (UnknownHostException e) {
			instanceToBeUploaded = populateObjectForException(instanceToBeUploaded, "UnknownHostException: " +
					e.getLocalizedMessage());
			LOG.error("UnknownHostException Occurred", e);
		} catch (IOException e) {
			instanceToBeUploaded = populateObjectForException(instanceToBeUploaded, "IOException: " +
					e.getLocalizedMessage());
			LOG.error("IOException Occurred", e);
		} catch (URISyntaxException e) {
			instanceToBeUploaded = populateObjectForException(instanceToBeUploaded, "URISyntaxException: " +
					e.getLocalizedMessage());
			LOG.error("URISyntaxException Occurred", e);
		} catch (Exception e) {
			instanceToBeUploaded = populateObjectForException(instanceToBeUploaded, "Exception: " +
					e.getLocalizedMessage());
			LOG.error("Exception Occurred", e);
		}
		// Runs on every outcome past the already-uploaded check, because the try catches every
		// Exception.
		dicomStatusService.saveInstanceToBeUpload(instanceToBeUploaded);
	}

	/**
	 * Collection names follow the institute name, so an institute of "ACME" gives
	 * "prod-acme-studies". Every exception is logged and swallowed, so callers never learn that a
	 * delete failed.
	 */
	public void dicomWebDeleteInstance(String studyUID) {
		try {
			String collectionName = "prod-" + variableFactoryService.getInstituteNameCaps().toLowerCase() + "-studies";
			Study study = studyService.getStudyByUID(studyUID);
			// Build the dicomWeb path of the study to delete.
			String dicomWebPath = "studies/" + studyUID;
			CloudHealthcare cloudHealthcareService = GoogleAPIService.createClient();
			// The study is addressed under the configured store by the relative DICOMweb path
			// "studies/<uid>".
			CloudHealthcare.Projects.Locations.Datasets.DicomStores.Studies.Delete
					request = cloudHealthcareService.projects().locations().datasets().dicomStores().studies()
					.delete(variableFactoryService.getDicomStoreName(), dicomWebPath);
			request.execute();
			study.setDeleteFromCloud(new Date());
			LOG.info("Deleted-Successfully-from-GoogleHCAPI:[" + study + "]");
			// Saved before the status call, so a failed status call still keeps the deletion time
			// on the study.
			studyService.save(study);
			updateStudyStatusInFirestore(studyUID, collectionName);
		} catch (Exception e) {
			LOG.error("Unable to Delete-from-GoogleHCAPI:[" + studyUID + "]",e);
		}
	}

	/**
	 * Sends a fixed JSON body with userId and id both 101, plus the study UID and collection name.
	 * Connection and I/O errors are thrown to the caller, while a non-200 reply is only logged.
	 */
	public void updateStudyStatusInFirestore(String studyUID, String collectionName) throws Exception {
		String jsonString = null;

		JsonObjectBuilder job = Json.createObjectBuilder()
				.add("userId", 101)
				.add("id", 101)
				.add("studyInstanceUID", studyUID)
				.add("collectionName", collectionName);

		JsonObject jsonObject = job.build();
		try (Writer writer = new StringWriter()) {
			Json.createWriter(writer).write(jsonObject);
			jsonString = writer.toString();
		} catch (Exception e) {
			LOG.error("Error Occurred",e);
		}
		HttpURLConnection postConnection = (HttpURLConnection) new URL(cloudStatusURL).openConnection();
		postConnection.setRequestMethod("POST");
		postConnection.setRequestProperty("Content-Type", "application/json");
		postConnection.setDoOutput(true);
		try (OutputStream os = postConnection.getOutputStream()) {
			os.write(jsonString.getBytes());
			os.flush();
		}

		// Reading the response code completes the exchange, after the body was written above.
		int responseCode = postConnection.getResponseCode();
		LOG.info("Response Code For Study Delete Update :[ " + responseCode + "]");

		// For successful POST, Http response code will be 200 (HTTP OK).
		if (responseCode == HttpURLConnection.HTTP_OK) { //success
			String inputLine;
			StringBuffer response = new StringBuffer();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					postConnection.getInputStream()))) {
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
			}
			// log result
			LOG.info(response.toString());
		} else {
			LOG.error("Failed to update status, Error-Code:[" + responseCode + "]");
		}
	}

	/**
	 * FAILED is chosen only when the retry count is strictly greater than the maximum. With a
	 * maximum of 5, a count of 5 gives NEED_TO_RETRY and a count of 6 gives FAILED. The count is
	 * not incremented here, and the same object is returned after being updated in place.
	 */
	private InstanceToBeUploaded populateObjectForException(InstanceToBeUploaded instanceToBeUploaded, String error) {
		PuruPacsConstant.DICOMUploadStatus status;
		if (instanceToBeUploaded.getRetryCount() > variableFactoryService.getMaxRetryCountForDicom()) {
			status = PuruPacsConstant.DICOMUploadStatus.FAILED;
		} else {
			status = PuruPacsConstant.DICOMUploadStatus.NEED_TO_RETRY;
		}
		instanceToBeUploaded.setStatus(status);
		instanceToBeUploaded.setError(error);
		return instanceToBeUploaded;
	}

}
