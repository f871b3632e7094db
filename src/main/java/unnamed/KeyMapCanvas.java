/*
 * Maps raw key code -8 to action 19 and hands every other key code to the base canvas mapping.
 */
package unnamed;

public class KeyMapCanvas extends BaseGameCanvas {

    protected int keyCodeToAction(int key) {
        int action = key;

        switch (key) {
            case -8:
                action = 19;
                break;
            default:
                action = super.keyCodeToAction(key);
        }

        return action;
    }
}
