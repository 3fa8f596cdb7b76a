package com.atlassian.mail.queue;

/* Stand-in for Atlassian Mail's MailQueue (stubs/): mails are queued here and sent later. */
public interface MailQueue {
    void addItem(MailQueueItem item);
}
