package com.norvonex.jira.attachcategory.attachment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

class WikiAttachmentLink {

    private final String link;
    private final String reference;

    private WikiAttachmentLink(final String link, final String reference) {
        this.link = link;
        this.reference = reference;
    }

    private String getLinkQuoted() {
        return Pattern.quote(link);
    }

    private String getReferenceQuoted() {
        return Pattern.quote(reference);
    }

    /**
     * Creates the wiki markup forms referring to the attachment.
     *
     * @param name the name of the attachment. example: cat.gif
     * @return the link object.
     */
    public static WikiAttachmentLink create(String name) {
        // For "cat.gif" this gives "!cat.gif" and "[^cat.gif]". The image form has no closing "!",
        // so it also matches forms like "!cat.gif|thumbnail!".
        final String reference = "!" + name;
        final String link = "[^" + name + "]";
        return new WikiAttachmentLink(link, reference);
    }

    /**
     * Check if one of the folowing text occourrence is presents:
     *
     * [^name_of_the_attachment]
     * or
     * !name_of_the_attachment
     *
     * @param text the input text to check.
     * @return true if the one of the string is found in the input text. false otherwise.
     */
    boolean isContainedInText(String text) {
        // A null text, such as an issue with no description, counts as containing no link.
        return text != null && (text.contains(reference) || text.contains(link));
    }

    /**
     * This method change the occorrence of link into the new one given as input.
     *
     * @param text the original text that contains the occurrences of the link.
     * @param newLink the new occoureence that will be replace the old one in the given input text.
     * @return the text modified.
     */
    String createTextWithNewLink(String text, WikiAttachmentLink newLink) {
        // Quoting makes names like "a+b(1).png" match literally, and quoteReplacement keeps "$" or
        // "\" in the new name from being read as group references. Every occurrence of both forms
        // is replaced.
        return text.replaceAll(getReferenceQuoted(), Matcher.quoteReplacement(newLink.reference))
                .replaceAll(getLinkQuoted(), Matcher.quoteReplacement(newLink.link));
    }
}
