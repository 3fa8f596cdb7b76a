package standin.jira;

import com.atlassian.mail.Email;
import com.atlassian.mail.MailException;
import com.atlassian.mail.server.SMTPMailServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* The stand-in's one default outgoing mail server: sending a mail writes it as an RFC 822 .eml file into
   <Jira home>/mail/, one file per mail, named by the time it was sent so the files sort in sending order. */
public class HostMailServer implements SMTPMailServer {
    private static final Logger log = LoggerFactory.getLogger(HostMailServer.class);
    private static final String DEFAULT_FROM = "jira@localhost";
    private final HostApplicationProperties applicationProperties;
    private final Session session = Session.getInstance(new Properties());
    private String lastStamp = "";
    private int sequence;

    public HostMailServer(HostApplicationProperties applicationProperties) {
        this.applicationProperties = applicationProperties;
    }

    @Override
    public Long getId() {
        // This is a fixed id, and HostMailServerManager.getMailServer matches only this one; in
        // Jira each configured mail server has its own stored id.
        return 1L;
    }

    @Override
    public String getName() {
        return "Default SMTP Server";
    }

    @Override
    public String getHostname() {
        // This host name is fixed and only reported: this stub never connects to it, unlike Jira's
        // SMTP server, which sends each mail to its configured host.
        return "localhost";
    }

    /* no SMTP authentication */
    @Override
    public String getUsername() {
        return null;
    }

    @Override
    public String getDefaultFrom() {
        return DEFAULT_FROM;
    }

    @Override
    public void send(Email email) throws MailException {
        try {
            MimeMessage message = toMessage(email);
            File file = write(message);
            log.info("Mail to {} \"{}\" written to {}", email.getTo(), email.getSubject(), file);
        } catch (MessagingException | IOException e) {
            throw new MailException("Cannot send mail to " + email.getTo() + ": " + e.getMessage(), e);
        }
    }

    /* the written mail files, oldest first */
    public List<File> getMailFiles() {
        File[] files = getMailFolder().listFiles((dir, name) -> name.endsWith(".eml"));
        List<File> list = new ArrayList<>(files == null ? new ArrayList<>() : Arrays.asList(files));
        list.sort(null);
        return list;
    }

    public File getMailFolder() {
        return new File(applicationProperties.getHomePath(), "mail");
    }

    private MimeMessage toMessage(Email email) throws MessagingException, UnsupportedEncodingException {
        MimeMessage message = new MimeMessage(session);
        String encoding = email.getEncoding() == null ? "UTF-8" : email.getEncoding();
        String from = isBlank(email.getFrom()) ? DEFAULT_FROM : email.getFrom();
        message.setFrom(isBlank(email.getFromName()) ? new InternetAddress(from) : new InternetAddress(from, email.getFromName(), encoding));
        setRecipients(message, Message.RecipientType.TO, email.getTo());
        setRecipients(message, Message.RecipientType.CC, email.getCc());
        setRecipients(message, Message.RecipientType.BCC, email.getBcc());
        if (!isBlank(email.getReplyTo())) {
            message.setReplyTo(InternetAddress.parse(email.getReplyTo(), false));
        }
        message.setSubject(email.getSubject() == null ? "" : email.getSubject(), encoding);
        message.setSentDate(new Date());
        String bodyType = email.getMimeType() + "; charset=" + encoding;
        Multipart multipart = email.getMultipart();
        if (multipart == null) {
            message.setContent(email.getBody() == null ? "" : email.getBody(), bodyType);
        } else if (isBlank(email.getBody())) {
            message.setContent(multipart);
        } else {
            MimeMultipart withBody = new MimeMultipart(new ContentType(multipart.getContentType()).getSubType());
            MimeBodyPart bodyPart = new MimeBodyPart();
            bodyPart.setContent(email.getBody(), bodyType);
            withBody.addBodyPart(bodyPart);
            for (int i = 0; i < multipart.getCount(); i++) {
                withBody.addBodyPart(multipart.getBodyPart(i));
            }
            message.setContent(withBody);
        }
        message.saveChanges();
        return message;
    }

    private static void setRecipients(MimeMessage message, Message.RecipientType type, String addresses) throws MessagingException {
        if (!isBlank(addresses)) {
            message.setRecipients(type, InternetAddress.parse(addresses.replace(';', ','), false));
        }
    }

    private synchronized File write(MimeMessage message) throws IOException, MessagingException {
        File folder = getMailFolder();
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("Cannot create the mail folder " + folder);
        }
        String stamp = new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(new Date());
        sequence = stamp.equals(lastStamp) ? sequence + 1 : 0;
        lastStamp = stamp;
        File file = new File(folder, String.format("%s-%03d.eml", stamp, sequence));
        while (file.exists()) {
            file = new File(folder, String.format("%s-%03d.eml", stamp, ++sequence));
        }
        try (OutputStream out = new FileOutputStream(file)) {
            message.writeTo(out);
        }
        return file;
    }

    private static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
