package com.obridex.pacs.services;

import com.obridex.pacs.entities.Patient;
import com.obridex.pacs.entities.ShareContact;
import com.obridex.pacs.entities.ShareMessage;
import com.obridex.pacs.entities.ShareRadioStudy;
import com.obridex.pacs.entities.ShareRadioStudyRecipient;
import com.obridex.pacs.entities.Study;
import com.obridex.pacs.entities.StudyOnlineStatusInfo;
import com.obridex.pacs.repo.PatientRepo;
import com.obridex.pacs.repo.ShareContactRepository;
import com.obridex.pacs.repo.ShareMessageRepository;
import com.obridex.pacs.repo.ShareRadioStudyRecipientRepository;
import com.obridex.pacs.repo.ShareRadioStudyRepository;
import com.obridex.pacs.repo.StudyRepo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Business logic for the radiologist-facing share flow — create / resend / delete share links and
 * manage the manually added recipients.
 *
 * <p>Creating a link does three things in order: stamps the patient phone, makes sure the study has
 * been uploaded to cloud storage, and registers the link with Firestore so the public viewer can
 * read it.
 */
@Service
public class ShareRadioStudyService {

    private static final Logger LOG = LoggerFactory.getLogger(ShareRadioStudyService.class);

    /** Base of the public read-only viewer. */
    public static final String SHARE_VIEWER_BASE = "https://viewer.example/share/";

    static final int MAX_PHONES = 10;
    static final int MAX_IMAGES = 6;

    /**
     * These names are stored on each message row as its template.
     */
    static final String TEMPLATE_PATIENT_LINK_EMAIL = "patient_link_email";
    static final String TEMPLATE_CONSULTANT_LINK_EMAIL = "consultant_link_email";
    static final String TEMPLATE_IMAGES_EMAIL = "xray_images_email";

    /** Per-recipient outcome of a send, channel-agnostic. */
    private record Outcome(boolean ok, String messageId, String error) {

        /**
         * Both channel results are adapted to one shape, so record stays channel-agnostic.
         */
        static Outcome of(com.obridex.pacs.services.WhatsappCloudService.SendResult result) {
            return new Outcome(result.ok(), result.wamid(), result.error());
        }

        static Outcome of(com.obridex.pacs.services.EmailCloudService.SendResult result) {
            return new Outcome(result.ok(), result.messageId(), result.error());
        }
    }

    private final ShareRadioStudyRepository shareRepo;
    private final ShareRadioStudyRecipientRepository recipientRepo;
    private final ShareContactRepository contactRepo;
    private final ShareMessageRepository messageRepo;
    private final StudyRepo studyRepo;
    private final PatientRepo patientRepo;
    private final ShareFirestoreService firestore;
    private final StudyCloudUploadService upload;
    private final DicomStatusService dicomStatusService;
    private final WhatsappCloudService whatsapp;
    private final EmailCloudService email;
    private final WhatsappStatusSyncService statusSync;
    private final XrayImageService xray;
    private final HospitalInfoService hospital;

    public ShareRadioStudyService(
        ShareRadioStudyRepository shareRepo,
        ShareRadioStudyRecipientRepository recipientRepo,
        ShareContactRepository contactRepo,
        ShareMessageRepository messageRepo,
        StudyRepo studyRepo,
        PatientRepo patientRepo,
        ShareFirestoreService firestore,
        StudyCloudUploadService upload,
        DicomStatusService dicomStatusService,
        WhatsappCloudService whatsapp,
        EmailCloudService email,
        WhatsappStatusSyncService statusSync,
        XrayImageService xray,
        HospitalInfoService hospital)
    {
        this.shareRepo = shareRepo;
        this.recipientRepo = recipientRepo;
        this.contactRepo = contactRepo;
        this.messageRepo = messageRepo;
        this.studyRepo = studyRepo;
        this.patientRepo = patientRepo;
        this.firestore = firestore;
        this.upload = upload;
        this.dicomStatusService = dicomStatusService;
        this.whatsapp = whatsapp;
        this.email = email;
        this.statusSync = statusSync;
        this.xray = xray;
        this.hospital = hospital;
    }

