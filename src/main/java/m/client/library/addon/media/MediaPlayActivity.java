/*
 * Plays the media at the caller's url parameter in a CustomVideoView with a MediaController,
 * covering preparation and playback stalls with a non-cancelable buffering dialog. Buttons switch
 * between full-screen and aspect-kept display or close the player. A touch shows the button bar,
 * which MenuHideHandler hides again after three seconds. The playback position survives
 * recreation: it is saved as Position, restored into seekPosition, and applied in the prepared
 * callback, where a nonzero position leaves the video paused. A playback error marks the activity
 * to finish once completion is reported.
 */
package m.client.library.addon.media;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;

import app.config.AppConfigLoader;
import app.config.PacketBuffer;
import app.config.RequestParams;

import network.NetworkOptions;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import m.client.android.library.core.view.AbstractActivity;

/**
 * 기본 재생 라이브러리를 이용한 미디어 파일 플레이어.
 */
public class MediaPlayActivity extends AbstractActivity {
	
	private MediaController mediaController;
	private CustomVideoView videoView;
	private LinearLayout menuLayout;
	/**
	 * Static, so this flag is shared by all instances and outlives recreation, while the menu view
	 * it describes belongs to one instance.
	 */
	private static boolean controlsVisible = false;
	private ImageButton fullscreenButton;
	private ImageButton originscreenButton;
	private ImageButton cancelButton;
	private ProgressDialog bufferingDialog;
	private Handler hideHandler;  
	/**
	 * Holds only the menu view, not the activity; message 1 hides the menu and clears the shared
	 * visible flag.
	 */
	private static class MenuHideHandler extends Handler
	{  
	    private final LinearLayout menu;   
	    MenuHideHandler(LinearLayout lay)
	    {   
	    	menu = lay;  
	    }   
	    @Override public void handleMessage(Message msg) 
	    {  
	        switch (msg.what) 
	        {   
	        case 1: menu.setVisibility(View.GONE); controlsVisible= false;
	       
	            break;  
	        }
	    } 
	}    
	/**
	 * Schedules the hide message pos milliseconds ahead, first dropping any pending one so the
	 * delay restarts; a pos of 0 schedules nothing.
	 */
	public void hiddenMenu(int pos) 
	{   
	    Message msg = hideHandler.obtainMessage(1);
	    if (pos != 0) 
	    {   
	        hideHandler.removeMessages(1); 
	        hideHandler.sendMessageDelayed(msg, pos); 
	    } 
	}
	public boolean isShowing()
	{
		return controlsVisible;
	}
	
	/**
	 * Position in milliseconds to resume from; 0 means a fresh start.
	 */
	private int seekPosition = 0;
	/**
	 * Set only by the error listener, so an ordinary completion leaves the activity open.
	 */
	private boolean finishOnComplete =false;
	
