package unnamed;

import java.util.Vector;

/**
 * pool holds every created client, idle or in use. idle and idleSince are parallel queues: the nth
 * timestamp belongs to the nth idle client, so every put or poll must touch both.
 */
public class ConnectionPool implements TaskListener {

    Vector pool = new Vector();
    
    MessageQueue idle = new MessageQueue();
    
    MessageQueue idleSince = new MessageQueue();
    
    TaskListener cleanupTask;
    
    static ConnectionPool instance;
    
    public static ConnectionPool getInstance() {
        if (instance == null) {
            instance = new ConnectionPool();
        }
        return instance;
    }
    
    protected static DataChannel createConnection(byte connectionType) {
        DataChannel client = null;
        if (connectionType == 1) {
            client = new RequestManager();
        } else {
            client = new HttpProxyClient();
        }
        client.session = TaskRunner.getInstance();
        return client;
    }
    
    /**
     * The first call schedules onFinish as a sweep every 2 minutes. An idle client released under
     * 10 minutes ago is reused, and older ones are stopped and dropped. Entries whose isClosed()
     * is false leave the queues but stay in pool.
     */
    public DataChannel acquire() {
        if (cleanupTask == null) {
            cleanupTask = this;
            TaskScheduler.getInstance()
                .scheduleRepeating(cleanupTask, 2 * 60 * 1000, 2 * 60 * 1000);
        }
        
        DataChannel client = null;
        synchronized (idle) {
            while (idleSince.size() > 0) {
                Long since = (Long) idleSince.poll();
                client = (DataChannel) idle.poll();
                
                if (!client.isClosed()) {
                    continue;
                }
                long diff = System.currentTimeMillis() - since.longValue();
                if (diff > 10 * 60 * 1000) {
                    pool.removeElement(client);
                    client.stop();
                    client = null;
                } else {
                    return client;
                }
            }
        }
        client = createConnection(getConnectionType());
        pool.addElement(client);
        return client;
    }

    public DataChannel createSpare() {
        DataChannel spare = createConnection((byte) 1);
        pool.addElement(spare);
        return spare;
    }

    /**
     * Only clients reporting isClosed() are queued for reuse; the rest are stopped and dropped.
     * The contains check avoids double entries that would misalign the two queues.
     */
    public void release(DataChannel client) {
        if (idle == null || !client.isClosed()) {
            pool.removeElement(client);
            client.stop();
            client = null;
        } else {
            synchronized (idle) {
                if (!idle.contains(client)) {
                    idle.put(client);
                    idleSince.put(new Long(System.currentTimeMillis()));
                }
            }
        }
    }

    private byte getConnectionType() {
        if (GatewayDetector.getInstance().isDirect()) {
            return 1;
        }
        return 0;
    }
    
    /**
     * Walks from the oldest release and stops at the first client still young, since the queues
     * are in release order. The last idle client is kept for 10 minutes when not direct, and all
     * others for 2 minutes.
     */
    public void onFinish() {
        synchronized (idle) {
            while (idle.size() > 0) {
                Long since = (Long) idleSince.peek();
                DataChannel client = (DataChannel) idle.peek();
                
                if (!client.isClosed()) {
                    pool.removeElement(client);
                    idleSince.poll();
                    idle.poll();
                    continue;
                }
                
                long diff = System.currentTimeMillis() - since.longValue();
                if (idle.size() == 1 && !GatewayDetector.getInstance().isDirect()) {
                    if (diff > 10 * 60 * 1000) {
                        pool.removeElement(client);
                        idleSince.poll();
                        idle.poll();
                        client.stop();
                        client = null;
                    } else {
                        break;
                    }
                } else {
                    if (diff > 2 * 60 * 1000) {
                        pool.removeElement(client);
                        idleSince.poll();
                        idle.poll();
                        client.stop();
                        client = null;
                    } else {
                        break;
                    }
                }
            }
        }
    }

    /**
     * Stops every client, idle or in use, and empties all three collections. The lock order is
     * pool, then idle.
     */
    public void closeAll() {
        synchronized (pool) {
            for (int i = 0; i < pool.size(); i++) {
                DataChannel client = (DataChannel) pool.elementAt(i);
                client.stop();
            }
            pool.removeAllElements();
            synchronized (idle) {
                idle.clear();
                idleSince.clear();
            }
        }
        
    }
}
