/*
 * A thread that, when started, passes the "mcore_temp_file" subpath of the app files directory,
 * with a trailing separator, to AppConfigLoader.removeTempData, so the clearing runs off the
 * caller's thread.
 */
package app.util2;

import android.content.Context;

import java.io.File;

import app.config.AppConfigLoader;

public class TempFileCleaner extends Thread {
    Context context;

    public TempFileCleaner(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        // temp 데이터 저장 디렉토리 삭제
        String filePath = context.getFilesDir() + File.separator + "mcore_temp_file" + File.separator;

        AppConfigLoader.getInstance().removeTempData(context, filePath);
    }
}
