package app.util2;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Build;

import java.io.IOException;

/**
 * Records the microphone to an AAC (.m4a) file under the app's rec folder
 * (AppConfigLoader.g_strRecForNative + path + "/" + fileName + ".m4a").
 */
public class Recorder {

	private final Context context;
	private final String path;
	private final String fileName;
	private final String overwrite;
	private MediaRecorder mediaRecorder;

	public Recorder(Context context, String path, String fileName, String overwrite) {
		this.context = context;
		this.path = path == null ? "/" : path;
		this.fileName = fileName;
		this.overwrite = overwrite == null ? "Y" : overwrite;
	}

	/** Starts recording and returns the file being written. */
	public String start() throws IOException {
		String filePath = AppUtils.getNameWithNumber(path, "VOICE", fileName, overwrite);
		mediaRecorder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? new MediaRecorder(context) : new MediaRecorder();
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		mediaRecorder.setOutputFile(filePath);
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
		} catch (IOException | RuntimeException e) {
			mediaRecorder.release();
			mediaRecorder = null;
			throw e;
		}
		return filePath;
	}

	/** Stops and releases the recorder; the file is complete afterwards. */
	public void stop() throws IOException {
		if (mediaRecorder == null) {
			return;
		}
		try {
			mediaRecorder.stop();
		} catch (RuntimeException e) {
			throw new IOException("recording stopped before any data was written", e);
		} finally {
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	public boolean isRecording() {
		return mediaRecorder != null;
	}
}
