package app.webview;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.util2.AppUtils;
import app.util2.Logger;
import app.util2.MemoryUtils;

public class ResourceCopyManager {
    private String basePath = null;
    private final String intStorageType = "INT";             //내부 저장소
    private final String extStorageType = "EXT";             //외부 저장소
    private final String extMemNotAvail = "EXT_MEM_NOT_AVAIL";              //외부 저장소를 사용할 수 없는 단말
    private final String insufficientMemory = "INSUFFICIENT_MEMORY";         //여유 저장 공간이 부족한 단말

    private Context context = null;
    private CopyListener listener = null;

    private String destDir = null;
    private final String resFileName = "OrgResFile.ogg";
    private float totalSize = 0, remainingSize = 0, copiedSize = 0;
    private  float percent = 0;

    /**
     * resSize is the expected total byte count, used only for progress. If it is 0, the percent
     * becomes infinite and is clamped to 100.
     */
    public ResourceCopyManager(Context context, long resSize, CopyListener resCopyCallBack) {
        String packageName = context.getPackageName();
        basePath = "/Android/data/" + packageName + "/files/";

        this.listener = resCopyCallBack;
        totalSize = resSize;
        this.context = context;
    }

    /**
     * 리소스파일을 읽어서 파일로 출력.
     *
     * @param inputStream 읽을 리소스 스트림
     * @param filePath    저장할 상대 경로
     * @throws IOException
     */
    private void copyStream(InputStream inputStream, String filePath) throws IOException {
        //Buffer Input Stream
        BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream);
        //Buffer Output Stream
        FileOutputStream fileOutputStream = new FileOutputStream(destDir + filePath);
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

        byte data[] = new byte[10240];
        int byteRead;
        try {
        while ((byteRead = bufferedInputStream.read(data, 0, data.length)) != -1) {
            // 복사된 길이를 계속 갱신
            bufferedOutputStream.write(data, 0, byteRead);
            copiedSize += byteRead;
            remainingSize = totalSize - copiedSize;
            // The percent is the share of totalSize copied so far.
            // For example, totalSize 1000 and copiedSize 300 give 30, and copiedSize 1000 gives
            // 100.
            percent = copiedSize / totalSize * 100;
            if (percent > 100) {
                percent = 100;
            }

            if (listener != null) {
                //진행률을 파라미터로 넘김.
                listener.onProgress(AppUtils.getResourceString(context, "mp_resource_is_copying"), (int) totalSize, byteRead, (int) remainingSize, (int) percent);
            }
        }
        // The stream is closed whether the loop ends normally or with an IOException.
        bufferedOutputStream.flush();
        } finally {
        bufferedOutputStream.close();
        }
    }

    /**
     * 디렉토리를 복사처리하고 디렉토리 안에 파일을 복사.
     *
     * @param dirPath
     * @throws IOException
     */
    private void copyAssetDir(String dirPath) throws IOException {
        AssetManager assetManager = context.getAssets();
        String filePaths[] = assetManager.list(dirPath);
        for (String fileName : filePaths) {
            String path;
            String filePath = dirPath + File.separator + fileName;
            Log.e("SyncResourceCopyManager_filePath::", filePath);
            // A name containing a dot is copied as a file. Any other name is created as a
            // directory and walked recursively.
            if (fileName.contains(".")) {
                path = filePath;
                InputStream assetStream = assetManager.open(filePath, AssetManager.ACCESS_BUFFER);
                try {
                    copyStream(assetStream, path);
                } finally {
                    assetStream.close();
                }
            } else {
                path = destDir + filePath;
                // mkdir creates one level only; the parent already exists from copyResDir or the
                // enclosing call.
                new File(path).mkdir();
                copyAssetDir(filePath);
            }
        }
    }

    /**
     * res 하위의 모든 파일 및 폴더를 복사 처리
     *
     * @param dirPath
     * @throws IOException
     */
    private void copyResDir(String dirPath) throws IOException {
        // mkdirs creates the whole chain under destDir, so the one-level mkdir calls in
        // copyAssetDir have a parent.
        new File(destDir + dirPath).mkdirs();
        copyAssetDir(dirPath);
        if (listener != null) {
            //진행상태를 전체데이터 만큼 채움
            listener.onProgress(AppUtils.getResourceString(context, "mp_resource_copy_is_completed"), (int) totalSize, 0, 0, 100);
        }
    }

    /**
     * 리소스파일복사 절차 시작.
     */
    public void startCopyResourceFile() {
        boolean isCopyRes = true;
        String savingMemoryType = "INT";
        String failMsg = "FAIL";
        Exception copyException = null;
        try {

            //내부 저장소 여유 용량
            long intMemSize = MemoryUtils.getAvailableInternalMemorySize();
            MemoryUtils.getAvailableExternalMemorySize();

            //여유 저장 용량이 전체 리소스 용량의 1.5배를 넘는 경우 외부 저장소로 복사함.
            if (intMemSize > totalSize * 1.5) {
                if (MemoryUtils.externalMemoryAvailable()) {
                    savingMemoryType = "EXT";
                    // basePath starts and ends with a separator, so asset paths are appended
                    // directly.
                    destDir = Environment.getExternalStorageDirectory().getAbsolutePath() + basePath;
                    copyResDir("res");
                } else {
                    /*외부 저장소 없음*/
                    isCopyRes = false;
                    failMsg = extMemNotAvail;
                }

            } else {
                /* 단말의 저장 공간이 부족함 */
                isCopyRes = false;
                failMsg = insufficientMemory;
            }
        } catch (Exception e) {
            isCopyRes = false;
            copyException = e;
        }
        Log.e("ResCopyCallBackObj::", String.valueOf(listener));
        // Without a listener the outcome is not reported and the storage type is not saved.
        if (listener != null) {
            if (isCopyRes) {
                //리소스 저장 위치를 설정 정보에 저장함.
                Log.e("savingMemoryType::", savingMemoryType);

                // The storage type is saved only after a complete copy.
                AppUtils.setConfigInfomation("CF_DEFAULT_DOCUMENT_LOCATION", savingMemoryType, context);
                listener.onSuccess();
            } else {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                }
                // failMsg stays "FAIL" only when an exception occurred. The two other messages
                // come with a null exception.
                listener.onFail(failMsg, copyException);
            }
        }
    }

    /**
     * Only onSuccess is required. onProgress does nothing by default, and onFail prints the trace.
     */
    public static abstract class CopyListener {

        public void onProgress(String desc, int totalBytes, int currentByte, int remainingByte, int percent) {

        }

        public abstract void onSuccess();

        public void onFail(String desc, Exception e) {
            Logger.printTrace(e);
        }
    }
}
