/*
 * Timer callback that animates a ConfirmDialog according to its phase. Phase 1 shrinks bodyHeight
 * to 0, enters phase 3 and records the time. Phase 2 grows bodyHeight until it is within the
 * margin of the dialog height, then resets to phase 0. Phase 3 acts per mode: auto-dismiss, a
 * progress sweep, or icon flashing. The constructor sets the shared margin to half the font height
 * and the step to twice the font height.
 */
package unnamed;

class StateTicker implements TaskListener {

    long lastTime;
    private final ConfirmDialog game;

    public StateTicker(ConfirmDialog game) {
        this.game = game;
        ConfirmDialog.setMargin2(game.getFont().getHeight() >> 1);
        ConfirmDialog.setSpacing(game.getFont().getHeight() * 2);
    }

    public void onFinish() {
        if (game.phase == 1) {
            // With a 16 px font, margin is 8 and spacing is 32. A bodyHeight of 50 goes to 18
            // (minus a full step), then 9 (halved), then 5 (9 - 4), and being below 8 it snaps to
            // 0.
            if (game.bodyHeight < ConfirmDialog.getMargin2()) {
                game.bodyHeight = 0;
                ConfirmDialog.setPhaseOf(game, 3);
                lastTime = System.currentTimeMillis();
            } else {
                if (game.bodyHeight < ConfirmDialog.getSpacing()) {
                    game.bodyHeight -= game.bodyHeight / 2;
                } else {
                    game.bodyHeight -= ConfirmDialog.getSpacing();
                }
            }
            game.invalidate();
        } else if (game.phase == 2) {
            if (game.getHeight2() - game.bodyHeight < ConfirmDialog.getMargin2()) {
                game.bodyHeight = 0;
                ConfirmDialog.setPhaseOf(game, 0);
            } else {
                if (game.bodyHeight < ConfirmDialog.getSpacing()) {
                    game.bodyHeight += game.bodyHeight / 2;
                } else {
                    game.bodyHeight += ConfirmDialog.getSpacing();
                }
            }
            game.invalidate();
        } else if (game.phase == 3) {
            if (game.mode == 1) {
                long timeStep = System.currentTimeMillis();
                // Mode 1 dismisses with code 1 once 1500 ms have passed since lastTime, which is
                // set only on the phase 1 to 3 transition.
                if (timeStep - lastTime > 1500) {
                    game.dismissWithCode((short) 1);
                }
            } else if (game.mode == 5) {
                // Progress runs 0, 2, …, 100; the next step gives 102, which wraps to 0.
                game.progress += 2;
                if (game.progress > 100) {
                    game.progress = 0;
                }
                game.invalidate();
            } else if (game.mode == 8) {
                game.progress++;
                // Even ticks use iconA and odd ticks iconB. The frame changes every two ticks,
                // cycling 0, 5, 3, 6 over eight ticks.
                int modIndex = game.progress % 2;
                if (modIndex == 0) {
                    game.icon = ResourceManager.getInstance().getImage(ResourceManager.iconA);
                } else if (modIndex == 1) {
                    game.icon = ResourceManager.getInstance().getImage(ResourceManager.iconB);
                }
                switch (game.progress % 8) {
                    case 0:
                    case 1:
                        game.iconFrame = 0;
                        break;
                    case 2:
                    case 3:
                        game.iconFrame = 5;
                        break;
                    case 4:
                    case 5:
                        game.iconFrame = 3;
                        break;
                    case 6:
                    case 7:
                        game.iconFrame = 6;
                        break;
                }
                game.invalidate();
            }
        } else if (game.phase == 0) {
        }
    }
}
