/*
 * Keeps mail push alive in one of two modes chosen by start. In streaming mode a worker thread
 * polls a DataChannel every second, acknowledges new-mail push stanzas, triggers a mail sync once
 * per distinct push id, and sends a noop after five idle minutes; any error releases the channel,
 * waits, and queues a folder sync. Otherwise repeating poll and keep-alive listeners are scheduled
 * on TaskScheduler. The running flag is shared by both modes: stopTimers clears it, which ends the
 * worker loop as well as cancelling the timers.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import com.netease.rpmms.SettingsStore;

public class PushWorker implements Runnable {
    private static PushWorker instance;
    private boolean enabled;
    private boolean running;
    private Thread worker;
    private DataChannel channel;
    /**
     * Starts empty so the first push id always differs and triggers a sync.
     */
    private String lastPushId;
    private long lastActivityTime;
    /**
     * Set when a noop is sent; recover then waits one second instead of up to two minutes.
     */
    private boolean refreshPending;
    private TaskListener pollTimer = null;
    private TaskListener keepAliveTimer = null;
    public PushWorker() {
        this.lastPushId = "";
    }

    public static PushWorker getInstance() {
        if (instance == null) {
            instance = new PushWorker();
        }
        return instance;
    }

    /**
     * The worker thread is started only if none exists; run clears worker on exit so a later call
     * can start a new one.
     */
    public void start(DataChannel chan, boolean streaming) {
        this.enabled = streaming;
        if (this.enabled) {
            this.channel = chan;
            if (this.worker == null) {
                this.worker = new Thread(this);
                this.worker.start();
            }
        } else {
            startTimers();
        }
    }

    public boolean isRunning() {
        return this.running;
    }

    public void stopTimers() {
        this.running = false;
        if (this.pollTimer != null) {
            TaskScheduler.getInstance().cancel(this.pollTimer);
            this.pollTimer = null;
        }
        if (this.keepAliveTimer != null) {
            TaskScheduler.getInstance().cancel(this.keepAliveTimer);
            this.keepAliveTimer = null;
        }
    }

    protected void releaseChannel() {
        if (this.channel != null) {
            this.channel.start();
            ConnectionPool.getInstance().release(this.channel);
            this.channel = null;
        }
    }

    /**
     * Runs until running is cleared; an exception while still running goes to recover, after which
     * polling resumes.
     */
    public void run() {
        this.running = true;
        this.lastActivityTime = System.currentTimeMillis();
        while (this.running) {
            try {
                pollChannel();
                sleep(1000L);
            } catch (Exception e) {
                if (!isRunning()) continue;
                recover();
            }
        }
        this.running = false;
        // Gives the channel back to the pool and clears worker so start can spawn a fresh thread.
        releaseChannel();
        this.worker = null;
    }

        /**
         * A null channel is reported as IOException so run routes it through recover.
         */
        private void pollChannel() throws IOException {
            if (this.channel == null) {
                throw new IOException("Channel is null");
            }
                    RequestManager channel = (RequestManager) this.channel;
                    RecordStream chan = ChannelManager.getInstance().getChannel(channel.getRequestId());
                    // Bytes are checked first so the read happens only when data is waiting,
                    // keeping each one-second pass from blocking on an idle stream.
                    if (chan.available() > 0) {
                XmlElement resp = fetchResponse(this.channel);
                if (resp != null) {
                    MailService.getInstance().setState(1002);

                    if (isNoop(resp)) {
                        this.lastActivityTime = System.currentTimeMillis();
                    } else if (isNewMail(resp)) {
                        // id
                        String id = resp.getAttribute("id");
                        HttpRequest ack = StanzaBuilder.getInstance().buildClientAck(id);
                        this.channel.sendPacket(ack, (byte) 0);

                        // Inbox
                        if (!this.lastPushId.equals(id)) {
                            MailService.getInstance().syncMail(true, null, false, null);
                            this.lastPushId = id;
                        }
                    }
                }
            }

            // Ping (NOOP)
            long t = System.currentTimeMillis();
            long noopDeltaPeriodMs = 300000; // 5min * 60s/min * 1000ms/s
            // With the last activity at 0 ms, a pass at 300001 ms sends a noop and resets the
            // clock, so at most one noop goes out per five idle minutes.
            if (t - this.lastActivityTime > noopDeltaPeriodMs) {
                HttpRequest noop = StanzaBuilder.getInstance().buildNoopRequest();

                this.channel.sendPacket(noop, (byte) 0);

                this.refreshPending = true;
                this.lastActivityTime = System.currentTimeMillis();
            }
        }

    /**
     * Listeners are created only when absent, so repeated calls do not schedule duplicates.
     */
    public void startTimers() {
        this.running = true;
        // poll
        if (this.pollTimer == null) {
            this.pollTimer = new RetryListener(this);
            // Polls every 900000 ms, i.e. 15 minutes, after an initial 15-minute delay.
            TaskScheduler.getInstance().scheduleRepeating(this.pollTimer, 900000, 900000);
        }
        // keepAlive
        short interval = 10;
        if (SettingsStore.activeStore != null) {
            interval = SettingsStore.activeStore.priority;
        }
        // Minutes come from the active settings store, or 10 when there is none; 10 gives 600000
        // ms.
        int timer = interval * 60 * 1000;
        if (this.keepAliveTimer == null) {
            this.keepAliveTimer = new RefreshListener(this);
            TaskScheduler.getInstance().scheduleRepeating(this.keepAliveTimer, timer, timer);
        }
    }

    private void recover() {
        MailService.getInstance().setState(1003);

        releaseChannel();

        // A failure right after a noop retries after one second; otherwise the wait is up to 120
        // one-second sleeps, checking running each second so stopTimers ends it promptly.
        if (this.refreshPending) {
            sleep(1000L);
            this.refreshPending = false;
        } else {
            for (int i = 0; this.running && i < 120; i++) {
                sleep(1000L);
            }
        }
        if (!this.running) {
            return;
        }
        MailService.getInstance().enqueueFolderSync(null);

        // Resetting the activity time keeps the next pass from sending a noop at once.
        this.lastActivityTime = System.currentTimeMillis();
    }

    /**
     * Foreground shortens keep-alive to one minute and sets poll to 15 minutes; background
     * restores the configured keep-alive minutes (default 10).
     */
    public void refreshTimers(boolean foreground) {
        if (foreground) {
            TaskScheduler.getInstance().setDelay(this.pollTimer, 900000);
            TaskScheduler.getInstance().setDelay(this.keepAliveTimer, 60000);
        } else {
            short interval = 10;
            if (SettingsStore.activeStore != null) {
                interval = SettingsStore.activeStore.priority;
            }
            TaskScheduler.getInstance().setDelay(this.keepAliveTimer, interval * 60 * 1000);
        }
    }

    /**
     * Non-positive values or a missing timer are ignored; 5 minutes becomes 300000 ms.
     */
    public void setKeepAliveMinutes(int minutes) {
        if (this.keepAliveTimer != null && minutes > 0) {
            TaskScheduler.getInstance().setRepeatInterval(this.keepAliveTimer, minutes * 60 * 1000);
        }
    }

    /**
     * Converts to milliseconds (30 becomes 30000) and sets the poll timer's delay; non-positive
     * values are ignored.
     */
    public void setPollSeconds(int seconds) {
        if (this.pollTimer != null && seconds > 0) {
            TaskScheduler.getInstance().setDelay(this.pollTimer, seconds * 1000);
        }
    }

    // Helpers
    private XmlElement fetchResponse(DataChannel chan) throws IOException {
        // Reads from the channel field rather than the argument, and returns null unless that
        // channel is a RequestManager.
        if (this.channel == null || !(this.channel instanceof RequestManager)) {
            return null;
        }
        RequestManager manager = (RequestManager) this.channel;
        XmlElement resp = manager.readResource(ChannelManager.getInstance().getChannel(manager.getRequestId()));

        return resp;
    }

    /**
     * A noop is a stanza with type "set" whose first child is named "noop"; only the first child
     * is inspected.
     */
    private boolean isNoop(XmlElement response) {
        Vector elements = response.getChildren();
        XmlElement top = null;
        if (elements != null) {
            top = (XmlElement) elements.elementAt(0);
        }
        if (response.getAttribute("type") == null || !response.getAttribute("type").equals("set") || top == null || !top.getName().equals("noop")) {
            return false;
        }
        return true;
    }

    private boolean isNewMail(XmlElement response) {
        if (response == null) {
            return false;
        }
        Vector elements = response.getChildren();
        XmlElement top = null;
        if (elements != null) {
            top = (XmlElement) elements.elementAt(0);
        }

        // New mail requires the first child to be "push" with type "newmail".
        if ((top == null || !top.getName().equals("push")) ||
                !top.getAttribute("type").equals("newmail")) {
            return false;
        }
        return true;
    }

    /**
     * Interruptions are swallowed, so a wait may end early without signalling the caller.
     */
    private void sleep(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException e) {
        }
    }
}
