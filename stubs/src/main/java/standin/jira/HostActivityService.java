package standin.jira;

import com.atlassian.streams.thirdparty.api.Activity;
import com.atlassian.streams.thirdparty.api.ActivityService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/* Jira's activity stream for other applications' entries: kept in memory in posting order, each one logged. */
public class HostActivityService implements ActivityService {
    private static final Logger log = LoggerFactory.getLogger(HostActivityService.class);
    private final List<Activity> activities = new CopyOnWriteArrayList<>();

    @Override
    public Activity postActivity(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("no activity");
        }
        activities.add(activity);
        log.info("Activity of {} by {} at {}: {} on {}", activity.getApplication().getDisplayName(), activity.getUser().getUsername(),
                activity.getPostedDate(), activity.getTitle().getOrElse(null), activity.getTarget().isDefined()
                        ? activity.getTarget().get().getUrlString().getOrElse(null) : null);
        return activity;
    }

    /* the posted activities, oldest first */
    public List<Activity> getActivities() {
        return new ArrayList<>(activities);
    }
}
