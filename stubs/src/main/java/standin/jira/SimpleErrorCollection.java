package standin.jira;

import com.atlassian.jira.util.ErrorCollection;

import java.util.LinkedHashMap;
import java.util.Map;

/* Field errors collected while an issue is validated. */
public class SimpleErrorCollection implements ErrorCollection {
    private final Map<String, String> errors = new LinkedHashMap<>();

    @Override
    public void addError(String field, String message) {
        errors.put(field, message);
    }

    @Override
    public Map<String, String> getErrors() {
        return errors;
    }

    @Override
    public boolean hasAnyErrors() {
        return !errors.isEmpty();
    }
}