	@Override
	public void onApplicationWillTerminate() {
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		String url = (String) mParams.getParam("url");
		String scrmode = (String) mParams.getParam("mode");
		
		Resources resources = getResources();
		setContentView(resources.getIdentifier("activity_media_player", "layout", getPackageName()));
		
		AppConfigLoader.getInstance().setActivityInset(this);
		
		if(this.mediaController == null)
		{
			this.mediaController = new MediaController(this);
		}
		
		this.videoView = (CustomVideoView) this.findViewById(resources.getIdentifier("customVideoView", "id", getPackageName()));
		// Black until onPrepared clears it, so nothing shows through before the first frame.
		this.videoView.setBackgroundColor(0xFF000000);
		this.menuLayout = (LinearLayout) this.findViewById(resources.getIdentifier("menuLayout", "id", getPackageName()));
		hideHandler = new MenuHideHandler(menuLayout);
		
		//Start Buffering
		this.bufferingDialog = new ProgressDialog(this);
        this.bufferingDialog.setMessage("Buffering...");
        this.bufferingDialog.setCancelable(false);
        // Dismissed by the prepared or error callback, and shown again around buffering stalls.
        this.bufferingDialog.show();
        
        try
        {
        	this.videoView.setMediaController(mediaController);
        	this.videoView.setVideoURI(Uri.parse(url));
        }
        catch(Exception e)
        {
			e.printStackTrace();
		}
        
        this.videoView.requestFocus();
        
        this.videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			
			@Override
			public boolean onError(MediaPlayer arg0, int arg1, int arg2) {
				finishOnComplete =true;
				MediaPlayActivity.this.bufferingDialog.dismiss();
				
				// Returning false leaves the error to VideoView's own handling, which can then
				// report completion and reach the finish below.
				return false;
			}
		});
        
        this.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mp) {
				
				if(finishOnComplete)
				{
					finish();
				}
				
			}
		});
        
        this.videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			
			@Override
			public void onPrepared(MediaPlayer player) {
				player.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
					public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
                    }
                });
				
				MediaPlayActivity.this.bufferingDialog.dismiss();
				
				//Start
				MediaPlayActivity.this.videoView.setBackgroundColor(0x00000000);
				MediaPlayActivity.this.videoView.seekTo(seekPosition);
				// A fresh start plays at once; a restored position only seeks and waits paused.
				if(seekPosition == 0)
				{
					MediaPlayActivity.this.videoView.start();
				}
				else
				{
					MediaPlayActivity.this.videoView.pause();
				}
				
				
				player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
					
					@Override
					public boolean onInfo(MediaPlayer arg0, int arg1, int arg2) {
						// Buffering stalls during playback bring the dialog back until data flows
						// again; returning false marks every info event as not handled here.
						switch (arg1) {
			            case MediaPlayer.MEDIA_INFO_BUFFERING_START:                    
			            	MediaPlayActivity.this.bufferingDialog.show();
			                break;  
			            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
			            	MediaPlayActivity.this.bufferingDialog.dismiss();
			                break;   
			        } 
					return false;
					}
				});
			}
		});

       
        this.fullscreenButton = (ImageButton) this.findViewById(resources.getIdentifier("fullscreenBtn", "id", getPackageName()));
        this.fullscreenButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				  // Hides the status bar, switches the view to FULL_SCREEN sizing, then swaps
				  // which screen button is shown.
				  getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			 
				  videoView.setFitsSystemWindows(true);					
				  videoView.setDisplayMode(CustomVideoView.DisplayMode.FULL_SCREEN);
				  fullscreenButton.setVisibility(View.GONE);
				  originscreenButton.setVisibility(View.VISIBLE);
			}
		});
        
        this.originscreenButton = (ImageButton) this.findViewById(resources.getIdentifier("originscreenBtn", "id", getPackageName()));
        this.originscreenButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {				
			  // Restores the status bar and aspect-kept sizing, the reverse of the full-screen
			  // button.
			  getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				videoView.setDisplayMode(CustomVideoView.DisplayMode.KEEP_ASPECT_RATIO);
				fullscreenButton.setVisibility(View.VISIBLE);
				originscreenButton.setVisibility(View.GONE);
			}
		});

        this.cancelButton  = (ImageButton) this.findViewById(resources.getIdentifier("cancelBtn", "id", getPackageName()));
        this.cancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {	
				finish();
			}
		});
	}
	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Saves the position in milliseconds and pauses so playback does not run on while the
		// activity may be torn down.
		outState.putInt("Position", this.videoView.getCurrentPosition());
		this.videoView.pause();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// getInt yields 0 when the key is absent, which onPrepared treats as a fresh start.
		this.seekPosition = savedInstanceState.getInt("Position");
		this.videoView.seekTo(seekPosition);
	}
	
	@Override
	public void handlingError(String area, String errCode, String msg,
			String action, NetworkOptions options) {
		
	}

	@Override
	public void onFinishedCaptureView() {
	
	}

	@Override
	public void onRestoreActivity(RequestParams params) {

	}

	@Override
	public void requestData(String service, String action, PacketBuffer buffer,
			NetworkOptions options) {
		
	}

	@Override
	public void responseData(int transactionId, String service, String action,
			String record, NetworkOptions options) {
	
	}
	
	/**
	 * Returns the width of a frame taken from the file when the second argument is exactly
	 * "width", otherwise its height. Any file, IO or runtime failure, including a null frame, is
	 * printed and yields 0; the retriever and stream are released either way.
	 */
	public int getVideoWidthOrHeight(File aFile, String widthOrHeight) throws IOException 
	{
		
		final String VIDEO_WIDTH = "width";
		
	    FileInputStream fis = null;
	    MediaMetadataRetriever rdr = null;

	    try {
	        rdr = new MediaMetadataRetriever();             
	        fis = new FileInputStream(aFile.getAbsolutePath());
	        rdr.setDataSource(fis.getFD());
	        // Without arguments, getFrameAtTime returns a representative frame, or null when none
	        // can be produced.
	        Bitmap b = rdr.getFrameAtTime();
	        if (widthOrHeight.equals(VIDEO_WIDTH)) {
	          return b.getWidth();
	        } else {
	          return b.getHeight();
	        }
	    } catch (FileNotFoundException e) {
	        e.printStackTrace();
	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (RuntimeException e) {
	        e.printStackTrace();
	    } finally {
	        if (rdr != null) {
	            rdr.release();
	        }
	        if (fis != null) {
	            try {
	                fis.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	    return 0;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) 
	{
	    // Only a touch while the menu is hidden shows it and starts the three-second hide; touches
	    // while it is showing do not restart the timer.
	    if (!controlsVisible) 
	    {   
	        menuLayout.setVisibility(View.VISIBLE);   
	        hiddenMenu(3000);
	        controlsVisible =true;
	        
	    } 
	    return super.onTouchEvent(event); 
	}
}
