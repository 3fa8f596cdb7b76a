package standin.jira;

import com.atlassian.jira.cluster.ClusterManager;

/* The Jira stand-in runs as one node: it is not clustered (Jira Server, not Data Center). */
public class HostClusterManager implements ClusterManager {
    /**
     * Always false in this stub, even where Jira would answer true, as it does on a clustered Data
     * Center node.
     */
    @Override
    public boolean isClustered() {
        return false;
    }
}
