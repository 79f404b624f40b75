/*
 * Downloads resource archives listed in JSON batch objects, one batch at a time, checks each
 * archive against an MD5 digest or its size, and unzips it into the resource directory. The
 * constructor totals the declared sizes and starts a ResourceBatchThread for the first batch. That
 * thread deletes the batch's listed files and then starts one FileDownloadThread per file entry.
 * Each download either goes to a network manager's extendResourceFileDownload method or is fetched
 * over HTTP(S), then marks its entry "done" and calls onBatchFinished, which starts the next batch
 * or, after the last one, reports success. Progress counters, the listener and the failure flag
 * are static, so they are shared by every thread and instance.
 */
package app.webview;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import app.config.AppConfigLoader;
import app.util2.AppUtils;
import app.util2.DeviceUtils;
import app.util2.FileCopier;
import app.util2.FileUtil;
import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.Md5Utils;

import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class ResourceUpdater {

    /**
     * Callbacks for the whole update. After the last batch, onSuccess(version, roleId) runs first,
     * then onProgress at 100, then onSuccess(). onFail and onProgress are no-ops unless a subclass
     * overrides them.
     */
    public static abstract class UpdateListener {

        /**
         * 리소스 다운로드 완료
         */
        public abstract void onSuccess();

        /**
         * 리소스 다운로드 완료
         */
        public abstract void onSuccess(String version, String roleId);

        /**
         * 리소스 다운로드 실패
         */
        public void onFail(String msg, Exception e) {
        }

        /**
         * 리소스 다운로드 상태
         */
        public synchronized void onProgress(int total, int current, int remain, int percent) {
        }
    }



    private AbstractActivity activity;
    /**
     * Static, so each new ResourceUpdater replaces it. The static reporters deliveryProgressInfo
     * and processResUpdateError always notify the most recently registered listener.
     */
    private static UpdateListener listener = null;

    /**
     * Both values are re-read from storage by every ResourceBatchThread. threadPoolSetting also
     * decides, in FileDownloadThread.run, whether the ranged retry connection or the plain
     * connection is used.
     */
    private String runThreadFlag = "";
    private String threadPoolSetting = "";

    /**
     * 전체 배치 완료 처리 여부
     */
    private boolean allBatchesFinished = false;

    /**
     * 다운로드 할 정보를 담고있는 JSONObject
     */
    private JSONObject[] resourceInfos;

    /**
     * 리소스 루트 디렉토리
     */
    private String resourceDir;

    /**
     * Key into AppConfigLoader.netConnInfos that tryExtendDownload uses to pick the network
     * manager.
     */
    private String netConnKey;

    /**
     * 전체 리소스 사이즈
     */
    private static int totalSize;

    /**
     * 전체 리소스 사이즈
     */
    private static int accumulatedSize;

    /**
     * 받은 리소스 사이즈
     */
    private static int receivedSize;

    /**
     * 다운로드 Batch 인덱스
     */
    private static int batchIndex;

    /**
     * 리소스 패킹 - 리소스 사이즈 미정의시
     */
    private static boolean sizeUnknown;

    /**
     * 리소스 업데이트 실패 flag
     */
    private static boolean isFailAppUpdating;

    /**
     * Ones digit of the last reported percentage. It starts at -1 so the first progress call
     * always reports. The constructor does not reset it.
     */
    static int lastPercentDigit = -1;

    public ResourceUpdater(JSONObject[] resourceInfos, String resourceDir, String netConnKey, UpdateListener listener, AbstractActivity activity) {
        this.resourceInfos = resourceInfos;
        this.resourceDir = resourceDir;
        this.netConnKey = netConnKey;
        ResourceUpdater.listener = listener;
        this.activity = activity;
        // These statics are shared across instances, so creating a new updater resets the counters
        // that any still-running downloads are using.
        batchIndex = 0;
        isFailAppUpdating = false;
        accumulatedSize = 0;
        receivedSize = 0;
        sizeUnknown = false;

        if (resourceInfos.length > 0) {
            try {
                for (int i = 0; i < this.resourceInfos.length; i++) {

                    if (!this.resourceInfos[i].isNull("total_file_size")) {
                        accumulatedSize += this.resourceInfos[i].getInt("total_file_size");
                    }
                }
                totalSize = accumulatedSize;
                // A total of zero means no batch declared a size. Each download then takes
                // totalSize from its own response's Content-Length (see the read loop).
                if (totalSize == 0) sizeUnknown = true;
            } catch (Exception ignored) {
            }

            // Post-increment: batch 0 is started and batchIndex becomes 1. onBatchFinished relies
            // on batchIndex - 1 naming the batch that is currently running.
            ResourceBatchThread resourceBatchThread = new ResourceBatchThread(this.resourceInfos[batchIndex++]);
            resourceBatchThread.start();
        }
    }

    /**
     * Adds bytes to the shared counter without computing or reporting progress, unlike
     * deliveryProgressInfo.
     */
    public static synchronized void addReceivedDataSize(int received) {
        receivedSize += received;
    }

    /**
     * A null file means the app cache directory. Only regular files are deleted; subdirectories
     * are emptied recursively but remain in place. A failed delete is logged and the loop goes on
     * with the next entry.
     */
    private void clearDirectory(Context context, File file) {
        if (file == null) {
            // file이 null일 경우 캐시 디렉토리를 처리
            file = context.getCacheDir();
        }

        if (file == null || !file.exists()) {
            return; // 디렉토리가 존재하지 않으면 반환
        }

        File[] dirs = file.listFiles();
        if (dirs == null || dirs.length == 0) {
            return; // 디렉토리가 비어있다면 반환
        }

        // 디렉토리와 파일을 순회하면서 하나씩 제거
        for (File dir : dirs) {
            try {
                if (dir.isDirectory()) {
                    clearDirectory(context, dir); // 서브 디렉토리 재귀적으로 정리
                } else if (!dir.delete()) { // 파일은 삭제
                    LogHelper.error("Failed to delete file: " + dir.getAbsolutePath());
                }
            } catch (Exception e) {
                LogHelper.error("Error while deleting file: " + dir.getAbsolutePath() + ", " + e);
            }
        }
    }

    /**
     * The argument does not choose the batch. The method always inspects resourceInfos[batchIndex
     * - 1]. Every file download calls it, but only a call that finds every file entry marked done
     * goes further. Because the method is synchronized, only one thread at a time can check the
     * entries and advance the batch. For a batch of three files, the first two finishers return
     * early and the third starts the next batch.
     */
    private synchronized void onBatchFinished(JSONObject resourceInfo) {
        try {
            JSONArray jsonArray = resourceInfos[batchIndex - 1].getJSONArray("files");

            for (int i = 0; i < jsonArray.length(); i++) {

                // A missing or false "done" on any entry ends the call; the empty branch simply
                // continues the scan.
                if (!jsonArray.getJSONObject(i).isNull("done") && jsonArray.getJSONObject(i).getBoolean("done")) {

                } else {
                    Logger.info("UpdateResource RES", "Resource download is not finished.");
                    return;
                }
            }

            // The parameter is replaced by the batch object, because role_id and version are read
            // from the batch and not from a file entry.
            resourceInfo = resourceInfos[batchIndex - 1];
            Logger.info("UpdateResource RES", "Resource download is successed!!");

            String roleId = null;
            if (resourceInfo.has("role_id")) {
                roleId = resourceInfo.getString("role_id");
            }

            // If more batches remain, the next one is started and nothing is reported to the
            // listener in between.
            if (batchIndex < resourceInfos.length) {
                ResourceBatchThread resourceBatchThread = new ResourceBatchThread(resourceInfos[batchIndex++]);
                resourceBatchThread.start();
            } else {
                // Guards against a second success report if this method is reached again after the
                // final batch.
                if (allBatchesFinished) {
                    return;
                }
                allBatchesFinished = true;
                listener.onSuccess(resourceInfo.getString("version"), roleId);

                if (listener != null) {
                    // 리소스 다운로드 전체 완료 후 진행률 100%로 출력
                    listener.onProgress(100, 100, 0, 100); // 마지막 진행률을 100%로 출력
                    listener.onSuccess();
                    // An empty stored value defaults to "true". Boolean.valueOf returns true only
                    // for "true" in any letter case, so any other stored text skips the cache
                    // clearing.
                    String resUpdateCacheClearFlag = AppUtils.getVariableFromStorage("KEY_RESOURCE_UPDATE_CACHE_CLEAR", activity);
                    if (TextUtils.isEmpty(resUpdateCacheClearFlag)) {
                        // default
                        resUpdateCacheClearFlag = "true";
                    }
                    // default - true (리소스 다운로드 갱신이 있을경우 캐시 클리어)
                    if (!TextUtils.isEmpty(resUpdateCacheClearFlag) && Boolean.valueOf(resUpdateCacheClearFlag.toLowerCase())) {
                        clearDirectory(activity, null);

                        if (activity instanceof MainActivity) {
                            MainActivity mainActivity = (MainActivity) activity;
                            // WebView methods must be called on the UI thread, and this method
                            // runs on a download or batch thread.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        mainActivity.getWebView().clearCache(true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        mainActivity.getWebView().clearFormData();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any JSON error here, such as a missing "version" or "files", turns into a single
            // update failure.
            ResourceUpdater.processResUpdateError();
            Logger.info("UpdateResource RES", "httpUpdateCallBack.onFail #4");
        }
    }

    public static boolean getIsFailAppUpdating() {
        return isFailAppUpdating;
    }

    public static void setIsFailAppUpdating(boolean isFailAppUpdating) {
        ResourceUpdater.isFailAppUpdating = isFailAppUpdating;
    }

    /**
     * Adds the chunk to receivedSize and reports when percentage reaches 100 or when its ones
     * digit changes. With totalSize 1000: 230 bytes gives 23% (digit 3, reported), 235 gives 23%
     * (not reported), 240 gives 24% (reported). A jump from 23% to 33% keeps digit 3 and is not
     * reported. The second callback argument is this chunk's size, not the running total. With
     * totalSize 0, 0/0 is NaN and casts to 0, while any positive count gives Infinity, which casts
     * to Integer.MAX_VALUE and is reported.
     */
    public static synchronized void deliveryProgressInfo(int received) {
        receivedSize += received;

        int remain = totalSize - receivedSize; // 남은 사이즈
        int percentage = (int) ((((double) receivedSize) / totalSize) * 100);
        int currentLastDigit = percentage % 10; // 현재 진행률의 끝자리 수 계산

        if (percentage >= 100) {
            listener.onProgress(totalSize, received, remain, percentage); // total, complete, remain, percentage
            Logger.info("UpdateResource RES", "deliveryProgressInfo total[" + totalSize + "], received[" + receivedSize + "], remain[" + remain + "], percentage[" + percentage + "]");
        } else if (lastPercentDigit != currentLastDigit) {
            lastPercentDigit = currentLastDigit; // 끝자리 수 업데이트
            listener.onProgress(totalSize, received, remain, percentage); // total, complete, remain, percentage
            Logger.info("UpdateResource RES", "deliveryProgressInfo total[" + totalSize + "], received[" + receivedSize + "], remain[" + remain + "], percentage[" + percentage + "]");
        }

    }

    public static int getTotReceivedData() {
        return receivedSize;
    }

    /**
     * Synchronized, so only the first caller flips the flag and calls onFail. Later calls do
     * nothing until the constructor or setIsFailAppUpdating clears it. The flag also stops the
     * read loop in run() and the entry loop in unzipEntries.
     */
    public static synchronized void processResUpdateError() {

        if (!getIsFailAppUpdating()) {
            setIsFailAppUpdating(true);
            listener.onFail("UPDATE_RESOURCE_ERROR", null);
        }
    }

    /**
     * Overwrites the shared received-byte counter outright. The next percentage is then computed
     * from this value.
     */
    public static void setTotReceivedData(int data) {
        receivedSize = data;
    }

    /**
     * Handles one batch object: it deletes that batch's listed files and then dispatches its file
     * downloads.
     */
    private class ResourceBatchThread extends Thread {
        private JSONArray files;
        private JSONArray removeFiles;
        JSONObject resourceInfo;

        /**
         * "files" is read before "remove_files". If "remove_files" is missing, files stays set but
         * removeFiles stays null, so run() hits a NullPointerException at the delete loop and goes
         * down its failure path.
         */
        public ResourceBatchThread(JSONObject resourceInfo) {
            try {
                this.resourceInfo = resourceInfo;
                this.files = resourceInfo.getJSONArray("files");
                this.removeFiles = resourceInfo.getJSONArray("remove_files");
            } catch (Exception ignored) {

            }
        }

        @Override
        public void run() {
            boolean failed = false;
            try {
                // 리소스 삭제 처리
                for (int i = 0; i < removeFiles.length(); i++) {
                     // Each listed path is removed both as written and with an ".enc" suffix, so
                     // both the plain and the encrypted form go.
                     FileUtil.removeFile(
                             removeFiles.getString(i).trim());
                     FileUtil.removeFile(
                             removeFiles.getString(i).trim() + ".enc");
                }

                // 파일 다운로드
                FileDownloadThread downloadThread;
                // IS_RUN_THREAD값 가져오기 (false일때는 각 파일 다운로드 스레드를 바로 실행, 그 외에는 쓰레드풀 설정에 따라 처리)
                runThreadFlag = AppUtils.getVariableFromStorage("RES_UPDATING_IS_RUN_THREAD", activity);
                threadPoolSetting = AppUtils.getVariableFromStorage("RES_UPDATING_SET_THREAD_POOL", activity);

                // An empty flag, or one that parses as true, selects the staggered or pooled mode.
                // Boolean.parseBoolean treats any text other than "true", such as "yes", as false,
                // which selects immediate start of all threads.
                if (TextUtils.isEmpty(runThreadFlag) || Boolean.parseBoolean(runThreadFlag.toLowerCase().trim())) {
                    // 값이 없거나 true일때
                    LogHelper.debug("IS_RUN_THREAD:" + runThreadFlag);
                    LogHelper.debug("IS_THREAD_POOL:" + threadPoolSetting);

                    // Only an empty value or exactly "false" (case-sensitive) picks the one-second
                    // staggered start. Any other value, including "FALSE", takes the pool branch.
                    if (TextUtils.isEmpty(threadPoolSetting) || threadPoolSetting.equals("false")) {
                        // 쓰레드풀 설정이 없으면 1초 간격으로 개별 다운로드 스레드 실행
                        for (int i = 0; i < files.length(); i++) {
                            // The name is the current millisecond count followed by the loop
                            // index, for example millis 1000 and index 2 give "10002.zip". The
                            // index keeps names apart when several are made in the same
                            // millisecond.
                            String zipFileName = Long.toString(Calendar.getInstance().getTimeInMillis()) + i + ".zip";
                            downloadThread = new FileDownloadThread(files.getJSONObject(i), zipFileName);
                            downloadThread.start(); // 즉시 다운로드 스레드 실행

                            Thread.sleep(1000);  // 1초 지연
                        }
                    } else {
                        // Java의 ExecutorService를 사용하여 파일 다운로드 스레드를 관리
                        int threadPool = Math.min(8, Runtime.getRuntime().availableProcessors() * 2);
                        try {
                            int settingThreadPoolInt = Integer.parseInt(threadPoolSetting);
                            if (settingThreadPoolInt > 0) {
                                threadPool = settingThreadPoolInt;
                            }
                        } catch (NumberFormatException ignored) {
                            // 숫자가 아닌 값이면 default
                        }

                        // 설정한 쓰레드풀 크기
                        int threadPoolSize = threadPool;
                        ExecutorService executor = Executors.newFixedThreadPool(threadPoolSize);

                        // 각 파일에 대한 다운로드 태스크를 ExecutorService에 제출
                        for (int i = 0; i < files.length(); i++) {
                            String zipFileName = Long.toString(Calendar.getInstance().getTimeInMillis()) + i + ".zip";
                            downloadThread = new FileDownloadThread(files.getJSONObject(i), zipFileName);
                            // The Thread is submitted as a Runnable, so its run() executes on a
                            // pool worker and start() is never called.
                            executor.submit(downloadThread);  // 쓰레드 풀에 다운로드 태스크 제출
                        }

                        // ExecutorService 종료를 위한 코드
                        executor.shutdown();
                        try {
                            if (!executor.awaitTermination(60, TimeUnit.SECONDS)) {
                                executor.shutdownNow();
                            }
                        } catch (InterruptedException e) {
                            executor.shutdownNow();
                            Thread.currentThread().interrupt();
                        }

                    }
                } else {
                    LogHelper.debug("IS_RUN_THREAD:" + runThreadFlag);
                    // 설정값이 false 일경우 각 파일 다운로드 스레드를 바로 실행
                    for (int i = 0; i < files.length(); i++) {
                        String zipFileName = Long.toString(Calendar.getInstance().getTimeInMillis()) + i + ".zip";
                        downloadThread = new FileDownloadThread(files.getJSONObject(i), zipFileName);
                        downloadThread.start();
                    }
                }

                // A batch with no files would otherwise never reach onBatchFinished. With zero
                // entries the done-scan there passes at once and the next batch starts.
                if (files.length() <= 0) {
                    resourceInfo.put("done", true);
                    onBatchFinished(resourceInfo);
                }
            } catch (Exception e) {
                e.printStackTrace();
                failed = true;
            }

            // Only exceptions thrown inside this run() set failed. Download failures are reported
            // by the download threads themselves.
            if (listener != null && failed) {
                // 실패 시 추가 처리
                ResourceUpdater.processResUpdateError();
                Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #1");
            }
        }
    }


    /**
     * One per file entry in a batch. It is public because it is the parameter type that
     * tryExtendDownload looks up on the network manager.
     */
    public class FileDownloadThread extends Thread {
        private JSONObject fileInfo;
        private String md5;
        private String url;

        private File localFile;
        boolean success = true;
        /**
         * Set from the HTTP response in run(). It stays 0 on the extension path, which matters for
         * the size comparison in downloadFinish.
         */
        long contentLength = 0;

        /**
         * The path is resourceDir and fileName concatenated with no separator, so resourceDir must
         * end in one for the archive to land inside it. If "md5" or "url" is missing, the fields
         * stay null and run() later fails.
         */
        public FileDownloadThread(JSONObject fileInfo, String fileName) {
            try {
                md5 = fileInfo.getString("md5").trim();
                url = fileInfo.getString("url").trim();
                this.fileInfo = fileInfo;
                localFile = new File(resourceDir + fileName);
                Logger.info("DownloadResourcesThread", url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // 네트워크 매니저가 extendResourceFileDownload를 정의한 경우에만 호출되어 실행됨
        private boolean tryExtendDownload(String url, File localFile, FileDownloadThread fileDownloadThread) {
            // Looks up the network manager for netConnKey and reflectively calls its
            // extendResourceFileDownload(String, File, FileDownloadThread). It returns true
            // whenever invoke returns, whatever the result. An exception thrown inside that method
            // arrives as InvocationTargetException, which is caught, so the built-in download then
            // runs.
            boolean method = false;
            try {
                HashMap netConnInfo = (HashMap) AppConfigLoader.getInstance().netConnInfos.get(netConnKey);
                Object netClient = AppConfigLoader.getInstance().getNetworkManager(netConnInfo);
                Method extDownloadHanlder = netClient.getClass().getMethod("extendResourceFileDownload", String.class, File.class, FileDownloadThread.class);

                Object result = extDownloadHanlder.invoke(netClient, url, localFile, fileDownloadThread);
                Logger.info("HttpAppUpdatingManager", "extendResourceFileDownload " + (result != null ? result.getClass().getName() : null) + " : " + result);
                method = true;
            } catch (IllegalAccessException | NoSuchMethodException | IllegalArgumentException |
                     InvocationTargetException ignored) {
            }

            return method;
        }

        /**
         * Completion step for the extension path, since run() does nothing further after a true
         * return. The archive is accepted if its MD5 matches (case-insensitive), or if its length
         * equals contentLength while MD5 validation is switched off in config. It is then unzipped
         * into its own folder and its entry is marked done.
         */
        public void downloadFinish() {
            try {
                Logger.info("DownloadResourcesThread", "downloadFinish()");
                Logger.info("DownloadResourcesThread", localFile.getPath());
                if (md5.toUpperCase().equals(Md5Utils.getMD5Hash(FileUtil.readFile(localFile.getPath())).toUpperCase()) || (contentLength == localFile.length() && !AppConfigLoader.getInstance().getMd5Validation())) {
                    // Keeps everything up to and including the last slash, so "/x/res/123.zip"
                    // extracts into "/x/res/".
                    String extractPath = localFile.getPath().substring(0, localFile.getPath().lastIndexOf('/') + 1);

                    if (!unzipEntries(new FileInputStream(localFile), new File(extractPath))) {
                        success = false;
                    }
                } else {
                    success = false;
                }
                // Runs on both outcomes, before the failure check.
                FileUtil.removeFile(DeviceUtils.getFileNameFromUrl(localFile.getPath()));

                if (!success) {
                    ResourceUpdater.processResUpdateError();
                    Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
                    return;
                }

                fileInfo.put("done", true);
                onBatchFinished(fileInfo);

            } catch (Exception e) {
                e.printStackTrace();
                ResourceUpdater.processResUpdateError();
                Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3-1");
            }
        }

        @Override
        public void run() {
            // The extension gets the first try; if it is invoked, this thread stops here.
            boolean extDownSuccess = tryExtendDownload(this.url, localFile, this);
            if (extDownSuccess)
                return;

            // A zero-byte report shows initial progress without changing the counter. It reports
            // only when the ones digit differs from lastPercentDigit, which holds on the first
            // call.
            deliveryProgressInfo(0);

            try {
                Logger.info("onProgress", "내부 모듈을 이용하여 다운로드 합니다.");
                Logger.info("onProgress", "Will download res file[" + localFile.getPath() + "]");

                HttpURLConnection connection = null;
                String redirectUrl = null;
                int maxRedirects = 5; // 최대 연결 횟수 (리다이렉션 포함)
                int redirectCount = 0; // 현재 연결 횟수

                // Opens at most five connections. Each one is checked for a 301, 302 or 307 with a
                // Location header, and the url field is updated, so later attempts and retries use
                // the new address. For example, two redirects lead to three connections.
                do {
                    if (connection != null) {
                        connection.disconnect(); // 기존 연결 종료
                    }

                    // HTTP 연결 열기 (쓰레드풀 설정시 재시도 로직 사용)
                    if (!TextUtils.isEmpty(threadPoolSetting) && !threadPoolSetting.equals("false")) {
                        connection = openConnectionWithRetry(url, localFile.exists() ? localFile.length() : 0);
                    } else {
                        connection = openConnection(url);
                    }

                    if (connection == null) {
                        throw new IOException("Failed to establish connection");
                    }

                    // 리다이렉션 검사
                    redirectUrl = checkRedirect(connection);
                    if (redirectUrl != null) {
                        url = redirectUrl; // 새로운 URL로 업데이트
                    }
                    redirectCount++;
                } while (redirectUrl != null && redirectCount < maxRedirects);

                // A non-null value here means the fifth connection was still a redirect.
                if (redirectUrl != null) {
                    throw new IOException("Too many redirects");
                }

                // 서버 파일 크기 가져오기
                contentLength = connection.getContentLength();
                long existingFileSize = localFile.exists() ? localFile.length()  : 0;

                // Only logs that resuming applies. The Range header itself was sent in
                // openResumableConnection.
                if (existingFileSize > 0 && contentLength > 0 && existingFileSize < contentLength) {
                    Log.i("Download", "Resuming download from byte: " + existingFileSize);
                }

                // 로컬 파일 디렉토리 확인
                if (!localFile.getParentFile().exists()) {
                    localFile.getParentFile().mkdirs();
                }

                // 적절한 버퍼 크기 계산
                int bufferSize = connection.getContentLength() > 0 && connection.getContentLength() < 10 * 1024 ? connection.getContentLength() : 10 * 1024;
                byte[] buffer = new byte[bufferSize];
                int length;

                // 파일을 덧붙이기 모드로 열기
                BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(localFile, true));
                BufferedInputStream bufferedInputStream = null;
                try {
                    bufferedInputStream = new BufferedInputStream(connection.getInputStream());
                    // With no declared sizes, each download replaces the shared totalSize with its
                    // own length and zeroes the counter. With parallel downloads, percentages then
                    // follow whichever response set them last.
                    if (sizeUnknown) {
                        totalSize = connection.getContentLength();
                        ResourceUpdater.receivedSize = 0;
                    }

                    while ((length = bufferedInputStream.read(buffer)) != -1) {
                        // Another thread has reported failure; returning here skips verification
                        // and unzipping, and the finally block still closes everything.
                        if (isFailAppUpdating) {
                            return;
                        }
                        bufferedOutputStream.write(buffer, 0, length);
                        deliveryProgressInfo(length);
                    }

                    bufferedOutputStream.flush();
                } finally {
                    try {
                        bufferedOutputStream.close();
                    } finally {
                        try {
                            if (bufferedInputStream != null) {
                                bufferedInputStream.close();
                            }
                        } finally {
                            connection.disconnect();
                        }
                    }
                }

                Logger.debug("UpdateResource RES", "server md5: " + md5 + " client md5 : " + Md5Utils.getDigest(localFile.getPath()));

                Logger.debug("UpdateResource RES", "downFile.getPath(): " + localFile.getPath() + "file size [" + localFile.length() + "]");

                // This is the inverse of downloadFinish's accept test. The download fails when the
                // MD5 differs and either the length differs from contentLength or MD5 validation
                // is on.
                if (!md5.equalsIgnoreCase(Md5Utils.getDigest(localFile.getPath())) && (contentLength != localFile.length() || AppConfigLoader.getInstance().getMd5Validation())) {
                    success = false;
                    LogHelper.error("MD5 CHECK ERROR");
                } else {
                    String extractPath = localFile.getPath().substring(0, localFile.getPath().lastIndexOf('/') + 1);

                    if (!unzipEntries(new FileInputStream(localFile), new File(extractPath))) {
                        success = false;
                        LogHelper.error("UNZIP ERROR");
                    }
                }

                FileUtil.removeFile(DeviceUtils.getFileNameFromUrl(localFile.getPath()));

                if (!success) {
                    ResourceUpdater.processResUpdateError();
                    Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #2");
                    return;
                }

                fileInfo.put("done", true);
                onBatchFinished(fileInfo);

            } catch (Exception e) {
                e.printStackTrace();
                ResourceUpdater.processResUpdateError();
                Log.i("UpdateResource RES", "httpUpdateCallBack.onFail #3");
                try {
                    LogHelper.error(FileCopier.readFile(localFile.getAbsolutePath(), "utf-8"));
                } catch (IOException ioException) {
                    ioException.printStackTrace();
                }
            }
        }
    }

    /**
     * setFollowRedirects is a static, process-wide setting. HttpURLConnection follows
     * same-protocol redirects itself, so the manual loop in run() handles the ones it hands back,
     * such as a switch between http and https. For https, the trust setup is installed as the
     * default socket factory before openConnection, so this connection picks it up. Timeouts are
     * 180 seconds.
     */
    private HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection.setFollowRedirects(true); // 전역설정

        URL serverURL;
        HttpURLConnection con;

        HttpURLConnection.setFollowRedirects(true); // 전역설정
        serverURL = new URL(url);
        if (serverURL.getProtocol().toLowerCase().equals("https")) {
            installLenientTrust(); // 자체 인증서 허용 여부에 따른 SSL 설정
            con = (HttpsURLConnection) serverURL.openConnection();

            // A custom verifier is attached only when a host name is configured and matches this
            // URL's host. From then on it accepts any hostname that isOpenSSLHostName accepts.
            if (!TextUtils.isEmpty(AppConfigLoader.getInstance().getOpenSSLHostName()) && AppConfigLoader.getInstance().isOpenSSLHostName(serverURL.getHost())) {
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return AppConfigLoader.getInstance().isOpenSSLHostName(hostname);
                    }
                };

                ((HttpsURLConnection) con).setHostnameVerifier(hostnameVerifier);
            }
        } else {
            con = (HttpURLConnection) serverURL.openConnection();
        }

        con.setRequestMethod("GET");
        con.setConnectTimeout(180 * 1000);
        con.setReadTimeout(180 * 1000);
        con.setDoInput(true);
        con.setDoOutput(false);
        con.connect();

        return con;
    }

    /**
     * Same setup as openConnection, plus "Connection: close". It also sends a Range header when
     * bytes already exist, for example 5000 gives "bytes=5000-".
     */
    private HttpURLConnection openResumableConnection(String url, long existingFileSize) throws IOException {
        HttpURLConnection.setFollowRedirects(true); // 전역설정

        URL serverURL;
        HttpURLConnection con;

        HttpURLConnection.setFollowRedirects(true); // 전역설정
        serverURL = new URL(url);
        if (serverURL.getProtocol().toLowerCase().equals("https")) {
            installLenientTrust(); // 자체 인증서 허용 여부에 따른 SSL 설정
            con = (HttpsURLConnection) serverURL.openConnection();

            if (!TextUtils.isEmpty(AppConfigLoader.getInstance().getOpenSSLHostName()) && AppConfigLoader.getInstance().isOpenSSLHostName(serverURL.getHost())) {
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return AppConfigLoader.getInstance().isOpenSSLHostName(hostname);
                    }
                };

                ((HttpsURLConnection) con).setHostnameVerifier(hostnameVerifier);
            }
        } else {
            con = (HttpURLConnection) serverURL.openConnection();
        }

        con.setRequestMethod("GET");
        con.setConnectTimeout(180 * 1000);
        con.setReadTimeout(180 * 1000);
        // 끊김 방지 강화
        con.setRequestProperty("Connection", "close");

        if (existingFileSize > 0) {
            // 범위 이어받기
            con.setRequestProperty("Range", "bytes=" + existingFileSize + "-");
            Log.i("getConnection", "Resuming download from byte: " + existingFileSize);
        }

        con.setDoInput(true);
        con.setDoOutput(false);
        con.connect();

        return con;
    }

    /**
     * Attempts to establish an HTTP connection with retry logic.
     *
     * @param url The URL to connect to
     * @param byteStart The byte position to start downloading from
     * @return HttpURLConnection object if successful
     * @throws IOException if connection fails after all retry attempts
     */
    private HttpURLConnection openConnectionWithRetry(String url, long byteStart) throws IOException {
        // Up to three attempts. A 200 or 206 is returned; a 5xx becomes an IOException and is
        // retried; 403 or 404 is rethrown at once without retrying. Any other code, such as a
        // redirect, is returned as-is so the caller's redirect check can see it. The waits are
        // 2000 ms and then 3000 ms, so the 16000 ms cap is not reached with three attempts. The
        // final failure reports the update error before throwing.
        final int MAX_RETRIES = 3;
        long backoffTime = 2000; // Initial backoff time in milliseconds (2 seconds)
        int attempt = 0;

        while (attempt < MAX_RETRIES) {
            try {
                // Attempt to open the connection
                HttpURLConnection connection = openResumableConnection(url, byteStart);

                // Get the HTTP response code
                int responseCode = connection.getResponseCode();

                // Handle the response based on the status code
                if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
                    return connection; // 성공 if responseCode ==  200 or 206
                } else if (responseCode >= 500 && responseCode < 600) {
                    // 5xx server errors
                    throw new IOException("Server error: " + responseCode);
                } else if (responseCode == HttpURLConnection.HTTP_FORBIDDEN || responseCode == HttpURLConnection.HTTP_NOT_FOUND) {
                    // 403 or 404 errors
                    Log.e("Download", "Non-retriable error (403/404) at attempt " + (attempt + 1) + " for URL: " + url);
                    throw new FileNotFoundException("Non-retriable error: " + responseCode);
                } else {
                    // Handle unexpected errors
                    Log.e("Download", "Unexpected HTTP response: " + responseCode);
                    return connection;
                }

            } catch (SocketTimeoutException | EOFException e) {
                // Handle network timeout or EOF errors
                Log.e("Download", "Timeout or EOF error. Retrying... Attempt: " + (attempt + 1), e);
            } catch (FileNotFoundException e) {
                // 재시도하지 않는 오류 (403/404)
                throw e;
            } catch (IOException e) {
                // General network errors
                Log.e("Download", "Network error. Retrying... Attempt: " + (attempt + 1), e);
            }

            attempt++;

            // Stop retrying if the maximum retry attempts have been reached
            if (attempt >= MAX_RETRIES) {
                Log.e("Download", "Max retry attempts reached. Calling processResUpdateError().");
                processResUpdateError();
                throw new IOException("Max retry attempts reached: " + MAX_RETRIES);
            }

            try {
                // Exponential backoff to wait before retrying
                Thread.sleep(backoffTime);
                backoffTime = Math.min((long)(backoffTime * 1.5), 16000L);
            } catch (InterruptedException ie) {
                // Re-interrupt the thread if interrupted during backoff
                Thread.currentThread().interrupt();
                throw new IOException("Thread interrupted during backoff", ie);
            }
        }

        return null; // This should never be reached
    }

    /**
     * 리다이렉션 URL을 확인
     */
    private String checkRedirect(HttpURLConnection connection) {
        // Returns the Location header for 301, 302 and 307 only. Any error is logged or swallowed
        // and null is returned, so the caller treats that connection as final.
        if (connection == null) {
            return null;
        }

        try {
            int responseCode = connection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == 307) {
                String location = connection.getHeaderField("Location");
                if (location != null && !location.isEmpty()) {
                    LogHelper.error("Redirect detected: " + responseCode + " -> " + location);
                    return location;
                }
            }
        } catch (SocketTimeoutException e) {
            Log.e("Redirect", "Timeout while checking redirect: " + e.getMessage());
        } catch (EOFException e) {
            Log.e("Redirect", "Unexpected end of stream while checking redirect: " + e.getMessage());
        } catch (IOException e) {
            Log.e("Redirect", "Error while checking redirect: " + e.getMessage());
        } catch (Exception e) {
            // 예상치 못한 에러 처리
        }
        return null;
    }

    /**
     * 자체 인증서 허용 설정에 따른 인증서 검증 설정.
     */
    private static void installLenientTrust() {
        // Builds a trust manager and installs it in a new TLS context as the process-wide default
        // HTTPS socket factory. This affects every HttpsURLConnection created afterwards, and a
        // new context is made on each https connection. If installation throws, it is printed and
        // the earlier default stays in place.
        X509TrustManager x509TrustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                // With the self-certificate flag set, client chains are accepted without checks.
                // Otherwise only each certificate's validity dates are tested.
                try {
                    // 자체 인증서인 경우 하기 안탐
                    if (AppConfigLoader.getInstance().g_bIsSelfCertificated) return;

                    for (X509Certificate cert : x509Certificates) {
                        cert.checkValidity();
                    }
                } catch (CertificateExpiredException e) {
                    throw new CertificateException("Certificate not valid or trusted.");
                } catch (CertificateNotYetValidException e) {
                    throw new CertificateException(e.getMessage());
                }
            }

            @Override
            public void checkServerTrusted(X509Certificate[] x509Certificates, String s) throws CertificateException {
                // With the self-certificate flag set, a chain that passes the stored-certificate
                // check is accepted at once. Otherwise the validity dates are checked and then the
                // system trust manager validates the chain. An expired certificate is rethrown
                // with a generic message; a not-yet-valid one keeps its original message.
                try {
                    // 자체 인증서인 경우 저장된 인증서로 확인하고, 아니면 하기 검증
                    if (AppConfigLoader.getInstance().g_bIsSelfCertificated && AppUtils.isTrustedByCertification(AppConfigLoader.getInstance().getApplicationContext(), x509Certificates, s)) return;

                    for (X509Certificate cert : x509Certificates) {
                        cert.checkValidity();
                    }
                    // 시스템 기본 TrustManager로 인증서 체인 검증
                    getDefaultTrustManager().checkServerTrusted(x509Certificates, s);
                } catch (CertificateExpiredException e) {
                    throw new CertificateException("Certificate not valid or trusted.");
                } catch (CertificateNotYetValidException e) {
                    throw new CertificateException(e.getMessage());
                }
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };

        try {
            TrustManager[] tmList = new TrustManager[]{x509TrustManager};
            SSLContext sc = SSLContext.getInstance("TLS");
            sc.init(null, tmList, new java.security.SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 시스템 기본 X509TrustManager
     */
    private static X509TrustManager getDefaultTrustManager() throws CertificateException {
        // Initializing with a null KeyStore loads the platform's default trust store. The first
        // X509TrustManager found is returned, and security errors are wrapped in
        // CertificateException.
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new CertificateException(e);
        }
        throw new CertificateException("No default X509TrustManager");
    }

    /**
     * unzip resource
     */
    private boolean unzipEntries(InputStream inputStream, File destinationDirectory) throws IOException {
        // Reads entries in order and stops early on the shared failure flag, on an entry outside
        // the destination, or on a write error. Entries written before the stop stay on disk.
        // Finding "res/" plus the configured start page name sets startPageUpdateFlag.
        ZipInputStream zipInputStream = new ZipInputStream(inputStream);
        ZipEntry zipEntry;
        boolean bSuccess = true;

        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            if (isFailAppUpdating) {
                zipInputStream.close();
                return false;
            }
            String fileNameToUnzip = zipEntry.getName();

            if (fileNameToUnzip.equals("res/" + AppConfigLoader.getInstance().g_strStartPageName)) {
                AppConfigLoader.getInstance().startPageUpdateFlag = true;
                Log.e("startPageUpdateFlag:","startPageUpdateFlag = true");
            }

            Logger.info("UpdateResource RES", "fileNameToUnzip => [" + " " + fileNameToUnzip + " ]");
            // The path is resolved before anything is written, so an entry such as "../x" fails
            // the containment check and ends extraction with false.
            File newZipEntry = new File(destinationDirectory, fileNameToUnzip);
            if (!isInsideDirectory(destinationDirectory, newZipEntry)) {
                LogHelper.error("Invalid zip entry path: " + fileNameToUnzip);
                bSuccess = false;
                break;
            }

            if (zipEntry.isDirectory()) {
                newZipEntry.mkdir();
            } else {
                File directory = new File(newZipEntry.getParent());
                if (!directory.exists()) {
                    directory.mkdirs();
                }

                try {
                    writeStreamToFile(zipInputStream, newZipEntry);

                    // 압축 해제한 파일과 짝이 되는 암호화/비암호화 파일 삭제
                    if (fileNameToUnzip.contains(".enc")) {
                        File decFile = new File(destinationDirectory, fileNameToUnzip.replace(".enc", ""));
                        if (isInsideDirectory(destinationDirectory, decFile) && decFile.exists()) {
                            decFile.delete();
                            LogHelper.info(decFile.getName() + "  deleted");
                        }
                    } else {
                        // Appending ".enc" to a name that already passed the containment check
                        // keeps it in the same folder, so no second check is made here.
                        File encFile = new File(destinationDirectory, fileNameToUnzip + ".enc");
                        if (encFile.exists()) {
                            encFile.delete();
                            LogHelper.info(encFile.getName() + "  deleted");
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    bSuccess = false;
                    break;
                }
            }
        }
        zipInputStream.close();
        return bSuccess;
    }

    /**
     * 대상 파일이 지정한 디렉토리 하위에 위치하는지 확인
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparing. The separator is added
        // to the base so that "/a/res2" is not treated as being inside "/a/res".
        String base = directory.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.equals(base) || target.startsWith(prefix);
    }

    /**
     * convert stream to file
     */
    private File writeStreamToFile(ZipInputStream zipInputStream, File outputFile) throws IOException {
        // ZipInputStream.read returns -1 at the end of the current entry, so only this entry's
        // bytes are written. The zip stream is left open for the next entry.
        BufferedOutputStream bufferedOutputStream = null;
        FileOutputStream fileOutputStream = null;

        try {
            int bufferSize = 10240;
            byte data[] = new byte[bufferSize];
            int count;

            fileOutputStream = new FileOutputStream(outputFile);
            bufferedOutputStream = new BufferedOutputStream(fileOutputStream);

            while ((count = zipInputStream.read(data)) != -1) {
                bufferedOutputStream.write(data, 0, count);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            bufferedOutputStream.flush();
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
            bufferedOutputStream.close();
        }

        return outputFile;
    }
}
