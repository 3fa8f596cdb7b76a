package com.atlassian.activeobjects.external;

/* Stand-in for Active Objects' ActiveObjectsUpgradeTask (stubs/): run when the stored model version is older than its own. */
public interface ActiveObjectsUpgradeTask {
    ModelVersion getModelVersion();

    void upgrade(ModelVersion currentVersion, ActiveObjects ao);
}
