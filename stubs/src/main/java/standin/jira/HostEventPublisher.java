package standin.jira;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Delivers each published event, in the publishing thread, to every @EventListener method of a registered listener that takes it. */
public class HostEventPublisher implements EventPublisher {
    private static final Logger log = LoggerFactory.getLogger(HostEventPublisher.class);
    private final List<Object> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void publish(Object event) {
        // Every matching listener method runs right away in this thread; the atlassian-event
        // library's own publisher can instead hand events marked @AsynchronousPreferred to an
        // executor, and it throws NullPointerException on a null event, which this loop silently
        // skips.
        for (Object listener : listeners) {
            for (Method method : listener.getClass().getMethods()) {
                if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                        && method.getParameterTypes()[0].isInstance(event)) {
                    try {
                        method.invoke(listener, event);
                    } catch (InvocationTargetException e) {
                        log.error("Event listener " + method + " failed", e.getCause());
                    } catch (IllegalAccessException e) {
                        log.error("Event listener " + method + " is not accessible", e);
                    }
                }
            }
        }
    }

    @Override
    public void register(Object listener) {
        listeners.add(listener);
    }

    @Override
    public void unregister(Object listener) {
        listeners.remove(listener);
    }
}
