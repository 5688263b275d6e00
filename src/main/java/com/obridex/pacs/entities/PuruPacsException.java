/*
 * Unchecked application exception, carrying a message and optionally an underlying cause.
 */
package com.obridex.pacs.entities;

public class PuruPacsException extends RuntimeException {
    public PuruPacsException(String message) {
        super(message);
    }

    public PuruPacsException(String message, Throwable cause) {
        super(message, cause);
    }
}
