/*
 * Indexes smart categories by category id and answers lookups across them: which plain attachments
 * or document revisions match a set of ids, which category holds an attachment, and how many
 * attachments exist. The Builder orders the category map by a positions list before construction,
 * and that map's iteration order drives every search and result order.
 * getSmartAttachmentDataWithoutDocumentRevisions derives a flattened copy in which each document
 * shrinks to its last revision.
 */
package com.norvonex.jira.attachcategory.entity;

import com.atlassian.jira.issue.attachment.Attachment;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Wrapper for smart categories data
 * <p>
 * Represent list of smart categories with their attachments, documents and temp attachment names.
 * A document contains list of attachment file revisions, the last of which is actual version.
 */
@SuppressWarnings("ALL")
public class SmartAttachmentData {
    /**
     * Shared empty instance with an empty immutable map and an empty positions list.
     */
    public static SmartAttachmentData EMPTY = new SmartAttachmentData(Collections.emptyMap(), Collections.emptyList());

    private Map<Integer, SmartCategory> smartCategoryById;
    private Collection<Integer> positions;

    /**
     * Stores the map as given but copies positions into a new ArrayList, so later changes to the
     * caller's collection are not seen.
     */
    private SmartAttachmentData(Map<Integer, SmartCategory> smartCategoryById, Collection<Integer> positions) {
        this.smartCategoryById = smartCategoryById;
        this.positions = new ArrayList(positions);
    }

    /**
     * Takes the map in whatever order it already has, with no reordering and an empty positions
     * list.
     */
    public SmartAttachmentData(Map<Integer, SmartCategory> smartCategoryById) {
        this.smartCategoryById = smartCategoryById;
        this.positions = Collections.emptyList();
    }

    public Collection<Integer> getPositions() {
        return positions;
    }

    public boolean contains(int categoryId) {
        return smartCategoryById.containsKey(categoryId);
    }

    public Optional<SmartCategory> getSmartCategory(int categoryId) {
        return Optional.ofNullable(smartCategoryById.get(categoryId));
    }

    public Collection<SmartCategory> getSmartCategories() {
        return smartCategoryById.values();
    }

    /**
     * Only the requested names are trimmed, and both sides are lower-cased. Example: " Docs "
     * matches a category named "DOCS" but not one named "Docs ". Results follow map order.
     */
    public Collection<SmartCategory> getSmartCategoryByNames(Collection<String> names) {
        Collection<String> trimmedInLowerCaseNames = names.stream().map(String::trim).map(String::toLowerCase).collect(Collectors.toSet());
        List<SmartCategory> foundCategories = new LinkedList<>();
        smartCategoryById.values().forEach(category -> {
            String nameInLowerCase = category.getCategoryName().toLowerCase();
            if (trimmedInLowerCaseNames.contains(nameInLowerCase)) {
                foundCategories.add(category);
            }
        });

        return foundCategories;
    }

    /**
     * Returns the first category, in map order, that holds the attachment directly or as any
     * document revision.
     */
    private Optional<SmartCategory> getCategoryByAttachment(Attachment attachment) {
        return smartCategoryById.values().stream()
                .filter(smartCategory -> smartCategory.isContains(attachment))
                .findFirst();
    }

    /**
     * Collects, category by category, the plain attachments and every document revision whose id
     * is requested.
     */
    public Collection<Attachment> getAttachments(Collection<Long> attachmentIds) {
        Collection<Attachment> result = new ArrayList<>();
        getSmartCategories().stream()
                .map(smartCategory -> smartCategory.getPermittedAttachment(attachmentIds))
                .forEach(result::addAll);

        return result;
    }

    // A matching document contributes all of its revisions
    public Collection<Attachment> getAttachmentsIncludeDocRevisions(Collection<Long> attachmentIds) {
        List<Attachment> foundedAttachments = new LinkedList<>();

        for (SmartCategory category : getSmartCategories()) {
            for (Attachment attachment : category.getAttachments()) {
                if (attachmentIds.contains(attachment.getId())) {
                    foundedAttachments.add(attachment);
                }
            }

            for (SmartCategoryDocument document : category.getDocuments()) {
                // A document matches when any of its revision ids is requested, and then all its
                // revisions are added. Example: revisions 5, 6 and 7 with ids {6} add 5, 6 and 7.
                if (document.isContainAttachmentIds(attachmentIds)) {
                    foundedAttachments.addAll(document.getAttachments());
                }
            }
        }

        return foundedAttachments;
    }

