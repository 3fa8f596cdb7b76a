package com.atlassian.jira.component;

/* Stand-in for Jira's ComponentAccessor: static access to the host's components (stubs/, written from the callers). */
public final class ComponentAccessor {
    public interface Worker {
        <T> T getComponent(Class<T> componentClass);
    }

    private static volatile Worker worker;

    private ComponentAccessor() {
    }

    public static void initialiseWorker(Worker componentWorker) {
        worker = componentWorker;
    }

    public static <T> T getComponent(Class<T> componentClass) {
        return worker == null ? null : worker.getComponent(componentClass);
    }
}
