/*
 * Stores an attachment category scheme's settings and its category entities; it is created through
 * Lombok's generated builder and read through getters, with no setters.
 */
package com.norvonex.jira.attachcategory.scheme.dao.entity;

import com.norvonex.jira.attachcategory.scheme.FormsFieldType;
import lombok.Builder;
import lombok.Getter;

import java.util.Collections;
import java.util.List;

@Builder
public class SchemeEntity {

    @Getter
    private Integer id;
    @Getter
    private String name;
    /**
     * Builder.Default keeps the initial value when the builder leaves a field unset, so a bare
     * build gives DROP_DOWN, size 200 and no categories, while other unset fields stay null.
     */
    @Getter
    @Builder.Default
    private FormsFieldType formsFieldType = FormsFieldType.DROP_DOWN;
    @Getter
    @Builder.Default
    private Integer imageThumbnailSize = 200;
    @Getter
    private Long lastModifiedTimestamp;
    @Getter
    private String lastModifiedUserKey;
    @Getter
    @Builder.Default
    private List<CategoryEntity> categories = Collections.emptyList();
}
