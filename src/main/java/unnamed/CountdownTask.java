package unnamed;

import com.netease.rpmms.SettingsStore;

/**
 * Counts down from 180, once per scheduler run, showing the count on the captcha button. At 0 it
 * cancels itself and refreshes the captcha, which makes 181 runs in all.
 */
class CountdownTask implements TaskListener {

    public int countdown;
    
    private final RegLoginCanvas host;
    
    CountdownTask(RegLoginCanvas canvas) {
        super();
        host = canvas;
        countdown = 180;
    }

    public void onFinish() {
        if (countdown == 0) {
            TaskScheduler.getInstance().cancel(this);
            if (host.captchaButton != null) {
                RegLoginCanvas.refreshCaptcha(host);
            }
        } else {
            if (host.captchaButton != null) {
                host.captchaButton.setText(SettingsStore.getString(234)+"(" 
                        + countdown + ")");
            }
        }
        countdown--;
    }
    
}
