/*
 * Exposes three boxed Integer counts through getters only, so any of them may be null.
 */
package com.obridex.pacs.entities;

public interface CountData {
     Integer getOffinecount();
     Integer getUploadneededcount();
     Integer getOnlinecount();
}
