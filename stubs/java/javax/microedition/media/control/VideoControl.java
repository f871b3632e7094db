/*
 * Stand-in for JSR-135 javax.microedition.media.control.VideoControl, which MicroEmulator 2.0.4 does not
 * provide. Only the members VideoCapture uses. The capture player of the stand-in Manager implements it.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);

    byte[] getSnapshot(String imageType) throws MediaException;
}