    /**
     * Creates — or, when the study is already shared, re-uses — the study's public share link.
     *
     * <p>The phone number is persisted against the patient, because that is also the number the
     * viewer uses to authenticate the patient.
     *
     * <p>When objects are missing from the cloud, a {@link StudyCloudUploadService} transfer is kicked
     * off and the link is returned immediately with {@code uploadInProgress} set.
     *
     * @throws IllegalStateException when the cloud pipeline is not configured or the study has no UID
     */
    public Map<String, Object> createShareLink(Long studyId, int expiryHours, int maxViews, String patientPhone) throws Exception {
        final Study study = study(studyId);

        if (StringUtils.isBlank(study.getStudyInstanceUID())) {
            throw new IllegalStateException("This study has no StudyInstanceUID, so it can't be shared");
        }
        // This check runs before the phone or the link is saved, so an unconfigured cloud leaves
        // nothing half-written.
        firestore.requireCloud();

        // Stamp the phone first — it doubles as the viewer password.
        String phone = StringUtils.trimToNull(patientPhone);
        if (phone != null) {
            savePatientPhone(study, phone);
        } else {
            // With no phone given, the one already on the patient is kept. It is null when the
            // study has no patient.
            phone = study.getPatient() == null ? null : study.getPatient().getPhone();
        }

        // One link per study; the radiologist toggles it off and on with the pause switch instead.
        ShareRadioStudy share = activeShare(studyId);
        // A re-used link keeps its id and createdAt. Its phone, name, limits and expiry are all
        // rewritten below, and the expiry restarts from now.
        if (share == null) {
            share = new ShareRadioStudy();
            share.setStudyId(studyId);
            share.setStudyInstanceUID(study.getStudyInstanceUID());
            share.setCreatedAt(new Date());
        }
        // A non-positive expiry falls back to 72 hours, and a non-positive view limit falls back
        // to 10.
        int hours = expiryHours > 0 ? expiryHours : 72;
        share.setPatientPhone(phone);
        // The viewer shows the name as stored on the patient record
        share.setPatientName(study.getPatient() == null ? null : study.getPatient().getName());
        share.setModality(study.getModality());
        share.setStudyDescription(study.getDescription());
        share.setExpiryHours(hours);
        share.setMaxViews(maxViews > 0 ? maxViews : 10);
        // The long literal keeps the arithmetic in long. An int product would overflow past about
        // 596 hours. For example, 72 hours gives 259,200,000 ms.
        share.setExpiresAt(new Date(System.currentTimeMillis() + hours * 3_600_000L));
        share.setActive(true);
        share = shareRepo.save(share);

        // Starts the cloud upload when objects are missing; true while it runs
        boolean uploading = upload.ensureWholeStudyUploaded(study);

        // The sync runs whether or not the upload has finished, so the link may exist before every
        // object is in the cloud.
        firestore.sync(study, share);
        Map<String, Object> view = view(share, study);
        // The flag is set while a transfer has just been started, and also when the study is not
        // yet marked complete.
        view.put("uploadInProgress", uploading || !study.getUploadComplete());

        return view;
    }

    /** Every share link made for the study, newest first. */
    public List<Map<String, Object>> linksForStudy(Long studyId) {
        Study study = study(studyId);

        List<Map<String, Object>> out = new ArrayList<>();
        for (ShareRadioStudy sh : shareRepo.findByStudyIdOrderByCreatedAtDesc(studyId))
            out.add(view(sh, study));

        return out;
    }

    /** Pauses the link when {@code active} is false, resumes it otherwise — works instantly and without emails. */
    public Map<String, Object> setActive(Long shareId, boolean active) throws Exception {
        // The cloud is checked before the local flag changes, so a pause never exists only on the
        // local side.
        firestore.requireCloud();
        ShareRadioStudy share = share(shareId);
        Study study = study(share.getStudyId());

        share.setActive(active);
        // Reactivating an expired link with no runway is futile — stretch it by its own lifetime
        if (active && share.getExpiresAt() != null && share.getExpiresAt().before(new Date()))
            share.setExpiresAt(new Date(System.currentTimeMillis() + Math.max(share.getExpiryHours(), 1) * 3_600_000L));

        share = shareRepo.save(share);
        firestore.sync(study, share);
        return view(share, study);
    }

    /** Revokes the link at the source, then drops it (and its recipients) locally. */
    public void delete(Long shareId) throws Exception {
        ShareRadioStudy share = share(shareId);

        share.setActive(false);
        // The remote copy is switched off before anything local is removed. If this sync throws,
        // the link and its recipients stay in place.
        firestore.sync(study(share.getStudyId()), share);

        // The recipients go before the share row they point at.
        recipientRepo.deleteAll(recipientRepo.findByShareRadioStudyId(shareId));
        shareRepo.delete(share);
    }

