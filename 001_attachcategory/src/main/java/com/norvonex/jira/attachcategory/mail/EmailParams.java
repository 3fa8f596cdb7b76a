/*
 * Value object built once from the e-mail form fields, with nulls normalised away so every getter
 * can be used without null checks.
 */
package com.norvonex.jira.attachcategory.mail;

import org.apache.commons.lang.StringUtils;

/**
 * What a user entered to send attachments by e-mail. Absent texts are empty, absent flags are false.
 * The addresses are comma separated lists.
 */
public class EmailParams {

    /**
     * Fields are final and set only in the constructor, so an instance never changes.
     */
    private final String to;
    private final String cc;
    private final String bcc;
    private final String subject;
    private final String message;
    private final boolean sendWithoutAttachments;
    private final boolean copyOfEmailToComments;

    public EmailParams(String to,
                       String cc,
                       String bcc,
                       String subject,
                       String message,
                       Boolean sendWithoutAttachments,
                       Boolean copyOfEmailToComments) {
        this.to = StringUtils.defaultString(to);
        this.cc = StringUtils.defaultString(cc);
        this.bcc = StringUtils.defaultString(bcc);
        this.subject = StringUtils.defaultString(subject);
        this.message = StringUtils.defaultString(message);
        // Boolean.TRUE.equals maps null and false alike to false without risking an unboxing
        // NullPointerException.
        this.sendWithoutAttachments = Boolean.TRUE.equals(sendWithoutAttachments);
        this.copyOfEmailToComments = Boolean.TRUE.equals(copyOfEmailToComments);
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSendWithoutAttachments() {
        return sendWithoutAttachments;
    }

    public boolean isCopyOfEmailToComments() {
        return copyOfEmailToComments;
    }

    /**
     * isBlank also treats whitespace as blank: a to value of "  " counts as blank even though
     * getTo returns it unchanged.
     */
    public boolean isToBlank() {
        return StringUtils.isBlank(to);
    }

    /**
     * Uses isNotBlank, so a cc or bcc made only of spaces counts as absent.
     */
    public boolean isCCNotBlank() {
        return StringUtils.isNotBlank(cc);
    }

    public boolean isBCCNotBlank() {
        return StringUtils.isNotBlank(bcc);
    }
}
