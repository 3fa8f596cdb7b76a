package standin.host;

import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/* Beehive's cluster locks for the stand-in, a single node: one named lock each, held by the thread that took it. */
class HostClusterLocks implements ClusterLockService {
    private final Map<String, ClusterLock> locks = new ConcurrentHashMap<>();

    @Override
    public ClusterLock getLockForName(String lockName) {
        return locks.computeIfAbsent(lockName, name -> new ClusterLock() {
            private final ReentrantLock lock = new ReentrantLock();

            // No lock() or timed tryLock, unlike Beehive's ClusterLock.
            public boolean tryLock() {
                return lock.tryLock();
            }

            public void unlock() {
                lock.unlock();
            }
        });
    }
}
