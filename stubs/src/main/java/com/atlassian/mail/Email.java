package com.atlassian.mail;

import javax.mail.Multipart;

/* Stand-in for Atlassian Mail's Email (stubs/): one mail to send; the setters chain. Defaults: text/plain, UTF-8. */
public class Email {
    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String from;
    private String fromName;
    private String replyTo;
    private String body;
    private String mimeType = "text/plain";
    private String encoding = "UTF-8";
    private Multipart multipart;

    /**
     * Only part of the library's Email is given: its extra headers, message id and in-reply-to
     * fields are absent.
     */
    public Email(String to) {
        this.to = to;
    }

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public Email setCc(String cc) {
        this.cc = cc;
        return this;
    }

    public String getBcc() {
        return bcc;
    }

    public Email setBcc(String bcc) {
        this.bcc = bcc;
        return this;
    }

    public String getSubject() {
        return subject;
    }

    public Email setSubject(String subject) {
        this.subject = subject;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public Email setFrom(String from) {
        this.from = from;
        return this;
    }

    public String getFromName() {
        return fromName;
    }

    public Email setFromName(String fromName) {
        this.fromName = fromName;
        return this;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public Email setReplyTo(String replyTo) {
        this.replyTo = replyTo;
        return this;
    }

    public String getBody() {
        return body;
    }

    public Email setBody(String body) {
        this.body = body;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public Email setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getEncoding() {
        return encoding;
    }

    public Email setEncoding(String encoding) {
        this.encoding = encoding;
        return this;
    }

    public Multipart getMultipart() {
        return multipart;
    }

    public Email setMultipart(Multipart multipart) {
        this.multipart = multipart;
        return this;
    }

    @Override
    public String toString() {
        return "Email to " + to + ": " + subject;
    }
}
