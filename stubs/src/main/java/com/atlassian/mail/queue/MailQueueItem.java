package com.atlassian.mail.queue;

import com.atlassian.mail.MailException;

/* Stand-in for Atlassian Mail's MailQueueItem (stubs/): a queued mail job. */
public interface MailQueueItem {
    void send() throws MailException;
}
