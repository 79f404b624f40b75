/*
 * Records audio through Recorder with start, stop and cancel controls, set up from the path,
 * FileName and overwrite parameters the caller passes in. Start stores the file path that
 * Recorder.start returns in recordPath and swaps which button is shown. Stop ends the recording
 * and hands that path to MediaScanClient, which registers the file with the media scanner, returns
 * it to the caller as the TakeVoice_PATH extra with RESULT_OK, and finishes. Cancel or back during
 * a recording stops the recorder, deletes the partial file and its folders, and leaves
 * RESULT_CANCELED.
 */
package m.client.library.addon.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import app.config.AppConfigLoader;
import app.config.PacketBuffer;
import app.config.RequestParams;

import network.NetworkOptions;

import app.util2.AppUtils;
import app.util2.Logger;
import app.util2.Recorder;

import java.io.File;
import java.io.IOException;

import m.client.android.library.core.view.AbstractActivity;

/**
 * AudioRecorder
 * 음성 녹음.
 */
public class AudioRecoderActivity extends AbstractActivity
{
	/**
	 * Created in onCreate; isRecording, start and stop are the only calls made on it.
	 */
	private Recorder recorder;
	/**
	 * Resource ids resolved by name in loadResourceIds; each stays 0 when no resource of that name
	 * exists, because getIdentifier returns 0 in that case.
	 */
	private int layoutId = 0;
	private int menuId = 0;
	private int startId = 0;
	private int stopId = 0;
	private int cancelId = 0;
	private String path = null;
	private String fileName = null;
	private String overwrite = "Y";
	/**
	 * Path of the file being recorded, set by the start button and cleared once stop hands it to
	 * the scanner; the back handler needs it to find what to delete.
	 */
	private String recordPath;
	/**
	 * Holds the start view at child 0 and the stop view at child 1; only one of the two is visible
	 * at a time.
	 */
	private ViewGroup buttonContainer = null;

	/**
	 * The recorder is stopped before scanning so the scanner sees the finished file; the client
	 * keeps its own copy of the path, so clearing the field afterwards does not affect the scan.
	 */
	private void stopRecording() throws IOException {
		recorder.stop();
		new MediaScanClient(AudioRecoderActivity.this, recordPath);
		recordPath = null;
		// Stop 버튼 가리기 및 Start 버튼 보이기
		buttonContainer.getChildAt(0).setVisibility(View.VISIBLE);
		buttonContainer.getChildAt(1).setVisibility(View.GONE);
	}

	/**
	 * Looks resources up by name in the app's own package, so it must run before setContentView
	 * and findViewById use these ids.
	 */
	private void loadResourceIds(final Context context) {
		Resources r = context.getResources();
		layoutId = r.getIdentifier("addon_media_audiorecorder", "layout",
				context.getPackageName());
		menuId = r.getIdentifier("menu", "id", context.getPackageName());
		startId = r.getIdentifier("start", "id", context.getPackageName());
		stopId = r.getIdentifier("stop", "id", context.getPackageName());
		cancelId = r.getIdentifier("cancel", "id", context.getPackageName());
	}

	@Override
	public void onApplicationWillTerminate() {

	}

	@Override
	protected void onDestroy() {
		// Stops a recording still running when the activity is destroyed; unlike the back handler,
		// this keeps the file.
		if (recorder != null && recorder.isRecording()) {
			try {
				recorder.stop();
			} catch (IOException e) {
				Logger.printTrace(e);
			}
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed(){
		super.onBackPressed();

		if (recorder.isRecording()) {
			try {
				// 녹음 중 백버튼 클릭시 rec폴더 이하 생성된 파일 및 디렉토리 삭제
				recorder.stop();

				File dir = new File(recordPath);
				// The stop point is the native record folder setting with its last character
				// removed, compared against each parent's getPath.
				String dirString = AppConfigLoader.getInstance().g_strRecForNative.substring(0, AppConfigLoader.getInstance().g_strRecForNative.length()-1);

				// Deletes the recorded file, then walks up its parent folders deleting each one
				// until reaching that stop folder, which is kept. File.delete returns false on a
				// folder that still holds files, so only folders that have become empty are
				// removed.
				while (!dirString.equals(dir.getPath())) {
					dir.delete();
					dir = dir.getParentFile();
				}

			} catch (IOException e) {
				Logger.printTrace(e);
			}
		}

		setResult(Activity.RESULT_CANCELED);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadResourceIds(this);
		
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutId);
		
		AppConfigLoader.getInstance().setActivityInset(this);
		
		buttonContainer = (ViewGroup) findViewById(menuId);

		// Stop 버튼 가리기 및 Start 버튼 보이기
		buttonContainer.getChildAt(0).setVisibility(View.VISIBLE);
		buttonContainer.getChildAt(1).setVisibility(View.GONE);

		path = (String) mParams.getParam("path");
		fileName = (String) mParams.getParam("FileName");
		overwrite = (String) mParams.getParam("overwrite");

		recorder = new Recorder(AudioRecoderActivity.this, path, fileName, overwrite);

		findViewById(startId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				try {
					// 녹음 시작
					recordPath = recorder.start();
					
					// Start 버튼 가리기 및 Stop 버튼 보이기
					buttonContainer.getChildAt(0).setVisibility(View.GONE);
					buttonContainer.getChildAt(1).setVisibility(View.VISIBLE);
				} catch (Exception e) {
					Logger.printTrace(e);
				}
			}
		});

		findViewById(stopId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				try {
					// 녹음 종료 및 미디어 스캔
					stopRecording();
				} catch (IOException e) {
					Logger.printTrace(e);
				}
			}
		});

		findViewById(cancelId).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				// Cancel reuses the back handler, so a recording in progress is discarded the same
				// way.
				AudioRecoderActivity.this.onBackPressed();
			}
		});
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
	public void requestData(String service, String action,
			PacketBuffer buffer, NetworkOptions options) {

	}

	@Override
	public void responseData(int transactionId, String service, String action,
			String record, NetworkOptions options) {

	}
	
	/**
	 * The context must be an Activity, because the result, finish and UI-thread calls cast it.
	 */
	class MediaScanClient implements MediaScannerConnection.MediaScannerConnectionClient
	{
		private MediaScannerConnection scanner = null;
		private Context context = null;
		private String filePath = null;

		public MediaScanClient(Context context, String filePath) {
			this.filePath = filePath;
			this.context = context;
			// Connecting starts the chain: the connect callback scans the file, and the completion
			// callback returns the result and finishes the activity.
			this.scanner = new MediaScannerConnection(context, this);
			this.scanner.connect();
		}

		@Override
		public void onMediaScannerConnected() {
			scanner.scanFile(filePath, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			scanner.disconnect();

			// Collapses doubled separators in the scanned path before it is returned to the
			// caller.
			String fileName = path.replace("//", "/");

			((Activity) context).runOnUiThread(new Runnable() {
				@Override
				public void run() { 
					Toast.makeText(context, AppUtils.getResourceString(context, "mp_addon_audiorecoder_save_complete"), Toast.LENGTH_SHORT).show();
				} 
			});

			// Return the saved file path to the caller.
			Intent intent = new Intent();
			intent.putExtra("TakeVoice_PATH", fileName);
			((Activity) context).setResult(Activity.RESULT_OK, intent);
			
			((Activity) context).finish();
		}
	}
}
