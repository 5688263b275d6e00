/*
 * A checked exception carrying only a message; because it extends Exception, callers must catch or
 * declare it.
 */
package com.obridex.pacs.exception;

public class PuruException extends Exception {
    public PuruException(String message) {
        super(message);
    }
}
