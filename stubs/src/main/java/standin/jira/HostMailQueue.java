package standin.jira;

import com.atlassian.mail.MailException;
import com.atlassian.mail.queue.MailQueue;
import com.atlassian.mail.queue.MailQueueItem;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Jira's outgoing mail queue: Jira sends queued mail shortly after; the stand-in sends each item at once, in the calling
   thread. A mail that cannot be sent is logged, as Jira logs the items it moves to its error queue. */
public class HostMailQueue implements MailQueue {
    private static final Logger log = LoggerFactory.getLogger(HostMailQueue.class);

    @Override
    public void addItem(MailQueueItem item) {
        try {
            item.send();
        } catch (MailException | RuntimeException e) {
            log.error("Mail queue item " + item + " could not be sent", e);
        }
    }
}
