/*
 * Static factories for inline mail attachments: an image from the servlet context, an avatar read
 * through AvatarManager, or an SVG avatar rasterised by AvatarTranscoder. Each buildBodyPart turns
 * its source into a MimeBodyPart with INLINE disposition. When a MessagingException or IOException
 * occurs it logs and returns null instead of throwing. Both avatar types extend
 * AbstractAvatarAttachment, whose buildBodyPart calls the subclass's prepareBodyPart to fill a
 * ToBodyPartConsumer and then takes the body part from it. getUniqueName appends a random UUID, so
 * names differ on every call, while equals and hashCode rest only on the image path or the avatar.
 */
package com.norvonex.jira.attachcategory.mail;

import com.atlassian.fugue.Option;
import com.atlassian.jira.avatar.Avatar;
import com.atlassian.jira.avatar.AvatarManager;
import com.atlassian.jira.avatar.AvatarManagerImpl;
import com.atlassian.jira.avatar.AvatarTranscoder;
import com.atlassian.jira.mail.util.ByteArrayDataSource;
import com.atlassian.jira.util.Consumer;
import com.atlassian.jira.web.ServletContextProvider;
import com.google.common.base.Preconditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

import javax.activation.DataHandler;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.servlet.ServletContext;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CustomMailAttachments {
    private static final Logger log = LoggerFactory.getLogger(CustomMailAttachments.class);

    public static CustomMailAttachment newImageAttachment(final String imagePath) {
        return new ImageAttachment(imagePath);
    }

    public static CustomMailAttachment newAvatarAttachment(final Avatar avatar, final String avatarOwnerDescription,
                                                           final AvatarManager avatarManager) {
        return new DefaultAvatarAttachment(avatar, avatarOwnerDescription, avatarManager);
    }

    public static CustomMailAttachment newTranscodedAvatarAttachment(final Avatar avatar, final String avatarOwnerDescription,
                                                                     final AvatarTranscoder avatarTranscoder, final Avatar.Size size) {
        return new TranscodedAvatarAttachment(avatar, avatarOwnerDescription, avatarTranscoder, size);
    }

    /**
     * Convenience overload that asks for the MEDIUM raster size.
     */
    public static CustomMailAttachment newTranscodedAvatarAttachment(final Avatar avatar, final String avatarOwnerDescription,
                                                                     final AvatarTranscoder avatarTranscoder) {
        return newTranscodedAvatarAttachment(avatar, avatarOwnerDescription, avatarTranscoder, Avatar.Size.MEDIUM);
    }

    /**
     * Attachment for a static image served from the web application's servlet context.
     */
    @SuppressWarnings("WeakerAccess")
    private static class ImageAttachment implements CustomMailAttachment {
        /**
         * Path resolved against the servlet context; it is also the only input to equals and
         * hashCode.
         */
        final String imagePath;

        private ImageAttachment(final String imagePath) {
            // Null is refused at construction, so equals, hashCode and getUniqueName can use
            // imagePath without null checks.
            Preconditions.checkNotNull(imagePath);
            this.imagePath = imagePath;
        }

        @Override
        public BodyPart buildBodyPart() {
            // try-with-resources closes the resource stream once the body part is built, and also
            // when either catch below runs.
            try (ResourceData resourceData = getResourceData()) {
                final MimeBodyPart bodyPart = new MimeBodyPart();
                // The MIME type comes from the container's extension mapping and is null for an
                // extension it does not know.
                bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(resourceData.inputStream, resourceData.mimeType)));
                // INLINE lets the mail client show the image inside the message body rather than
                // as a separate download.
                bodyPart.setDisposition(Part.INLINE);
                return bodyPart;
            } catch (MessagingException e) {
                log.warn(String.format("Cannot add image as Mail attachment: '%s'", imagePath), e);
                // Null tells the caller no part could be built; the cause is only logged.
                return null;
            } catch (IOException e) {
                log.warn(String.format("Cannot load resource for: '%s'", imagePath), e);
                return null;
            }
        }

        protected ResourceData getResourceData() throws MessagingException, IOException {
            final ServletContext servletContext = ServletContextProvider.getServletContext();
            // getResourceAsStream gives null for a path that does not exist; ResourceData.close
            // tolerates that.
            final InputStream resourceStream = servletContext.getResourceAsStream(imagePath);
            final String mimeType = servletContext.getMimeType(imagePath);
            return new ResourceData(mimeType, resourceStream);
        }

        @Override
        public String getUniqueName() {
            // For example "/img/logo.png" has base name "logo", giving "static-logo-" followed by
            // a random UUID.
            final String name = FilenameUtils.getBaseName(imagePath);
            final UUID uuid = UUID.randomUUID();
            return String.format("static-%s-%s", name, uuid.toString());
        }

        @Override
        public boolean equals(final Object o) {
            //noinspection SimplifiableIfStatement
            if (this == o) {
                return true;
            }
            // Comparing getClass, unlike the instanceof test in the avatar classes, keeps any
            // subclass unequal to this class.
            if ((o == null) || getClass() != o.getClass()) {
                return false;
            }

            final ImageAttachment that = (ImageAttachment) o;

            // Cannot throw, because the constructor rejected a null imagePath.
            return imagePath.equals(that.imagePath);

        }

        @Override
        public int hashCode() {
            return imagePath.hashCode();
        }

        /**
         * Holds a resource stream with its MIME type so buildBodyPart can release the stream
         * through try-with-resources. close declares no exception, so the try block needs no extra
         * catch for it.
         */
        @SuppressWarnings({"WeakerAccess", "SameParameterValue"})
        protected static class ResourceData implements AutoCloseable {
            private final String mimeType;
            private final InputStream inputStream;

            protected ResourceData(final String mimeType, final InputStream inputStream) {
                this.mimeType = mimeType;
                this.inputStream = inputStream;
            }

            @Override
            public void close() {
                // The stream is null when the servlet resource was missing. Close errors are
                // swallowed so they cannot replace the result of buildBodyPart.
                if (this.inputStream != null) {
                    try {
                        this.inputStream.close();
                    } catch (IOException e) {
                        //ignore
                    }
                }
            }
        }
    }


    /**
     * Base for avatar attachments. It supplies buildBodyPart, the UUID name, and equality based
     * only on the avatar.
     */
    private abstract static class AbstractAvatarAttachment implements CustomMailAttachment {
        /**
         * May be null per the constructor; equals and hashCode handle that case.
         */
        protected final Avatar avatar;
        protected final String avatarOwnerDescription;

        private AbstractAvatarAttachment(@Nullable final Avatar avatar, final String avatarOwnerDescription) {
            this.avatarOwnerDescription = avatarOwnerDescription;
            this.avatar = avatar;
        }

        /**
         * Subclasses load the avatar bytes into a consumer; a consumer whose part was never set
         * makes buildBodyPart return null.
         */
        public abstract ToBodyPartConsumer prepareBodyPart() throws IOException;

        @Override
        public BodyPart buildBodyPart() {
            try {
                final ToBodyPartConsumer dataAccessor = prepareBodyPart();
                // Option.option turns a null part (no data arrived or reading failed) into an
                // undefined Option, so the method returns null before setting the disposition.
                final Option<BodyPart> bodyPart = Option.option(dataAccessor.getBodyPart());
                if (!bodyPart.isDefined()) return null;
                bodyPart.get().setDisposition(Part.INLINE);
                return bodyPart.get();
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so it must be caught first; it is
                // logged without a stack trace.
                log.warn(String.format("Cannot add avatar as Mail attachment for '%s' - file not found", avatarOwnerDescription));
                return null;
            } catch (IOException e) {
                log.warn(String.format("Cannot add avatar as Mail attachment for '%s'", avatarOwnerDescription), e);
                return null;
            } catch (MessagingException e) {
                log.warn(String.format("Problem with disposition while adding avatar as Mail attachment for '%s'", avatarOwnerDescription), e);
                return null;
            }
        }

        @Override
        public String getUniqueName() {
            final UUID uuid = UUID.randomUUID();
            // Produces "avatar-" plus a random UUID, unrelated to the avatar itself, and different
            // on each call.
            return String.format("avatar-%s", uuid.toString());
        }

        @Override
        public boolean equals(final Object o) {
            if (this == o) return true;
            // instanceof lets a default and a transcoded attachment of the same avatar compare
            // equal, since only the avatar field is compared.
            if (!(o instanceof AbstractAvatarAttachment)) return false;

            final AbstractAvatarAttachment that = (AbstractAvatarAttachment) o;
            return avatar != null ? avatar.equals(that.avatar) : that.avatar == null;

        }

        @Override
        public int hashCode() {
            // Returning 0 for a null avatar keeps hashCode consistent with equals, which treats
            // two null avatars as equal.
            return avatar == null ? 0 : avatar.hashCode();
        }
    }

    /**
     * Avatar whose image data is read through AvatarManager at MEDIUM size.
     */
    @SuppressWarnings("WeakerAccess")
    private static class DefaultAvatarAttachment extends AbstractAvatarAttachment {
        private final AvatarManager avatarManager;

        private DefaultAvatarAttachment(@Nullable final Avatar avatar, final String avatarOwnerDescription,
                                        final AvatarManager avatarManager) {
            super(avatar, avatarOwnerDescription);
            this.avatarManager = avatarManager;
        }

        @Override
        public ToBodyPartConsumer prepareBodyPart() throws IOException {
            // Uses the avatar's own content type; readAvatarData feeds the MEDIUM image data to
            // the consumer, which builds the body part.
            final ToBodyPartConsumer dataAccessor = new ToBodyPartConsumer(avatar.getContentType());
            avatarManager.readAvatarData(avatar, AvatarManager.ImageSize.MEDIUM, dataAccessor);
            return dataAccessor;
        }
    }

    /**
     * Avatar stored as SVG and converted to a raster file of the chosen size before it is
     * attached.
     */
    @SuppressWarnings("WeakerAccess")
    private static class TranscodedAvatarAttachment extends AbstractAvatarAttachment {
        private final AvatarTranscoder avatarTranscoder;
        private final Avatar.Size size;

        private TranscodedAvatarAttachment(@Nonnull final Avatar avatar, final String avatarOwnerDescription,
                                           @Nonnull final AvatarTranscoder avatarTranscoder,
                                           final Avatar.Size size) {
            super(avatar, avatarOwnerDescription);
            this.avatarTranscoder = avatarTranscoder;
            this.size = size;
        }

        @Override
        public ToBodyPartConsumer prepareBodyPart() {
            // The content type is fixed to the full avatar image format, because the attached data
            // is the rasterised file and not the avatar's own type.
            final ToBodyPartConsumer dataAccessor = new ToBodyPartConsumer(AvatarManager.AVATAR_IMAGE_FORMAT_FULL.getContentType());
            try {
                // The leading slash makes this an absolute classpath path; for example a file name
                // "a.svg" loads "/avatars/a.svg".
                try (final InputStream svgFileStream = AvatarManagerImpl.class.getResourceAsStream("/avatars/" + avatar.getFileName())) {
                    // The transcoder gets the SVG stream and returns a raster file at the
                    // requested size, which is then streamed into the consumer.
                    File transcodedAvatar = avatarTranscoder.getOrCreateRasterizedAvatarFile(avatar, size, svgFileStream);
                    try (FileInputStream inputStream = new FileInputStream(transcodedAvatar)) {
                        dataAccessor.consume(inputStream);
                    }
                }
            } catch (Exception e) {
                // Any Exception is caught here, so a failure leaves the consumer without a part
                // and buildBodyPart returns null; this path logs at error level, unlike the
                // warnings elsewhere.
                log.error("Can not create body parts for a mail with attachments", e);
            }
            // Returned even after a failure, so the caller always gets a consumer to query.
            return dataAccessor;
        }
    }

    /**
     * Collects the body part built from one input stream with a fixed content type; the enclosing
     * class reads it back through getBodyPart.
     */
    @SuppressWarnings("WeakerAccess")
    private static class ToBodyPartConsumer implements Consumer<InputStream> {
        private BodyPart bodyPart;
        private final String contentType;

        ToBodyPartConsumer(final String contentType) {
            this.contentType = contentType;
        }

        @Override
        public void consume(@Nonnull final InputStream element) {
            try {
                // A fresh part is made on each consume call, so the last call wins.
                bodyPart = new MimeBodyPart();
                bodyPart.setDataHandler(new DataHandler(new ByteArrayDataSource(element, contentType)));
            } catch (MessagingException | IOException e) {
                log.warn("Cannot read avatar", e);
                // Reset to null on failure so buildBodyPart returns null instead of a part without
                // data.
                bodyPart = null;
            }
        }

        private BodyPart getBodyPart() {
            return bodyPart;
        }
    }
}
