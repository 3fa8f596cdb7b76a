package com.norvonex.jira.attachcategory.util;

import com.atlassian.jira.issue.Issue;

import org.apache.commons.lang.StringUtils;

/**
 * Names of the zip files made for downloads.
 */
public final class FileUtil {

    private static final String ZIP_EXTENSION = ".zip";
    private static final String NAME_SEPARATOR = "_";

    private FileUtil() {
        throw new IllegalAccessError("Utility class");
    }

    /**
     * @param issue the issue whose attachments are zipped
     * @param id    the category or document zipped
     * @return the prefix of the temporary zip file, e.g. "ABC-12_3_"
     */
    public static String createTempZipFile(Issue issue, Integer id) {
        return toFileName(issue.getKey()) + NAME_SEPARATOR + id + NAME_SEPARATOR;
    }

    /**
     * @param issueKey     the issue key
     * @param categoryId   the category id, used when the category has no name
     * @param categoryName the category name
     * @return the file name offered for the download of a category, e.g. "ABC-12_Contracts.zip"
     */
    public static String generateDownloadZipFileName(String issueKey, Integer categoryId, String categoryName) {
        String categoryPart = StringUtils.isBlank(categoryName) ? String.valueOf(categoryId) : categoryName.trim();
        return toFileName(issueKey + NAME_SEPARATOR + categoryPart) + ZIP_EXTENSION;
    }

    /**
     * @param issueKey         the issue key
     * @param documentViewName the document name
     * @return the file name offered for the download of a document, e.g. "ABC-12_report.docx.zip"
     */
    public static String generateDownloadZipFileName(String issueKey, String documentViewName) {
        return toFileName(issueKey + NAME_SEPARATOR + StringUtils.trimToEmpty(documentViewName)) + ZIP_EXTENSION;
    }

    // characters that are not allowed in file names on common file systems
    private static String toFileName(String name) {
        return name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", NAME_SEPARATOR);
    }
}
