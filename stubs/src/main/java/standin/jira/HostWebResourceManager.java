package standin.jira;

import com.atlassian.jira.plugin.webresource.JiraWebResourceManager;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/* The web resources the page being drawn in the current thread needs: module keys in the order first required, each once. */
public class HostWebResourceManager implements JiraWebResourceManager {
    private final ThreadLocal<Set<String>> required = ThreadLocal.withInitial(LinkedHashSet::new);

    @Override
    public void requireResource(String moduleCompleteKey) {
        if (moduleCompleteKey != null) {
            required.get().add(moduleCompleteKey);
        }
    }

    public List<String> getRequiredResources() {
        return new ArrayList<>(required.get());
    }

    public void clearRequiredResources() {
        required.remove();
    }
}
