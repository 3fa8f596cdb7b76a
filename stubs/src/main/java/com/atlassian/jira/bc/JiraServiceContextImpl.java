package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/* Stand-in for Jira's JiraServiceContextImpl (stubs/): a service call by a user, collecting the errors it reports. */
public class JiraServiceContextImpl implements JiraServiceContext {
    private final ApplicationUser user;
    private final ErrorCollection errorCollection = new ErrorCollection() {
        private final Map<String, String> errors = new LinkedHashMap<>();
        private final Collection<String> messages = new ArrayList<>();

        public void addError(String field, String message) {
            errors.put(field, message);
        }

        public void addErrorMessage(String message) {
            messages.add(message);
        }

        public Map<String, String> getErrors() {
            return errors;
        }

        public Collection<String> getErrorMessages() {
            return messages;
        }

        public boolean hasAnyErrors() {
            return !errors.isEmpty() || !messages.isEmpty();
        }
    };

    public JiraServiceContextImpl(ApplicationUser user) {
        this.user = user;
    }

    @Override
    public ApplicationUser getLoggedInApplicationUser() {
        return user;
    }

    @Override
    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }
}
