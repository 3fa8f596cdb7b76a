package standin.jira;

import com.atlassian.jira.service.JiraServiceContainer;
import com.atlassian.jira.service.ServiceManager;

import java.util.ArrayList;
import java.util.Collection;

/* Jira's configured services (mail handlers and the like): the stand-in runs none. */
public class HostServiceManager implements ServiceManager {
    @Override
    public Collection<JiraServiceContainer> getServices() {
        return new ArrayList<>();
    }
}
