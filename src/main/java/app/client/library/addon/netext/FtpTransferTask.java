/*
 * Runs one FTP job on a background thread that the constructor starts: uploading listed local
 * files (operation 0), downloading listed server files into a folder under external storage (1),
 * or listing a server directory (2). Connection and job details arrive as JSON strings. The worker
 * posts the dialog and toasts to the main thread through the Handler, works through FtpClient,
 * disconnects, and then reports once through FtpCallback or a toast. The progress dialog's cancel
 * listener shares ftpClient and cancelled with the worker: it disconnects, reports the failure
 * itself, and leaves the worker silent.
 */
package app.client.library.addon.netext;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.widget.Toast;

import app.config.AppConfigLoader;

import java.io.File;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

import ftp.FtpClient;
import ftp.FtpOptions;
import app.util2.AppUtils;
import app.util2.Logger;

/**
 * NetExt Add-On
 * FTP 파일전송을 위한 Task
 * operation: 0 = 업로드, 1 = 다운로드, 2 = 서버 파일목록 조회
 */
public class FtpTransferTask {

    /**
     * When null, the whole result block is skipped, including the closing toasts, so only the
     * start toast or dialog appears.
     */
    private FtpCallback callback = null;         //callback
    private String taskParams;                  //Task 파라미터정보
    private String fileParams;                 //파일정보

    /**
     * Failure strings handed to onFail; the cancel listener passes the same literal values for the
     * same operations.
     */
    private final String uploadErrorKey = "FTP_FILE_UPLOAD_ERROR";
    private final String downloadErrorKey = "FTP_FILE_DOWNLOAD_ERROR";
    private final String dirInfoErrorKey = "FTP_FILE_DIRINFO_ERROR";


    /**
     * Bound to the looper of the thread that runs the constructor; the posts marked as main-thread
     * work rely on the constructor being called there.
     */
    Handler handler = new Handler();

    private int operation;
    private final boolean showProgress;

    final Activity activity;

    ProgressDialog progressDialog = null;
    // volatile: cancelling the dialog closes and clears it on the main thread while the worker uses it
    volatile FtpClient ftpClient = null;
    // set when the dialog is cancelled and the cancel has reported the failure already
    volatile boolean cancelled = false;

    // 네트워크 접속 상태변경 액션
    final String connectivityAction = "android.net.conn.CONNECTIVITY_CHANGE";

    // FTP 서버 파일정보
    private JSONArray fileList = new JSONArray();