    /**
     * An attachment that belongs to no category gets no entry.
     */
    public Map<Long, SmartCategory> getSmartCategoryByAttachmentId(Collection<Attachment> attachments) {
        Map<Long, SmartCategory> smartCategoryByAttachmentId = new HashMap<>();
        attachments.forEach(attachment -> {
            getCategoryByAttachment(attachment).ifPresent(smartCategory -> smartCategoryByAttachmentId.put(attachment.getId(), smartCategory));
        });

        return smartCategoryByAttachmentId;
    }

    /**
     * Each document is replaced by its last revision, appended after the plain attachments, and
     * the new category has no documents. getLastAttachment throws on a document with no revisions.
     * Temp name maps are shared with the source, positions are carried over, and the categories
     * are collected in a new HashMap.
     */
    public SmartAttachmentData getSmartAttachmentDataWithoutDocumentRevisions() {
        Map<Integer, SmartCategory> processedMap = new HashMap<>();
        for (Map.Entry<Integer, SmartCategory> entry : smartCategoryById.entrySet()) {
            SmartCategory smartCategory = entry.getValue();
            List<Attachment> categoryAttachments = new ArrayList<>(smartCategory.getAttachments());
            for (SmartCategoryDocument document : smartCategory.getDocuments()) {
                categoryAttachments.add(document.getLastAttachment());
            }
            SmartCategory newSmartCategory = new SmartCategory(smartCategory.getCategoryId(),
                    smartCategory.getCategoryName(),
                    smartCategory.isDefaultCategory(),
                    categoryAttachments,
                    smartCategory.getTmpAttachmentNamesByUserName(),
                    Collections.emptyList());
            processedMap.put(entry.getKey(), newSmartCategory);
        }

        return new SmartAttachmentData(processedMap, this.getPositions());
    }

    /**
     * Sums plain attachments and every revision of every document, so a document with three
     * revisions counts three.
     */
    public int getAllAttachmentCount() {
        int attachmentCount = 0;
        for (SmartCategory smartCategory : smartCategoryById.values()) {
            attachmentCount += smartCategory.getAllAttachmentCount();
        }

        return attachmentCount;
    }

    /**
     * smartCategoryById must be set before build(), because reorder copies it into a LinkedHashMap
     * and a null map throws.
     */
    public static Builder builder() {
        // default positions - empty list
        return new Builder().positions(Collections.emptyList());
    }

    public static class Builder {
        private Map<Integer, SmartCategory> smartCategoryById;
        private Collection<Integer> positions;

        public Builder smartCategoryById(Map<Integer, SmartCategory> value) {
            this.smartCategoryById = value;
            return this;
        }

        /**
         * Keys each category by getCategoryId(); when two categories share an id, the later one
         * wins.
         */
        public Builder smartCategoryById(Collection<SmartCategory> smartCategories) {
            Map<Integer, SmartCategory> result = new HashMap<>();
            smartCategories.forEach(smartCategory -> result.put(smartCategory.getCategoryId(), smartCategory));

            return smartCategoryById(result);
        }

        /**
         * Must not be null, because reorder iterates it and the constructor copies it.
         */
        public Builder positions(Collection<Integer> value) {
            this.positions = value;
            return this;
        }

        /**
         * Example: map {1, 2, 3} with positions [3, 9, 1] gives 3, 1, then 2. Ids absent from the
         * map are skipped. Removing from a copy keeps each category once and leaves the caller's
         * map untouched, and leftovers follow the source map's order.
         */
        private Map<Integer, SmartCategory> reorder(Map<Integer, SmartCategory> smartCategoryById, Collection<Integer> positions) {
            Map<Integer, SmartCategory> result = new LinkedHashMap<>();
            Map<Integer, SmartCategory> source = new LinkedHashMap<>(smartCategoryById);

            for (Integer categoryId : positions) {
                Optional.ofNullable(source.remove(categoryId))
                        .ifPresent(category -> result.put(categoryId, category));
            }

            // Leftovers are keyed by their own category id rather than by the original map key.
            source.values().forEach(smartCategory -> result.put(smartCategory.getCategoryId(), smartCategory));

            return result;
        }

        public SmartAttachmentData build() {
            return new SmartAttachmentData(reorder(smartCategoryById, positions), this.positions);
        }
    }

}
