/*
 * Deserializes a JSON array into a list of CategorizedTempAttachment through JsonSerializer. The
 * anonymous TypeReference subclass keeps the generic element type available at runtime, so the
 * list holds typed elements.
 */
package com.norvonex.jira.attachcategory.helper;

import com.norvonex.jira.attachcategory.entity.CategorizedTempAttachment;
import com.norvonex.jira.attachcategory.util.JsonSerializer;

import java.util.List;

import org.codehaus.jackson.type.TypeReference;

class JsonHelper {
    private JsonSerializer jsonSerializer;

    public JsonHelper(JsonSerializer jsonSerializer) {
        this.jsonSerializer = jsonSerializer;
    }

    public List<CategorizedTempAttachment> deserializeTempAttachments(String tempAttachmentsJson) {
        return jsonSerializer.deserialize(tempAttachmentsJson, new TypeReference<List<CategorizedTempAttachment>>(){});
    }
}
