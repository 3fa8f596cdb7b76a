/*
 * Contract for something that builds a mail body part and gives it a unique name.
 */
package com.norvonex.jira.attachcategory.mail;

import javax.mail.BodyPart;

public interface CustomMailAttachment {
    BodyPart buildBodyPart();

    String getUniqueName();
}
