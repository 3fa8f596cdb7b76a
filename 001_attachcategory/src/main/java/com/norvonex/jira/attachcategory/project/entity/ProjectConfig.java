/*
 * Holds one project's settings (whether it is disabled, an image size, whether forms get drop
 * zones) and its list of categories, and finds categories in that list by id or by name. Every
 * lookup scans the list in stored order and returns the first match or all matches. Name matches
 * ignore case and surrounding blanks, and a category whose name is null never matches.
 */
package com.norvonex.jira.attachcategory.project.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Legacy per-project configuration; stored as JSON in the CATEGORIES column of {@link ProjectCategory}.
 */
public class ProjectConfig {

    /**
     * Id that marks the default category; getDefaultCategory looks it up and throws when no
     * category in the list carries it.
     */
    private static final int DEFAULT_CATEGORY_ID = 0;
    private static final int DEFAULT_IMAGE_SIZE = 200;

    /**
     * A new config starts enabled, with image size 200, drop zones on and an empty category list.
     */
    private boolean disabled;
    private int imageSize = DEFAULT_IMAGE_SIZE;
    private boolean formDropZones = true;
    private List<Category> categories = new ArrayList<>();

    public ProjectConfig() {
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public int getImageSize() {
        return imageSize;
    }

    public void setImageSize(int imageSize) {
        this.imageSize = imageSize;
    }

    public boolean isFormDropZones() {
        return formDropZones;
    }

    public void setFormDropZones(boolean formDropZones) {
        this.formDropZones = formDropZones;
    }

    /**
     * Returns the held list itself, so a caller that adds or removes entries changes this
     * configuration.
     */
    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        // Copies the given list so later changes to the caller's list do not reach this config;
        // null gives an empty list, so the field is never null.
        this.categories = categories != null ? new ArrayList<>(categories) : new ArrayList<>();
    }

    public Optional<Category> getCategoryById(int categoryId) {
        return categories.stream()
                .filter(category -> category.getId() == categoryId)
                .findFirst();
    }

    public List<Category> getCategoryByIds(List<Integer> categoryIds) {
        return categories.stream()
                .filter(category -> categoryIds.contains(category.getId()))
                .collect(Collectors.toList());
    }

    public List<Category> getCategoriesByNames(List<String> categoryNames) {
        // Normalizes the wanted names once, and each must be non-null. The result keeps the
        // configuration's order and holds each category once, e.g. [" INVOICES", "contracts",
        // "invoices"] returns the Contracts and Invoices categories in stored order.
        List<String> namesInLowerCase = categoryNames.stream()
                .map(name -> name.trim().toLowerCase())
                .collect(Collectors.toList());
        return categories.stream()
                .filter(category -> category.getName() != null && namesInLowerCase.contains(category.getName().trim().toLowerCase()))
                .collect(Collectors.toList());
    }

    public Optional<Category> getCategoryByName(String categoryName) {
        return categories.stream()
                .filter(category -> category.getName() != null && category.getName().trim().equalsIgnoreCase(categoryName.trim()))
                .findFirst();
    }

    /**
     * @return the default ("Uncategorized") category, which has the local id 0
     * @throws IllegalStateException if the configuration has no default category
     */
    public Category getDefaultCategory() {
        return getCategoryById(DEFAULT_CATEGORY_ID)
                .orElseThrow(() -> new IllegalStateException("The project configuration has no default category."));
    }
}
