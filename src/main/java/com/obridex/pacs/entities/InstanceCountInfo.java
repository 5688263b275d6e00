/*
 * Read-only pairing of a study id with its instance count.
 */
package com.obridex.pacs.entities;

public interface InstanceCountInfo {
    long getPacsStudyId();
    Integer getInstanceCount();
}
