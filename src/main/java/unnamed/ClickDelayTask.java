/*
 * Drives the key-hold delay for a KeyUtil owner. Each finish bumps count and, while the owner is
 * in phase 2, moves it to phase 1 once the key has been held 1000 ms, or 200 ms when the canvas
 * auto-paints. It then repaints the owner.
 */
package unnamed;

class ClickDelayTask implements TaskListener {
    int count;
    private final KeyUtil owner;

    ClickDelayTask(KeyUtil keycode) {
        owner = keycode;
        count = 0;
    }

    public void onFinish() {
        count++;
        // 按住超过一定时间后切换状态
        if(owner.phase==2){
            // Elapsed hold time is measured from owner.lastPressTime. For example, pressed at t
            // and finishing at t+250 switches only in auto-paint mode.
            long time=System.currentTimeMillis();
            if((time-owner.lastPressTime)>=1000){
                KeyUtil.setPhase(owner, 1);
            }else if(BaseGameCanvas.getInstance().isAutoPaint()){
                if((time-owner.lastPressTime)>=200){
                    KeyUtil.setPhase(owner, 1);
                }
            }
        }

        owner.invalidate();
    }

    /**
     * Cancels this task in the shared scheduler before zeroing count, so a pending run cannot bump
     * the fresh count.
     */
    public void reset() {
        TaskScheduler.getInstance().cancel(this);
        count = 0;
    }
}
