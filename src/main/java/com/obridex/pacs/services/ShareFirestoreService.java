package com.obridex.pacs.services;

import com.google.cloud.firestore.DocumentReference;
import com.google.cloud.firestore.DocumentSnapshot;
import com.google.cloud.firestore.Firestore;
import com.google.cloud.firestore.SetOptions;
import com.obridex.pacs.Utils.PuruPacsUtils;
import com.obridex.pacs.entities.ShareRadioStudy;
import com.obridex.pacs.entities.ShareRadioStudyRecipient;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.repo.ShareRadioStudyRecipientRepository;
import com.obridex.pacs.repo.StudyRepo;
import com.obridex.realtime.pojo.StudyToBeSend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Pushes a study and its share state into the study's Firestore document.
 *
 * It writes:
 *  - the study itself, in the StudyToBeSend model, when the document does not
 *    exist yet;
 *  - a small set of plain share fields, merged into the document.
 *
 * Push sync only: nothing here runs on a schedule. An active share has its
 * view and verification counters reset to zero.
 */
@Service
public class ShareFirestoreService {
    private static final Logger LOG = LoggerFactory.getLogger(ShareFirestoreService.class);
    private static final long TIMEOUT_SECONDS = 15;

    private final HeartbeatService heartbeat;
    private final VariableFactoryService variables;
    private final StudyRepo studyRepo;
    private final ShareRadioStudyRecipientRepository recipientRepo;

    public ShareFirestoreService(HeartbeatService heartbeat, VariableFactoryService variables,
                                 StudyRepo studyRepo, ShareRadioStudyRecipientRepository recipientRepo) {
        this.heartbeat = heartbeat;
        this.variables = variables;
        this.studyRepo = studyRepo;
        this.recipientRepo = recipientRepo;
    }

    /**
     * Make sure the study's Firestore document exists (creating it if it is
     * missing) and write the share fields.
     */
    public void sync(Study study, ShareRadioStudy share) throws Exception {
        DocumentReference doc = studyDoc(study);
        // Each Firestore call blocks for at most TIMEOUT_SECONDS and throws TimeoutException past
        // that, which sync lets out to the caller.
        DocumentSnapshot existing = doc.get().get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        if (!existing.exists()) {
            // No document yet: create it from the study.
            doc.set(studyToBeSend(study)).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
            LOG.info("Created Firestore study doc {} for sharing study {}", doc.getId(), study.getId());
        }
        // The merge writes only the share keys and keeps every other field already on the
        // document.
        doc.set(shareFields(share), SetOptions.merge()).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        LOG.info("Share {} of study {} synced to Firestore (active {})",
                share.getId(), study.getId(), share.isActive());
    }

    /**
     * Throws unless this centre is set up to publish studies to the cloud and
     * a Firestore connection is available.
     */
    public void requireCloud() {
        if (!variables.isOnlineAllowed()) {
            throw new IllegalStateException("Cloud upload is off for this centre, so studies can't be shared online");
        }
        if (StringUtils.isBlank(variables.getInstituteNameCaps())) {
            throw new IllegalStateException("This centre has no hospital code set up");
        }
        if (StringUtils.isBlank(variables.getCollectionName())) {
            throw new IllegalStateException("This centre has no cloud study collection set up");
        }
        if (heartbeat.firestore() == null) {
            throw new IllegalStateException("Could not connect to Puru cloud");
        }
    }

    /** Rewrite a study's current share fields; failures are only logged. */
    public void reapply(Study study, ShareRadioStudy share) {
        // Unlike sync, this never creates the document; any failure, including a requireCloud
        // check, is logged and swallowed.
        try {
            studyDoc(study).set(shareFields(share), SetOptions.merge()).get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (Exception e) {
            LOG.warn("Could not restore share fields for study {}: {}", study.getId(), e.getMessage());
        }
    }

    private Map<String, Object> shareFields(ShareRadioStudy share) {
        List<Map<String, Object>> recipients = new ArrayList<>();
        for (ShareRadioStudyRecipient r : recipientRepo.findByShareRadioStudyId(share.getId())) {
            Map<String, Object> m = new LinkedHashMap<>();
            // A recipient with no type is published as CONSULTANT.
            m.put("type", r.getRecipientType() == null ? "CONSULTANT" : r.getRecipientType().name());
            m.put("name", r.getRecipientName());
            m.put("pin", r.getPin());
            m.put("active", r.isActive());
            recipients.add(m);
        }
        Map<String, Object> f = new LinkedHashMap<>();
        f.put("shareActive", share.isActive());
        // The expiry is stored as epoch milliseconds, or null when the share has none.
        f.put("shareExpiresAt", share.getExpiresAt() == null ? null : share.getExpiresAt().getTime());
        f.put("shareMaxViews", share.getMaxViews());
        f.put("sharePatientPhone", share.getPatientPhone());
        f.put("shareRecipients", recipients);
        // Counters are only written for an active share; an inactive one leaves the stored counts
        // untouched because of the merge.
        if (share.isActive()) {
            // Fresh link, fresh counters.
            f.put("shareViewCount", 0);
            f.put("shareVerificationAttempts", 0);
        }
        return f;
    }

    private DocumentReference studyDoc(Study study) {
        // Every document lookup re-checks the cloud setup, so both sync and reapply fail fast when
        // cloud is unavailable.
        requireCloud();
        Firestore firestore = heartbeat.firestore();
        return firestore.collection(variables.getCollectionName()).document(docId(study));
    }

    /**
     * The study's stored document id, or a newly computed one that is then
     * saved on the study.
     */
    private String docId(Study study) {
        // Once a document id is stored it is reused as is, so a later change to the id inputs does
        // not move the document.
        if (StringUtils.isNotBlank(study.getFbDocId())) {
            return study.getFbDocId();
        }
        String docId = study.getPublishedToDoctor()
                ? PuruPacsUtils.getFirestoreDocId(study, variables.isNewApproach(), variables.getInstituteNameCaps())
                : PuruPacsUtils.newFirestoreDocId(variables.getStudyIdentityMode(), study,
                        variables.isNewApproach(), variables.getInstituteNameCaps());
        // The repository call is named to write only when missing, and the in-memory study is
        // updated either way so later calls in this request reuse the id.
        studyRepo.updateFbDocIdIfMissing(study.getId(), docId);
        study.setFbDocId(docId);
        return docId;
    }

    private StudyToBeSend studyToBeSend(Study study) {
        StudyToBeSend s = new StudyToBeSend().fromStudy(study,
                variables.getInstituteNameCaps(), variables.isNewApproach(), 0);
        s.setProjectId(variables.getProjectId());
        s.setRegion(variables.getRegion());
        s.setDataSet(variables.getDataset());
        s.setDataStore(variables.getDatastore());
        return s;
    }
}
