package com.atlassian.jira.entity.property;

import com.atlassian.jira.util.ErrorCollection;

/* Stand-in for Jira's EntityPropertyService (stubs/): JSON properties stored on an entity, e.g. on an issue. */
public interface EntityPropertyService {
    final class PropertyInput {
        private final String propertyValue;
        private final String propertyKey;

        public PropertyInput(String propertyValue, String propertyKey) {
            this.propertyValue = propertyValue;
            this.propertyKey = propertyKey;
        }

        public String getPropertyValue() {
            return propertyValue;
        }

        public String getPropertyKey() {
            return propertyKey;
        }
    }

    class SetPropertyValidationResult {
        private final ErrorCollection errorCollection;
        private final Long entityId;
        private final PropertyInput propertyInput;

        public SetPropertyValidationResult(ErrorCollection errorCollection, Long entityId, PropertyInput propertyInput) {
            this.errorCollection = errorCollection;
            this.entityId = entityId;
            this.propertyInput = propertyInput;
        }

        public boolean isValid() {
            return !errorCollection.hasAnyErrors();
        }

        public ErrorCollection getErrorCollection() {
            return errorCollection;
        }

        public Long getEntityId() {
            return entityId;
        }

        public PropertyInput getPropertyInput() {
            return propertyInput;
        }
    }
}