    /** Saves the study's patient phone and pushes the change to the active link in the same step. */
    public Map<String, Object> updatePhone(Long studyId, String phone) throws Exception {
        Study study = study(studyId);

        ShareRadioStudy share = activeShare(studyId);
        // The cloud is only required when there is a link to push to. Without one, the phone is
        // saved regardless.
        if (share != null) firestore.requireCloud();

        // Blank input clears the phone, because savePatientPhone trims it to null.
        savePatientPhone(study, phone);

        if (share != null) {
            share.setPatientPhone(StringUtils.trimToNull(phone));
            share = shareRepo.save(share);
            firestore.sync(study, share);
        }

        // Map.of rejects null values, hence the empty-string default.
        return Map.of("patientPhone", StringUtils.defaultString(StringUtils.trimToNull(phone)));
    }

    /**
     * Saves the study's patient e-mail. There is no share link to push it to, so it is stored on the
     * patient record only.
     */
    public Map<String, Object> updateEmail(Long studyId, String address) {
        Study study = study(studyId);
        // A blank address clears the e-mail. A non-blank one must normalize, or the call throws
        // before anything is saved.
        String e = StringUtils.isBlank(address) ? null : EmailCloudService.normalizeEmail(address);

        if (StringUtils.isNotBlank(address) && e == null)
            throw new IllegalArgumentException("Not a valid email address: " + address);

        savePatientEmail(study, e);
        return Map.of("patientEmail", StringUtils.defaultString(e));
    }

    /**
     * Upload progress for a study, plus the patient's saved phone and e-mail.
     */
    public Map<String, Object> uploadStatus(Long studyId) {
        Collection<StudyOnlineStatusInfo> info = dicomStatusService.getAndUpdateStudyOnlineInfo(Set.of(studyId));
        Study study = study(studyId);

        Map<String, Object> m = new LinkedHashMap<>();
        m.put("uploadComplete", study.getUploadComplete());
        m.put("uploadNeeded", study.getUploadNeeded());

        // When no status info comes back, the progress keys are simply absent from the map.
        if (!info.isEmpty()) {
            var s = info.iterator().next();
            m.put("uploadPercentage", s.getUploadPercentage());
            m.put("uploaded", s.getCountUploaded());
            m.put("total", s.getCountOnlineCount());
            // Uploads that failed and objects that cannot be uploaded are reported together as one
            // failed count.
            m.put("failed", s.getCountFailed() + s.getCountCanNotBeUploaded());
        }

        // The empty-string default keeps the key present when there is no patient or no phone.
        m.put("patientPhone", study.getPatient() == null ? "" : StringUtils.defaultString(study.getPatient().getPhone()));
        m.put("patientEmail", study.getPatient() == null ? "" : StringUtils.defaultString(study.getPatient().getEmail()));

        return m;
    }

    // ================================================================
    // Send flows — each send is recorded as a message with its own outcome.
    // ================================================================

    /** Texts the patient their link. The destination defaults to the link's patient phone. */
    public Map<String, Object> sendPatientLink(Long shareId, String phone) throws Exception {
        ShareRadioStudy share = requireActive(shareId);
        Study study = study(share.getStudyId());

        // An explicitly given number wins over the stored one.
        String to = StringUtils.isNotBlank(phone) ? phone : share.getPatientPhone();
        if (StringUtils.isBlank(to))
            throw new IllegalArgumentException("Enter the patient's mobile number first");

        // The viewer authenticates on this number, so the link doc must carry the one we text to
        if (!to.equals(share.getPatientPhone())) {
            share.setPatientPhone(to);
            share = shareRepo.save(share);
            savePatientPhone(study, to);
            firestore.sync(study, share);
        }

        // The row stores the normalized number, while the send itself receives to as typed.
        ShareMessage m = record(ShareMessage.Channel.WHATSAPP, ShareMessage.Kind.PATIENT_LINK,
            study.getId(), share.getId(), patientName(study), to, WhatsappCloudService.TEMPLATE_PATIENT_LINK, null,
            () -> Outcome.of(whatsapp.sendPatientLink(to, patientName(study), description(study), linkSuffix(study))));

        return messageView(m);
    }

