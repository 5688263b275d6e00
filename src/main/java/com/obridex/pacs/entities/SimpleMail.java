/*
 * Builds a fixed-format error mail from a recipient and two strings; the subject and body are
 * rebuilt on each call from fixed text plus victim and screen.
 */
package com.obridex.pacs.entities;

public class SimpleMail {

    private final String to;
    private final String screen;
    private final String victim;

    public SimpleMail(String to, String screen, String victim) {
        this.to = to;
        this.screen = screen;
        this.victim = victim;
    }

    public String getTo() {
        return to;
    }

    /**
     * Appends victim after a fixed prefix, so a null victim appears as the text "null".
     */
    public String getSubject() {
        return "[Error File Server Error Mail] PuruPacs [Prod]| " + victim;
    }

    public String getContent() {
        return "Hello Developer,\n" + victim + " not opening, FileServerDown" +
                "; Possible opener is: " + screen;
    }
}
