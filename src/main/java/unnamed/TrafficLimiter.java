package unnamed;

import com.netease.rpmms.SettingsStore;

/**
 * Counts usage in SettingsStore.flow against maxFlow. Checks are off until enable(), and maxFlow 0
 * means no limit.
 */
public class TrafficLimiter implements EventSink, Callback {

    ConfirmDialog dialog;
    
    static TrafficLimiter instance;
    
    boolean enabled = false;
    
    private TrafficLimiter() {
        dialog = new ConfirmDialog(0);
    }
    
    public static TrafficLimiter getInstance() {
        if (instance == null) {
            instance = new TrafficLimiter();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
    }
    
    /**
     * True only when the total would strictly exceed the limit. With limit 1000 and 990 used,
     * count 10 gives false and 11 gives true.
     */
    public boolean wouldExceed(int count) {
        if (!enabled) {
            return false;
        }
        if (SettingsStore.maxFlow == 0) {
            return false;
        }
        if (getUsed() + count > getLimit()) {
            return true;
        }
        return false;
    }
    
    /**
     * Usage is added even when over the limit or disabled. While over, every call returns false
     * and posts another 1002 event.
     */
    public boolean addTraffic(int count) {
        SettingsStore.flow += count;
        
        if (wouldExceed(0)) {
            notifyLimitReached();
            return false;
        }
        return true;
    }

    public long getLimit() {
        return SettingsStore.maxFlow;
    }

    public void setLimit(long limit) {
        SettingsStore.maxFlow = limit;
    }

    public long getUsed() {
        return SettingsStore.flow;
    }

    public void setUsed(long used) {
        SettingsStore.flow = used;
    }

    public void notifyLimitReached() {
        Result event = Result.ofString(1002, "", 
                this);
        EventQueue.getInstance().enqueue(event);
    }

    public void handleNotify(int ntype, Object o) {
    }

    public void onEvent(int id, Object sender) {
        switch (id) {
        case 9101:
            dialog.dismiss();
            break;
        case 9104:
            dialog.dismiss();
            break;
        default:
            break;
        }
    }

    public void handleError(int errorCode, String detail) {
        // 1002 is the code notifyLimitReached posts. Connections are closed each time, but the
        // dialog opens only if not already showing.
        if (errorCode == 1002) {
            clearConnections();
            if (!dialog.isActive()) {
                dialog
                    .showWithButtons(SettingsStore.getString(543), 
                        2, 
                        1, -1);
                dialog.setListener(this);
            }
        }
    }

    private void clearConnections() {
        ConnectionPool.getInstance().closeAll();
        
    }
}