    /** E-mails the patient their link — same URL, differently dressed. */
    public Map<String, Object> sendPatientLinkEmail(Long shareId, String address) throws Exception {
        ShareRadioStudy share = requireActive(shareId);
        Study study = study(share.getStudyId());

        // Falls back to the e-mail saved on the patient
        String to = EmailCloudService.normalizeEmail(StringUtils.isNotBlank(address) ? address :
            (study.getPatient() == null ? null : study.getPatient().getEmail()));

        if (to == null)
            throw new IllegalArgumentException("Enter the patient's email address first");

        // The viewer authenticates by phone, so a link e-mailed to someone we cannot identify would
        // be unopenable — fail here, where it is explainable, not in the patient's inbox
        if (StringUtils.isBlank(share.getPatientPhone()))
            throw new IllegalArgumentException("Save the patient's mobile number first: they type it to open the link");

        // The address is saved before the send, so it is kept even if the mail fails.
        savePatientEmail(study, to);

        ShareEmailTemplates.Email mail = ShareEmailTemplates.patientLink(hospital.name(), patientName(study),
            description(study), SHARE_VIEWER_BASE + linkSuffix(study));

        ShareMessage m = record(ShareMessage.Channel.EMAIL, ShareMessage.Kind.PATIENT_LINK,
            study.getId(), share.getId(), patientName(study), to, TEMPLATE_PATIENT_LINK_EMAIL, null,
            () -> Outcome.of(email.send(to, mail.subject(), mail.html(), List.of())));

        return messageView(m);
    }

    /**
     * Sends the consultation link to each consultant over every requested channel and records the
     * consultant in the contact book for the picker.
     *
     * <p>A contact with a {@code null} email fails the email channel with its own row and leaves the
     * WhatsApp message standing.
     */
    public List<Map<String, Object>> sendToConsultants(Long shareId, List<Map<String, String>> consultants, Set<ShareMessage.Channel> channels) throws Exception {
        // Both inputs are checked before the link is looked up, so bad input fails without
        // touching the share.
        if (channels == null || channels.isEmpty()) throw new IllegalArgumentException("Pick WhatsApp, email or both");
        if (consultants == null || consultants.isEmpty()) throw new IllegalArgumentException("Add at least one consultant");

        ShareRadioStudy share = requireActive(shareId);
        Study study = study(share.getStudyId());

        // name, number, email — email null when not supplied
        List<String[]> valid = new ArrayList<>();
        List<Map<String, Object>> results = new ArrayList<>();

        for (Map<String, String> c : consultants) {
            String name = StringUtils.trimToEmpty(c.get("name"));
            String number = WhatsappCloudService.normalizeNumber(c.get("whatsappNumber"));

            // Rejected consultants get a result row with no channel key and are left out of valid,
            // so they are never recorded or messaged.
            if (number == null || name.isEmpty()) {
                results.add(Map.of("name", name, "status", "FAILED", "error", "Name and a valid WhatsApp number are needed"));
                continue;
            }

            // A typed-but-malformed address is a mistake worth flagging; a blank field is not
            String rawEmail = StringUtils.trimToNull(c.get("email"));
            String mail = EmailCloudService.normalizeEmail(rawEmail);
            if (rawEmail != null && mail == null) {
                results.add(Map.of("name", name, "status", "FAILED", "error", "Not a valid email address: " + rawEmail));
                continue;
            }

            valid.add(new String[]{ name, number, mail });

            // Re-sharing to the same number keeps one recipient row, not two
            boolean known = recipientRepo.findByShareRadioStudyId(share.getId()).stream()
                .anyMatch(x -> number.equals(x.getRecipientContact()));

            // The contact is refreshed even for a known recipient, which moves it to the top of
            // the picker.
            rememberContact(name, number, mail);

            if (known) continue;

            ShareRadioStudyRecipient r = new ShareRadioStudyRecipient();
            r.setShareRadioStudyId(share.getId());
            r.setRecipientType(ShareRadioStudyRecipient.RecipientType.CONSULTANT);
            r.setRecipientName(name);
            r.setRecipientContact(number);
            // The PIN is the last four characters of the normalized number, so a number ending
            // 4821 gets PIN 4821. The number must be at least four characters long, or substring
            // throws.
            r.setPin(number.substring(number.length() - 4));
            r.setSentAt(new Date());
            r.setActive(true);

            recipientRepo.save(r);
        }

        // Push the recipients to the link — a consultant PIN is the number's last four digits
        if (!valid.isEmpty()) firestore.sync(study, share);

        // The date is a day, an English month abbreviation and a four-digit year. It is "-" when
        // the study has no date.
        String scanDate = study.getStudyDateTime() == null ? "-" :
            new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(study.getStudyDateTime());

        for (String[] c : valid) {
            if (channels.contains(ShareMessage.Channel.WHATSAPP)) {
                ShareMessage m = record(ShareMessage.Channel.WHATSAPP, ShareMessage.Kind.CONSULTANT_LINK,
                    study.getId(), share.getId(), c[0], c[1], WhatsappCloudService.TEMPLATE_CONSULTANT_LINK, null,
                    () -> Outcome.of(whatsapp.sendConsultantLink(c[1], c[0], modalityLabel(study.getModality()),
                        patientName(study), scanDate, description(study), linkSuffix(study) + "?as=consultant")));

                // One result row per consultant and requested channel
                results.add(messageView(m));
            }

            if (channels.contains(ShareMessage.Channel.EMAIL)) {
                // The address is optional; a consultant without one simply cannot get a mail
                if (c[2] == null) {
                    results.add(Map.of("name", c[0], "channel", ShareMessage.Channel.EMAIL,
                        "status", "FAILED", "error", "No email address for " + c[0]));
                    // continue is safe here because e-mail is the last channel handled for a
                    // consultant.
                    continue;
                }

                ShareEmailTemplates.Email mail = ShareEmailTemplates.consultantLink(hospital.name(), c[0], modalityLabel(study.getModality()),
                    patientName(study), scanDate, description(study),
                    SHARE_VIEWER_BASE + linkSuffix(study) + "?as=consultant", c[1].substring(c[1].length() - 4));

                ShareMessage m = record(ShareMessage.Channel.EMAIL, ShareMessage.Kind.CONSULTANT_LINK,
                    study.getId(), share.getId(), c[0], c[2], TEMPLATE_CONSULTANT_LINK_EMAIL, c[1],
                    () -> Outcome.of(email.send(c[2], mail.subject(), mail.html(), List.of())));

                results.add(messageView(m));
            }
        }

        return results;
    }

