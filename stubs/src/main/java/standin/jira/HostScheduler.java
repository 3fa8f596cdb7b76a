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
    private final Map<String, Runnable> runs = new ConcurrentHashMap<>();

    @Override
    public void scheduleJob(String jobKey, Class<? extends PluginJob> jobClass, Map<String, Object> jobDataMap, Date startTime, long repeatInterval) {
        unschedule(jobKey);
        long delay = Math.max(0, startTime.getTime() - System.currentTimeMillis());
        Runnable run = () -> {
            try {
                jobClass.getDeclaredConstructor().newInstance().execute(jobDataMap);
            } catch (Exception e) {
                log.error("Job " + jobKey + " failed", e);
            }
        };
        runs.put(jobKey, run);
        jobs.put(jobKey, executor.scheduleAtFixedRate(run, delay, repeatInterval, TimeUnit.MILLISECONDS));
    }

    @Override
    public void unscheduleJob(String jobKey) {
        if (!unschedule(jobKey)) {
            throw new IllegalArgumentException("No job with key " + jobKey);
        }
    }

    private boolean unschedule(String jobKey) {
        ScheduledFuture<?> job = jobs.remove(jobKey);
        runs.remove(jobKey);
        if (job == null) {
            return false;
        }
        job.cancel(false);
        return true;
    }

    /* runs a scheduled job's next execution now (for tests that cannot wait for the interval) */
    public void runNow(String jobKey) {
        runs.get(jobKey).run();
    }

    public void shutdown() {
        executor.shutdownNow();
    }
}
