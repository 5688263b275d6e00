/*
 * Converts a Firestore document into a Study, falling back to the shorter StudyConsize form when
 * direct mapping fails, and stamps the document id onto the result.
 */
package com.obridex.realtime.utils;

import com.google.cloud.firestore.DocumentSnapshot;
import com.obridex.pacs.entities.Study;
import com.obridex.realtime.pojo.StudyConsize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MappingUtil {

    static final Logger logger = LoggerFactory.getLogger(MappingUtil.class);

    public static Study castFirebaseDocumentToStudy(DocumentSnapshot document) {
        Study study = null;
        try {
            study = document.toObject(Study.class);
            // A null result from toObject makes getId throw here, so an empty document also takes
            // the fallback path; exceptions from the fallback mapping itself are not caught.
            logger.debug("Study Report Arrived: " + study.getId());
        } catch (Exception e1) {
            logger.error("Incoming object can't be casted to Study Object");
            StudyConsize studyConsize = document.toObject(StudyConsize.class);
            study = studyConsize == null ? null : studyConsize.toStudy();
        }
        // Keep the Firestore document id on the study
        if (study != null) {
            study.setFbDocId(document.getId());
        }

        return study;
    }
}