    /** The consultant contact book backing the dialog's picker, most recently used first. */
    public List<ShareContact> contacts() {
        return contactRepo.findAllByOrderByLastUsedAtDesc();
    }

    /** Drops one consultant from the picker. Already-created recipient rows stay as history. */
    public void deleteContact(Long id) {
        contactRepo.deleteById(id);
    }

    // ================================================================
    // X-ray images
    // ================================================================

    /** The images the modal can pick. */
    public List<Map<String, Object>> listInstances(Long studyId) {
        return xray.listInstances(study(studyId));
    }

    /**
     * Sends each picked image to each number over WhatsApp.
     *
     * <p>Every image is resolved again through {@link XrayImageService}.
     */
    public List<Map<String, Object>> sendImages(Long studyId, List<String> phones, List<Map<String, Object>> instances) throws Exception {
        if (phones == null || phones.isEmpty()) throw new IllegalArgumentException("Add at least one mobile number");
        // A request can yield at most 10 numbers × 6 images = 60 messages.
        if (phones.size() > MAX_PHONES) throw new IllegalArgumentException("At most " + MAX_PHONES + " numbers at a time");
        if (instances == null || instances.isEmpty()) throw new IllegalArgumentException("Pick at least one image");
        if (instances.size() > MAX_IMAGES) throw new IllegalArgumentException("At most " + MAX_IMAGES + " images at a time");

        Study study = study(studyId);
        String date = study.getStudyDateTime() == null ? "-" :
            new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(study.getStudyDateTime());

        List<Map<String, Object>> results = new ArrayList<>();

        for (Map<String, Object> inst : instances) {
            // Going through String.valueOf accepts both numeric and string values; resend passes
            // strings. A non-numeric value throws NumberFormatException.
            Long seriesId = Long.valueOf(String.valueOf(inst.get("seriesId")));
            int index = Integer.parseInt(String.valueOf(inst.get("instanceIndex")));

            // The link is resolved once per image and re-used for every number.
            String link = xray.imageLink(study, seriesId, index);

            for (String phone : phones) {
                // The patient's own number is labelled with their name
                String name = phone.equals(study.getPatient() == null ? null : study.getPatient().getPhone()) ?
                    patientName(study) : phone;

                ShareMessage m = record(ShareMessage.Channel.WHATSAPP, ShareMessage.Kind.XRAY_IMAGE,
                    studyId, null, name, phone, WhatsappCloudService.TEMPLATE_IMAGE, seriesId + "#" + index,
                    () -> Outcome.of(whatsapp.sendImage(phone, link, patientName(study),
                        modalityLabel(study.getModality()), description(study), date)));

                results.add(messageView(m));
            }
        }

        return results;
    }

