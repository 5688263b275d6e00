/*
 * Read-only view of a study id, its upload status and its instance count.
 */
package com.obridex.pacs.entities;

import com.obridex.pacs.Utils.PuruPacsConstant;

public interface StudyStatusDaoInfo {

    Long getStudyId();

    PuruPacsConstant.DICOMUploadStatus getStatus();

    Integer getInstanceCount();
}
