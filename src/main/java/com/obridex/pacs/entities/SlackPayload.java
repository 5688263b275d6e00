/*
 * Wraps one message string; a JSON mapper turns it into the webhook body, and the no-argument
 * constructor lets mappers build instances.
 */
package com.obridex.pacs.entities;

/**
 * Body of a Slack incoming-webhook message: {"text": "..."}.
 */
public class SlackPayload {
    private String text;

    public SlackPayload() {
    }

    public SlackPayload(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