    /**
     * Mails the picked images to each address as attachments, one mail per recipient.
     *
     * <p>A JPEG is rendered for each image through {@link XrayImageService} and attached.
     */
    public List<Map<String, Object>> sendImagesEmail(Long studyId, List<String> addresses, List<Map<String, Object>> instances) throws Exception {
        if (addresses == null || addresses.isEmpty()) throw new IllegalArgumentException("Add at least one email address");
        // MAX_PHONES also caps the number of e-mail addresses.
        if (addresses.size() > MAX_PHONES) throw new IllegalArgumentException("At most " + MAX_PHONES + " addresses at a time");
        if (instances == null || instances.isEmpty()) throw new IllegalArgumentException("Pick at least one image");
        if (instances.size() > MAX_IMAGES) throw new IllegalArgumentException("At most " + MAX_IMAGES + " images at a time");

        Study study = study(studyId);
        String date = study.getStudyDateTime() == null ? "-" :
            new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(study.getStudyDateTime());

        // Rendered once, then fanned out — five recipients must not mean five renders
        List<EmailCloudService.Attachment> files = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (Map<String, Object> inst : instances) {
            Long seriesId = Long.valueOf(String.valueOf(inst.get("seriesId")));
            int index = Integer.parseInt(String.valueOf(inst.get("instanceIndex")));

            XrayImageService.Jpeg jpg = xray.imageJpeg(study, seriesId, index);
            // The same attachment list object is handed to every send.
            files.add(new EmailCloudService.Attachment(jpg.filename(), jpg.bytes(), "image/jpeg"));
            keys.add(seriesId + "#" + index);
        }

        ShareEmailTemplates.Email mail = ShareEmailTemplates.xrayImages(hospital.name(), patientName(study),
            modalityLabel(study.getModality()), description(study), date, files.size());

        // Compared normalized, so a messy typed address still matches the patient's
        String patientEmail = study.getPatient() == null ? null :
            EmailCloudService.normalizeEmail(study.getPatient().getEmail());

        List<Map<String, Object>> results = new ArrayList<>();
        for (String address : addresses) {
            // An address that fails to normalize is still attempted and recorded as typed.
            String to = StringUtils.defaultIfBlank(EmailCloudService.normalizeEmail(address), address);
            String name = to.equals(patientEmail) ? patientName(study) : to;

            ShareMessage m = record(ShareMessage.Channel.EMAIL, ShareMessage.Kind.XRAY_IMAGE,
                studyId, null, name, to, TEMPLATE_IMAGES_EMAIL, String.join(",", keys),
                () -> Outcome.of(email.send(to, mail.subject(), mail.html(), files)));

            results.add(messageView(m));
        }

        return results;
    }

    /**
     * Message history for the study, newest first, after syncing the delivery statuses through
     * {@link WhatsappStatusSyncService#sync(List)}.
     */
    public List<Map<String, Object>> messages(Long studyId) {
        List<ShareMessage> list = messageRepo.findByStudyIdOrderByCreatedAtDesc(studyId);
        // Statuses are synced before mapping, so the views show refreshed delivery states.
        statusSync.sync(list);

        List<Map<String, Object>> out = new ArrayList<>();
        for (ShareMessage m : list)
            out.add(messageView(m));

        return out;
    }

    /**
     * Re-sends one earlier message on the channel it used, to the same peer, with a fresh
     * {@link ShareMessage} — the delivery path is the same one a first send takes.
     */
    public Map<String, Object> resend(Long messageId) throws Exception {
        ShareMessage old = messageRepo.findById(messageId)
            .orElseThrow(() -> new IllegalArgumentException("Message not found"));

        // E-mail rows are dispatched first; the switch below handles WhatsApp rows only.
        if (old.getChannel() == ShareMessage.Channel.EMAIL)
            return resendEmail(old);

        return switch (old.getKind()) {
            // The resend goes to the study's current active link, not the row's own shareId. It
            // therefore passes requireActive, including the expiry check.
            case PATIENT_LINK -> sendPatientLink(requireShareFor(old), old.getDestination());
            case CONSULTANT_LINK -> sendToConsultants(requireShareFor(old),
                List.of(Map.of("name", StringUtils.defaultString(old.getRecipientName()),
                    "whatsappNumber", old.getDestination())), Set.of(ShareMessage.Channel.WHATSAPP)).get(0);
            case XRAY_IMAGE -> {
                // seriesId#instanceIndex — the resend asks the resolver for the same image again
                String[] key = StringUtils.defaultString(old.getRefKey()).split("#");
                if (key.length != 2) throw new IllegalStateException("This image can't be resent");
                // One number and one image yield exactly one result row.
                yield sendImages(old.getStudyId(), List.of(old.getDestination()),
                    List.<Map<String, Object>>of(Map.of("seriesId", key[0], "instanceIndex", key[1]))).get(0);
            }
        };
    }