    /**
     * Stores the arguments and starts the worker at once, so each instance runs exactly one job
     * with no separate start call. taskParams needs host, username, password and port, with port
     * as a string that is trimmed and parsed; a missing key or a non-numeric port throws inside
     * the worker, is logged, and the job reports failure.
     */
    public FtpTransferTask(String taskParams, String fileParams, boolean showProgress,
            final FtpCallback callback, Activity activity, int operation) {
        this.taskParams = taskParams;
        this.fileParams = fileParams;
        this.callback = callback;
        this.showProgress = showProgress;
        this.activity = activity;
        this.operation = operation;

        Thread thread = new Thread() {
            public void run() {
                boolean success = false;
                // The download and listing branches replace this once they are entered; any
                // failure before that point, such as a failed connect, reports this value.
                String errorMsg = uploadErrorKey;
                try {
                    JSONObject jsonTask = new JSONObject(taskParams); //Task 파라미터정보
                    String ftpHost = jsonTask.getString("host");
                    String ftpUser = jsonTask.getString("username");
                    String ftpPass = jsonTask.getString("password");
                    int ftpPort = Integer.parseInt(jsonTask.getString("port").trim());

                    // Posted before connecting, so the dialog or start toast shows while the
                    // worker goes on; the toast wording depends on operation.
                    handler.post(new Runnable() { //Main Thread
                        @Override
                        public void run() {
                            if (showProgress) {
                                showProgressDialog();
                            } else {
                                if (operation == 2) {
                                    Toast.makeText(AppConfigLoader.getInstance()
                                            .getApplicationContext(),
                                            AppUtils.getResourceString(activity,
                                                    "mp_addon_net_ext_ftp_read_list"),
                                            Toast.LENGTH_LONG).show();
                                } else if (operation == 1) {
                                    Toast.makeText(AppConfigLoader.getInstance()
                                            .getApplicationContext(),
                                            AppUtils.getResourceString(activity,
                                                    "mp_addon_net_ext_start_file_download"),
                                            Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(AppConfigLoader.getInstance()
                                            .getApplicationContext(),
                                            AppUtils.getResourceString(activity,
                                                    "mp_addon_net_ext_start_file_upload"),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    });

                    ftpClient = new FtpClient();
                    FtpOptions ftpOpts = new FtpOptions();

                    ftpOpts.isUseTransInfo = true;

                    // If the connection fails, no branch runs, success stays false and the failure
                    // report below uses the current errorMsg.
                    if (ftpClient.ftpConnect(ftpHost, ftpUser, ftpPass, ftpPort, ftpOpts)) {
                        if (operation == 0) {

                            JSONObject jsonFile = new JSONObject(fileParams); //파일정보
                            JSONArray jsonArray = jsonFile.getJSONArray("files");
                            String srcFile, destDir, itemName;
                            boolean uploaded = false;

                            // Files go one at a time in array order, and the loop stops at the
                            // first failed upload; success takes the last attempted result, so an
                            // empty files array counts as failure.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonItem = jsonArray.getJSONObject(i);
                                srcFile = jsonItem.getString("localpath");
                                destDir = jsonItem.getString("targetdir");
                                itemName = jsonItem.getString("targetname");

                                // The field turns null mid-loop when the dialog's cancel
                                // disconnects, and the loop then stops.
                                if (ftpClient != null) {
                                    if (ftpClient.ftpIsAvailable()) {
                                        uploaded = ftpClient.ftpUpload(srcFile, itemName, destDir);
                                        if (!uploaded) {
                                            // 전송 실패 중단
                                            break;
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                            success = uploaded;
                        } else if (operation == 1) {
                            errorMsg = downloadErrorKey;
                            JSONObject jsonFile = new JSONObject(fileParams); //파일정보
                            String localDest = jsonFile.getString("localpath");

                            String mainDir =
                                    Environment.getExternalStorageDirectory().getAbsolutePath(); //mainDir : ~mnt/sdcard
                            // The local target always sits under Android/data/test on external
                            // storage; e.g. localpath ftpTest1/folder2 becomes
                            // <storage>/Android/data/test/ftpTest1/folder2.
                            String transferDir = "Android/data/test/" + localDest; //~Android/data/test/ftpTest1/folder2
                            File baseDir = new File(mainDir, "Android/data/test");
                            // Canonical paths resolve "..", so a localpath such as ../../x is
                            // rejected before any folder is made; the IOException ends as a logged
                            // failure with the download key.
                            if (!isInsideDir(baseDir, new File(mainDir, transferDir))) {
                                throw new IOException("Invalid local path: " + localDest);
                            }
                            String[] transferDirArr = transferDir.split("/"); //split Folder String
                            File tmpFile;
                            String tmpStr;

                            // mkdir makes one level only, so each segment is appended to mainDir
                            // and created in turn; by the end mainDir is the full target folder.
                            for (int i = 0; i < transferDirArr.length; i++) {

                                tmpStr = File.separator + transferDirArr[i]; //tmpStr : '/'+'Android'

                                mainDir += tmpStr;

                                tmpFile = new File(mainDir);
                                if (!tmpFile.exists()) {
                                    tmpFile.mkdir();
                                }
                            }
                            String itemDest = mainDir +
                                    File.separator;  //Device Local Save Directory(mainDir) : /mnt/sdcard/Android/data/test/ftpTest1/test/

                            JSONArray jsonArray = jsonFile.getJSONArray("serverfiles");
                            String srcFile, itemName;
                            boolean downloaded = false;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                srcFile = jsonArray.getString(i); //srcFile : [ftpTest1/subFolder/test1.txt]
                                // Only the last path segment names the local file, so server
                                // folders are flattened: ftpTest1/subFolder/test1.txt is saved as
                                // test1.txt in itemDest. A name with no "/" is used whole, since
                                // lastIndexOf returns -1.
                                itemName = srcFile.substring(srcFile.lastIndexOf("/") + 1);
                                // The name itself can still be "..", which would resolve above the
                                // folder, so each target is checked against the base before
                                // download.
                                if (!isInsideDir(baseDir, new File(itemDest + itemName))) {
                                    throw new IOException("Invalid file name: " + itemName);
                                }

                                if (ftpClient != null) {
                                    if (ftpClient.ftpIsAvailable()) {
                                        downloaded = ftpClient.ftpDownload(srcFile, itemDest + itemName); //Default Encoding Type
                                        if (!downloaded) {
                                            // A failed download is retried once after switching
                                            // the control encoding; the switch stays in force for
                                            // the files that follow.
                                            ftpClient.toggleControlEncodingType(); //Inverse Encoding Type
                                            downloaded = ftpClient.ftpDownload(srcFile, itemDest + itemName);
                                            if (!downloaded) {
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    break;
                                }
                            }
                            success = downloaded;
                        } else if (operation == 2) {
                            errorMsg = dirInfoErrorKey;
                            JSONObject jsonFile = new JSONObject(fileParams); //파일정보
                            String targetServerPath = jsonFile.getString("serverpath");

                            // If the client is not available, success stays false. When the first
                            // listing leaves fileList empty, even for an empty directory, the
                            // encoding is switched and the listing's second result decides
                            // success; otherwise the first result stands.
                            if (ftpClient.ftpIsAvailable()) { //Connection Check
                                boolean listed = ftpClient.ftpPrintFilesList(targetServerPath, fileList);

                                if (fileList.length() == 0) { //Result is Empty
                                    ftpClient.toggleControlEncodingType(); //Toggle Encoding Type
                                    success = ftpClient.ftpPrintFilesList(targetServerPath, fileList);
                                } else {
                                    success = listed;
                                }
                            }
                        } else {
                            // Any other operation value only shows this toast; success stays
                            // false, so the report below takes its failure branch.
                            handler.post(new Runnable() { //Main Thread
                                @Override
                                public void run() {
                                    Toast.makeText(AppConfigLoader.getInstance().getApplicationContext(),
                                            AppUtils.getResourceString(activity,
                                                    "mp_addon_net_ext_transfer_type_incorrect"),
                                            Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    // JSON errors, a bad port and the IOExceptions from the path checks all end
                    // here; success was never set, so they are reported as failures.
                    Logger.printTrace(e);
                } finally {
                    // Runs on both success and error paths, so the connection is always closed
                    // before results are reported. A local copy, as a cancel can clear the field.
                    FtpClient client = ftpClient;
                    if (client != null) {
                        client.ftpDisconnect();
                        ftpClient = null;
                    }
                }

                // The dialog exists only when showProgress is set, and it must be dismissed on the
                // main thread, hence the post.
                if (showProgress) {
                    handler.post(new Runnable() { //Main Thread
                        @Override
                        public void run() {
                            progressClear();
                        }
                    });
                }

                // A cancelled dialog has answered the callback already.
                if (callback != null && !cancelled) {
                    // With a dialog, the callback runs directly on the worker thread. Without one,
                    // results go to the main thread, where only a successful listing reaches the
                    // callback, every other outcome becomes a toast, and onFail is never called.
                    if (showProgress) {
                        if (success) {
                            if (operation == 2) {
                                callback.onSuccess(fileList.toString());
                            } else {
                                callback.onSuccess("SUCCESS");
                            }
                        } else {
                            callback.onFail(errorMsg);
                        }
                    } else {
                        // The anonymous Runnable can capture only an effectively final local, and
                        // success is reassigned above, so it is copied.
                        final boolean ok = success;
                        handler.post(new Runnable() { //Main Thread
                            @Override
                            public void run() {
                                if (ok) {
                                    if (operation == 2) {
                                        callback.onSuccess(fileList.toString());
                                    } else if (operation == 1) {
                                        Toast.makeText(AppConfigLoader.getInstance()
                                                .getApplicationContext(),
                                                AppUtils.getResourceString(activity,
                                                        "mp_addon_net_ext_success_file_download"),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(AppConfigLoader.getInstance()
                                                .getApplicationContext(),
                                                AppUtils.getResourceString(activity,
                                                        "mp_addon_net_ext_success_file_upload"),
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    if (operation == 2) {
                                        Toast.makeText(AppConfigLoader.getInstance()
                                                .getApplicationContext(),
                                                AppUtils.getResourceString(activity,
                                                        "mp_fail_ftp_read_list"), Toast.LENGTH_LONG)
                                                .show();
                                    } else if (operation == 1) {
                                        Toast.makeText(AppConfigLoader.getInstance()
                                                .getApplicationContext(),
                                                AppUtils.getResourceString(activity,
                                                        "mp_addon_net_ext_fail_file_download"),
                                                Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(AppConfigLoader.getInstance()
                                                .getApplicationContext(),
                                                AppUtils.getResourceString(activity,
                                                        "mp_addon_net_ext_fail_file_upload"),
                                                Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                    }
                }
            }
        };

        thread.start();
    }

    /**
     * Cancelling the dialog closes the connection and reports failure at once. The worker keeps
     * running until its transfer ends, but then reports no result of its own.
     */
    private void showProgressDialog() {
        // The dialog is indeterminate and cancellable, so cancelling it by the back key runs the
        // listener below.
        progressDialog = ProgressDialog
                .show(activity, null, AppUtils.getResourceString(activity, "mp_file_sending"), true,
                        true, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The worker stays silent for the operations this answers below.
                                cancelled = operation == 0 || operation == 1 || operation == 2;
                                // Also dismisses this dialog, since a dialog is shown only when
                                // showProgress is set.
                                disconnectFtp();
                                if (callback == null) {
                                    return;
                                }
                                if (operation == 0) {
                                    callback.onFail("FTP_FILE_UPLOAD_ERROR");
                                } else if (operation == 1) {
                                    callback.onFail("FTP_FILE_DOWNLOAD_ERROR");
                                } else if (operation == 2) {
                                    callback.onFail("FTP_FILE_DIRINFO_ERROR");
                                } else {
                                    return;
                                }
                            }
                        });
    }


    /**
     * Both the cancel path and the worker's post can call this; the null check and the nulling of
     * the field make a second call do nothing, and a failing dismiss is logged.
     */
    public void progressClear() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                Logger.printTrace(e);
            }
        }
    }

    /**
     * Compares canonical paths, so ".." and symbolic links are resolved first; the separator
     * suffix keeps a sibling such as .../testX from matching the base .../test, while the base
     * itself is accepted.
     */
    private static boolean isInsideDir(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.equals(basePath) || targetPath.startsWith(basePath + File.separator);
    }

    /**
     * Runs on the main thread from the cancel listener, while the worker may be in the middle of a
     * transfer on this client.
     */
    private void disconnectFtp() {
        // A local copy, as the worker can clear the field at any moment.
        FtpClient client = ftpClient;
        if (client != null) {
            client.ftpDisconnect();
            ftpClient = null;
        }

        if (showProgress) {
            progressClear();
        }
    }

    /**
     * onProgress has an empty default body, so a subclass needs only onSuccess and onFail.
     */
    public static abstract class FtpCallback {

        public abstract void onSuccess(String result);

        public abstract void onFail(String msg);

        public void onProgress(int progress, int msgNo, int totalCount, int totalBytes) {
        }
    }
}
