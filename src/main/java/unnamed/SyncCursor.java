/*
 * Holds a timestamp, count and index, all zero at creation, together with the TaskScheduler it was
 * created with.
 */
package unnamed;

public class SyncCursor {

    long timestamp;

    int count;

    int index;
    private final TaskScheduler owner;

    public SyncCursor(TaskScheduler taskscheduler) {

        owner = taskscheduler;

        timestamp = 0L;
        count = 0;
        index = 0;
    }
}