    /**
     * Re-mails one earlier message to the same address, as a fresh {@link ShareMessage}.
     *
     * <p>A consultant mail needs its number back: the row keeps it in the ref key, because the PIN
     * is derived from the number.
     */
    private Map<String, Object> resendEmail(ShareMessage old) throws Exception {
        return switch (old.getKind()) {
            case PATIENT_LINK -> sendPatientLinkEmail(requireShareFor(old), old.getDestination());
            case CONSULTANT_LINK -> {
                // Without the stored number, neither the PIN nor the recipient can be rebuilt.
                if (StringUtils.isBlank(old.getRefKey())) throw new IllegalStateException("This email can't be resent");

                yield sendToConsultants(requireShareFor(old),
                    List.of(Map.of("name", StringUtils.defaultString(old.getRecipientName()),
                        "whatsappNumber", old.getRefKey(), "email", old.getDestination())),
                    Set.of(ShareMessage.Channel.EMAIL)).get(0);
            }
            case XRAY_IMAGE -> {
                // Several images share one row, so the key is a comma list of seriesId#instanceIndex
                List<Map<String, Object>> instances = new ArrayList<>();
                for (String k : StringUtils.defaultString(old.getRefKey()).split(",")) {
                    String[] key = k.split("#");

                    if (key.length != 2) throw new IllegalStateException("These images can't be resent");
                    instances.add(Map.of("seriesId", key[0], "instanceIndex", key[1]));
                }

                // A single address yields a single row, even when it carries several attachments.
                yield sendImagesEmail(old.getStudyId(), List.of(old.getDestination()), instances).get(0);
            }
        };
    }

    // ================================================================
    // Send plumbing
    // ================================================================

    /**
     * Records an outgoing message and stamps the outcome onto the row — success moves it to
     * {@code SENT}, anything else to {@code FAILED} with the error message attached.
     */
    private ShareMessage record(ShareMessage.Channel channel, ShareMessage.Kind kind, Long studyId, Long shareId, String recipientName,
        String to, String template, String refKey, Supplier<Outcome> send)
    {
        ShareMessage m = new ShareMessage();
        m.setChannel(channel);
        m.setKind(kind);
        m.setStudyId(studyId);
        m.setShareId(shareId);
        m.setRecipientName(recipientName);
        // Stored in the channel's normalized form, falling back to the raw value
        String normalized = channel == ShareMessage.Channel.EMAIL
            ? EmailCloudService.normalizeEmail(to) : WhatsappCloudService.normalizeNumber(to);
        // Input that fails normalization is still stored, as typed.
        m.setDestination(StringUtils.defaultIfBlank(normalized, to));
        m.setTemplate(template);
        m.setRefKey(refKey);
        m.setStatus(ShareMessage.Status.QUEUED);
        m.setCreatedAt(new Date());
        // The row is saved as QUEUED before sending. If the send throws, it stays QUEUED and the
        // exception propagates.
        m = messageRepo.save(m);

        Outcome r = send.get();
        if (r.ok()) {
            m.setStatus(ShareMessage.Status.SENT);
            m.setExternalMessageId(r.messageId());
            m.setSentAt(new Date());
        } else {
            m.setStatus(ShareMessage.Status.FAILED);
            m.setFailedAt(new Date());
            // abbreviate keeps the stored error within 500 characters, counting its ellipsis.
            m.setErrorMessage(StringUtils.abbreviate(r.error(), 500));
        }

        return messageRepo.save(m);
    }

    /** The timeline shape the status dialog renders — one row per message. */
    static Map<String, Object> messageView(ShareMessage m) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", m.getId());
        v.put("channel", m.getChannel());
        v.put("kind", m.getKind());
        v.put("recipientName", m.getRecipientName());
        v.put("destination", m.getDestination());
        v.put("status", m.getStatus());
        v.put("createdAt", m.getCreatedAt());
        v.put("sentAt", m.getSentAt());
        v.put("deliveredAt", m.getDeliveredAt());
        v.put("readAt", m.getReadAt());
        v.put("failedAt", m.getFailedAt());
        v.put("errorMessage", m.getErrorMessage());

