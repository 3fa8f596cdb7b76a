package standin.jira;

import com.atlassian.sal.api.scheduling.PluginJob;
import com.atlassian.sal.api.scheduling.PluginScheduler;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* SAL's plug-in scheduler: runs a new instance of the job class with its data map at the start time, then every interval. */
public class HostScheduler implements PluginScheduler {
    private static final Logger log = LoggerFactory.getLogger(HostScheduler.class);
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(2, runnable -> {
        Thread thread = new Thread(runnable, "plugin-scheduler");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> jobs = new ConcurrentHashMap<>();

    @Override
    public void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap, Date startTime, long repeatInterval) {
        unschedule(jobKey);
        long delay = Math.max(0, startTime.getTime() - System.currentTimeMillis());
        jobs.put(jobKey, executor.scheduleAtFixedRate(() -> {
            try {
                jobClass.getDeclaredConstructor().newInstance().execute(jobDataMap);
            } catch (Exception e) {
                log.error("Job " + jobKey + " failed", e);
            }
        }, delay, repeatInterval, TimeUnit.MILLISECONDS));
    }

    @Override
    public void unscheduleJob(String jobKey) {
        if (!unschedule(jobKey)) {
            throw new IllegalArgumentException("No job with key " + jobKey);
        }
    }

    private boolean unschedule(String jobKey) {
        ScheduledFuture<?> job = jobs.remove(jobKey);
        if (job == null) {
            return false;
        }
        job.cancel(false);
        return true;
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
