/*
 * Manages one camera capture Player, reached through a lazily created singleton. isSupported
 * probes capture once and caches the result. startCapture creates and realizes the player, binds
 * its VideoControl full screen to CameraCanvas and starts the preview. takeSnapshot then grabs an
 * image, hands it to setData and stops the player; startPreview clears that data and restarts it,
 * and release closes everything. takeSnapshot and startPreview need a prior successful
 * startCapture, since they use player and videoControl directly.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * Camera capture manager.
 * 
 */
public class VideoCapture extends ObservableData {
	private Player player;
	
	private VideoControl videoControl;

	private boolean capturing;
	
	private String snapshotEncoding;
	
	private boolean videoSupported=false;
	
	private static VideoCapture instance;
	
	/**
	 * Makes isSupported probe only on its first call; later calls return videoSupported unchanged.
	 */
	private boolean supportChecked=false;
	
	private VideoCapture() {
		
	}

	/**
	 * Get the singleton instance.
	 * 
	 * @return the singleton instance
	 */
	public static VideoCapture getInstance(){
		if(instance==null){
			instance=new VideoCapture();
		}
		
		return instance;
	}
	
	/**
	 * Get the current status.
	 * 
	 * @return current status.
	 */
	public boolean isCapturing()
	{
		return capturing;
	}
	
	/**
	 * Release camera resource.
	 * 
	 * @return true for operation success.
	 */
	public boolean release() {
		if (videoControl != null) {
			videoControl.setVisible(false);
			videoControl = null;
		}

		if (player != null) {
			player.close();
			player = null;
		}

		// Clearing capturing and the observable data lets a later startCapture start fresh.
		capturing=false;	
		clearData();
		return true;
	}

	/**
	 * Get the camera support status.
	 * 
	 * @return camera suported status.
	 */
	public boolean isSupported(){
		if(!supportChecked){
			//check through system property.
			String support = System.getProperty("supports.video.capture");
			// A "true" property marks support even if the probe below fails.
			if (support != null && support.equals("true")){  
				videoSupported = true; 
			}  
				
			//check by opening a capture player.
			try {
		    	String str = "capture://video";
		    	String str2 = "capture://image";;
		    	// On a platform string containing "nokia" the image locator is tried first, and
		    	// the video locator only if that throws MediaException; other platforms use the
		    	// video locator. The probe player is closed at once.
		    	if (System.getProperty("microedition.platform").toLowerCase().indexOf("nokia") != -1){ 
		    		try{
		    			player = Manager.createPlayer(str2);
						player.close();
						player = null;
						videoSupported=true;
		    		}catch(MediaException e){
		    			player = Manager.createPlayer(str);
						player.close();
						player = null;
						videoSupported=true;
		    		}
		    	}else{
		    		player = Manager.createPlayer(str);
					player.close();
					player = null;
					videoSupported=true;
		    	}
		    } catch (IOException e) {
		    	e.printStackTrace();
		    } catch (MediaException e) {
		    	e.printStackTrace();
		    }  
		    
		    supportChecked=true;
		}
		return videoSupported;
	}

	/**
	 * Take a picture.
	 * 
	 * @return true for take a picture successfully.
	 */
	public boolean takeSnapshot() {
		try {
			// The image is stored before the preview is hidden and the player stopped; a
			// MediaException reports -1 to listeners and returns false, a SecurityException
			// reports 3 and is rethrown.
			setData(videoControl.getSnapshot(snapshotEncoding));
			videoControl.setVisible(false);
			player.stop();
			return true;
		} catch (MediaException e) {
			e.printStackTrace();
			notifyListener(-1, null);
			return false;
		}catch(SecurityException e){
			e.printStackTrace();
			notifyListener(3, null);
			throw e;
		}
	}
	
	/**
	 * Start preview with camera.
	 * 
	 * @return true for start success.
	 */
	public boolean startPreview() {
		try {
			// Clears the previous snapshot before the preview is shown again.
			setData((byte[])null);
			videoControl.setVisible(true);
			player.start();
			return true;
		} catch (MediaException e) {
			e.printStackTrace();
			notifyListener(-1, null);
			return false;
		}
	}

	/**
	 * Start capture with camera. The bounds arguments are not applied;
	 * the preview is shown full screen.
	 * 
	 * @return true for capture success.
	 */
	public boolean startCapture(int sx, int sy, int width, int height) {
		try {
			String str = "capture://video";
			String str2 = "capture://image";

			if (System.getProperty("microedition.platform").toLowerCase().indexOf("nokia") != -1){ 
	    		try{
	    			player = Manager.createPlayer(str2);
	    		}catch(MediaException e){
	    			player = Manager.createPlayer(str);
	    		}
			}else{
				player = Manager.createPlayer(str);				
			}
			 // The player must be realized before getControl can return its VideoControl; without
			 // one the player is released and false is returned.
			 player.realize();
			 videoControl = (VideoControl)(((Controllable)player).getControl("VideoControl"));
			 
			 if(videoControl == null){
			 	release();
			 	return false;
			 }
			 
			 // The encoding is looked up once and reused across captures; it may stay null, in
			 // which case getSnapshot uses the device default format.
			 if(snapshotEncoding==null){
				 snapshotEncoding = findJpegEncoding();	 
			 }
			 
			 
			 CameraCanvas.getInstance().open();
			 videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,CameraCanvas.getInstance());
			 videoControl.setDisplayFullScreen(true);
				
			// capturing is set only after prefetch and start succeed; an IOException or
			// MediaException on the way gives false.
			player.prefetch();
			player.start();
			videoControl.setVisible(true);
			capturing=true;
			
			return true;
		} catch (IOException e) {
			e.printStackTrace();
		} catch (MediaException e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Takes the jpeg entry from the space-separated property, e.g. "encoding=jpeg&width=160
	 * encoding=png" gives "encoding=jpeg&width=160"; null if the property or a jpeg entry is
	 * missing.
	 */
	private String findJpegEncoding(){
		String encoding = null;
		
		String encodings = System.getProperty("video.snapshot.encodings");
		if(encodings==null){
			return encoding;
		}
		int encodingIndex=encodings.indexOf("encoding=jpeg");
		
		if(encodingIndex>-1){
			int index=encodings.indexOf(" ",encodingIndex+"encoding=jpeg".length());
			
			if(index>-1){
				encoding=encodings.substring(encodingIndex,index);
			}else{
				encoding=encodings.substring(encodingIndex);
			}
		}
	
		return encoding;
	}
}