        return v;
    }

    // ================================================================
    // Views and helpers
    // ================================================================

    /** The list shape the modal renders — recipient PINs included. */
    private Map<String, Object> view(ShareRadioStudy s, Study study) {
        Map<String, Object> v = new LinkedHashMap<>();
        v.put("id", s.getId());
        // The URL depends only on the study, so every link for the same study renders the same
        // address.
        v.put("url", SHARE_VIEWER_BASE + linkSuffix(study));
        v.put("active", s.isActive());
        // A link can stay active past its expiry, so "expired" is reported on its own
        v.put("expired", s.getExpiresAt() != null && s.getExpiresAt().before(new Date()));
        v.put("createdAt", s.getCreatedAt());
        v.put("expiresAt", s.getExpiresAt());
        v.put("expiryHours", s.getExpiryHours());
        v.put("maxViews", s.getMaxViews());
        v.put("patientPhone", s.getPatientPhone());
        v.put("patientName", s.getPatientName());

        List<Map<String, Object>> recipients = new ArrayList<>();
        for (ShareRadioStudyRecipient r : recipientRepo.findByShareRadioStudyId(s.getId()))
            recipients.add(Map.of(
                "name",    StringUtils.defaultString(r.getRecipientName()),
                "contact", StringUtils.defaultString(r.getRecipientContact()),
                "pin",     StringUtils.defaultString(r.getPin())));
        v.put("recipients", recipients);

        return v;
    }

    /**
     * The viewer path after the base URL: {@code {code}/{uid}}.
     */
    private String linkSuffix(Study study) {
        return hospital.code() + "/" + study.getStudyInstanceUID();
    }

    /** The study's newest active link, when it has one. */
    private ShareRadioStudy activeShare(Long studyId) {
        // This relies on the newest-first order, so the most recent active link wins.
        return shareRepo.findByStudyIdOrderByCreatedAtDesc(studyId).stream()
            .filter(ShareRadioStudy::isActive)
            .findFirst()
            .orElse(null);
    }

    /** A paused or expired link must not send. */
    private ShareRadioStudy requireActive(Long shareId) {
        ShareRadioStudy share = share(shareId);
        // The hold is checked before the expiry, so a paused and expired link reports the hold.
        if (!share.isActive())
            throw new IllegalStateException("This link is on hold — resume it first");
        if (share.getExpiresAt() != null && share.getExpiresAt().before(new Date()))
            throw new IllegalStateException("This link has expired — create a new one");

        return share;
    }

    /** Re-sends have no shareId of their own — they ride the study's current active link. */
    private Long requireShareFor(ShareMessage m) {
        ShareRadioStudy share = activeShare(m.getStudyId());
        if (share == null)
            throw new IllegalStateException("The study has no active link — create one first");

        return share.getId();
    }

    /** Persists the patient's phone on the patient record. */
    private void savePatientPhone(Study study, String phone) {
        Patient p = study.getPatient();
        if (p == null) return;

        // Trimming makes a blank value clear the phone.
        p.setPhone(StringUtils.trimToNull(phone));
        patientRepo.save(p);
    }

    /** The patient's e-mail lives on the record only — unlike the phone, no share row mirrors it. */
    private void savePatientEmail(Study study, String address) {
        Patient p = study.getPatient();
        if (p == null) return;

        p.setEmail(address);
        patientRepo.save(p);
    }

    /** Upserts the consultant into the contact book, keyed by number so a rename updates in place. */
    private void rememberContact(String name, String number, String address) {
        // A number not yet in the book creates a new contact.
        ShareContact c = contactRepo.findByWhatsappNumber(number).orElseGet(ShareContact::new);
        c.setName(name);
        c.setWhatsappNumber(number);
        // A re-shared consultant keeps their last address when the field is left blank this time
        if (address != null) c.setEmail(address);
        c.setLastUsedAt(new Date());

        contactRepo.save(c);
    }

    private ShareRadioStudy share(Long id) {
        return shareRepo.findById(id).orElseThrow(() -> new IllegalArgumentException("Link not found"));
    }

    private Study study(Long id) {
        return studyRepo.findById(id).orElseThrow(() -> new IllegalArgumentException("Study not found"));
    }

    /** What the patient sees as their name — DICOM's caret-separated components read badly in a message. */
    private static String patientName(Study s) {
        return s.getPatient() == null ? "-" :
            StringUtils.defaultIfBlank(s.getPatient().getName(), "-").replace('^', ' ').trim();
    }

    /** The study description for message copy, falling back to the modality label. */
    private static String description(Study s) {
        // A blank description falls back to the modality label, which is itself "-" when the
        // modality is blank.
        return StringUtils.defaultIfBlank(s.getDescription(), modalityLabel(s.getModality()));
    }

    /** Message copy wants something patients recognise, not a DICOM code. */
    static String modalityLabel(String modality) {
        // Both CR and DX map to X-Ray regardless of case. Any other code passes through unchanged.
        return "CR".equalsIgnoreCase(modality) || "DX".equalsIgnoreCase(modality) ? "X-Ray" :
            StringUtils.defaultIfBlank(modality, "-");
    }
}
