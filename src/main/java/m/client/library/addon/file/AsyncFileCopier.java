/*
 * Copies a file or directory tree on a background thread, from an app asset or a filesystem path
 * to a target path, and reports progress, success or failure through a CopyListener. run first
 * fills in the total size if it was given as 0. It then requires free space above 1.5 times that
 * total on the storage the target lies under, and only then calls copyPath, which recurses through
 * directories and streams each file with copyStream. The byte counters and progress fields
 * accumulate over the whole tree, so an instance serves one copy and is started once. Deleting the
 * source afterwards is optional and never applies to assets.
 */
package m.client.library.addon.file;

import android.content.Context;
import android.os.Environment;

import app.config.AppConfigLoader;

import app.util2.LogHelper;
import app.util2.Logger;
import app.util2.MemoryUtils;
import app.util2.PathUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Custom Async Copy task.
 *
 */
public class AsyncFileCopier extends Thread {

    private final String internalLabel = "INT";
    private final String externalLabel = "EXT";
    /**
     * Message passed to onFail when the target is on external storage that has room but is not
     * currently available.
     */
    private final String extMemNotAvailLabel = "EXT_MEM_NOT_AVAIL";
    /**
     * Message passed to onFail when the free-space check fails or the target lies under none of
     * the recognised storage roots.
     */
    private final String insufficientMemLabel = "INSUFFICIENT_MEMORY";

    /**
     * Keeps this default only when the constructor returns early on a blank source.
     */
    private String sourcePath = "res";
    private String targetPath = "";
    /**
     * Sizes are in bytes and held as doubles so the progress division is fractional; copiedSize,
     * remainingSize and progressPercent accumulate across every file of the tree.
     */
    private double totalSize = 0;
    private double remainingSize = 0;
    private double copiedSize = 0;
    private double progressPercent = 0;
    private String overwriteMode = "";
    private boolean deleteAfterCopy = false;
    private Context context;
    /**
     * Holds the last value written by copyPath, true after a file and false once a directory's
     * children are done, and onSuccess receives it; e.g. a directory source reports false.
     */
    private boolean copySucceeded = true;

    /**
     * Listener for copy status.
     */
    public static abstract class CopyListener {
        /**
         * This method will be invoked when the copy is completed.
         */
        public abstract void onSuccess(boolean copySucceeded);

        /**
         * This method will be invoked when the progress is updated.
         */
        public void onProgress(String sFile, String targetFile, int nTotalFileSize, int nProgressSize,
                               int nRemainingSize, int progressPercent) {

        }

        /**
         * This method will be invoked when the copy fails.
         */
        public void onFail(String failMessage, Exception e) {
            Logger.printTrace(e);
        }
    }

    /**
     * Callbacks from run arrive on the copy thread, not on the thread that created the copier.
     */
    private CopyListener listener;

    /**
     * Constructor
     *
     * @param context Context used to read assets.
     * @param source Source location to copy from.
     * @param target Target location to copy to.
     * @param TotalSize total size to copy, 0 to compute it.
     * @param listener Copy status listener.
     * @param overwriteYn "Y" or "YES" to overwrite the destination if it exists.
     * @param deleteAfterCopy Whether to delete the source after copying.
     */
    public AsyncFileCopier(Context context, String source, String target, int TotalSize, CopyListener listener, String overwriteYn, boolean deleteAfterCopy) {
        this.context = context;
        this.listener = listener;

        // A blank source fails at once on the constructing thread and leaves the defaults in
        // place; listener must be non-null here because it is called without a check.
        if (source == null || source.trim().equals("")) {
            Logger.e("", "Source path is empty!!");
            this.listener.onFail("FAIL", null);
            return;
        }
        if (target == null) {
            Logger.e("", "Target path is empty!!");
            this.listener.onFail("FAIL", null);
        }
        sourcePath = source;
        targetPath = target;

        // Zero asks run to measure the source before the space check.
        totalSize = TotalSize;

        overwriteMode = overwriteYn;
        this.deleteAfterCopy = deleteAfterCopy;
    }

    @Override
    public void run() {
        String message = "";
        Exception e = null;
        Boolean isSuccess = true;
        // The size is measured with the asset or the file helpers, depending on where the source
        // lives.
        if (totalSize == 0) {
            if (PathUtils.isAssetResource(sourcePath)) {
                totalSize = PathUtils.getTotalFileSizeForAsset(context, sourcePath);
            } else {
                totalSize = PathUtils.getTotalFileSize(sourcePath);
            }
        }
        Logger.i("AsyncCopyManager", "nTotalFileSize: "+ totalSize);

        try {
            long availIntSize = MemoryUtils.getAvailableInternalMemorySize();
            Logger.i("AsyncCopyManager", "availIntSize: "+ availIntSize);
            long availExtSize = MemoryUtils.getAvailableExternalMemorySize();
            Logger.i("AsyncCopyManager", "availExtSize: "+ availExtSize);

            // Needs available space strictly above 1.5 times the total; e.g. a 10,000-byte copy
            // needs more than 15,000 bytes free. An internal-dir target without enough room falls
            // through to the later checks and ends as INSUFFICIENT_MEMORY.
            if (targetPath.startsWith(AppConfigLoader.getInstance().getInternalFilesDir()) && availIntSize > totalSize * 1.5) {
                message = "OK";
            } else if (targetPath.startsWith(AppConfigLoader.getInstance().getExternalFilesDir())
                    && availExtSize > totalSize * 1.5) {
                if (MemoryUtils.externalMemoryAvailable()) {
                    message = "OK";
                } else {
                    message = extMemNotAvailLabel;
                }
            } else if (targetPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath())
                    || targetPath.startsWith(Environment.getExternalStorageDirectory().getCanonicalPath())) {
                // Any target under the external storage root, in absolute or canonical form, gets
                // the same room-then-availability test as the app's external files dir.
                if (availExtSize > totalSize * 1.5) {
                    if (MemoryUtils.externalMemoryAvailable()) {
                        message = "OK";
                    } else {
                        message = extMemNotAvailLabel;
                    }
                } else {
                    message = insufficientMemLabel;
                }
            } else {
                message = insufficientMemLabel;
            }
            Logger.i("AsyncCopyManager", "errorType: "+ message);

            if (message.equalsIgnoreCase("OK")) {
                File file = new File(sourcePath);
                // A missing filesystem source fails without an exception, so onFail receives the
                // message OK and a null exception; assets skip this check because File cannot see
                // them.
                if (!PathUtils.isAssetResource(sourcePath) && !file.exists()) {
                    isSuccess = false;
                } else {
                    copyPath(sourcePath, targetPath);
                }
            } else {
                isSuccess = false;
            }
        } catch (Exception exp) {
            // Any exception, including an IOException from copyPath, ends the copy and is reported
            // as FAIL with that exception; files already written stay in place.
            exp.printStackTrace();
            message = "FAIL";
            isSuccess = false;
            e = exp;
        }
        if (listener != null) {
            if (isSuccess) {
                // onSuccess gets copySucceeded, not isSuccess, as its argument.
                listener.onSuccess(this.copySucceeded);
            } else {
                try {
                    // brief pause before reporting the failure
                    Thread.sleep(100);
                } catch (Exception ee) {}
                listener.onFail(message, e);
            }
        }
    }

    /**
     * Custom copy file operation.
     *
     * @param source Source location to copy from.
     * @param target Target location to copy to.
     * @throws IOException If copy fails.
     */
    private void copyPath(String source, String target) throws IOException {
        String[] list = null;
        if (PathUtils.isAssetResource(source)) {
            // A non-null list marks a directory and holds its entry names; null is treated as a
            // single file.
            list = PathUtils.isDirectoryForAsset(context, source);
        } else {
            list = PathUtils.isDirectory(source);
        }

        if (listener != null) {
            // Reports each path before it is copied, with zero bytes for this step and the running
            // totals.
            listener.onProgress(source, target, (int) totalSize, 0, (int) remainingSize, (int) progressPercent);
        }

        if (list == null) {
            copySucceeded = true;

            File targetFile = new File(target);
            // Overwrite is on only for Y or YES in any case; otherwise an existing target is left
            // alone, and the early return also skips the source deletion below.
            if (!overwriteMode.equalsIgnoreCase("YES") && !overwriteMode.equalsIgnoreCase("Y") && targetFile.exists()) {
                LogHelper.print(target + " is Exist !!!");
                return;
            }
            InputStream in = null;

            if (PathUtils.isAssetResource(source)) {
                in = PathUtils.getStreamFromAsset(context, source);
            } else {
                in = PathUtils.getStreamFromFile(source);
            }

            // A null stream turns this file into a silent no-op rather than a failure.
            if (in != null) {
                copyStream(in, source, target);

                LogHelper.print(target + " is copied !!!");
            }

        } else {
            File targetFile = new File(target);
            // Target directories are created even when empty, so empty source directories are
            // reproduced.
            targetFile.mkdirs();

            for (String filename : list) {
                copyPath(source + File.separator + filename, target + File.separator + filename);
            }
            copySucceeded = false ;
        }

        // Runs after the children have been handled, so a directory is attempted only after its
        // contents; File.delete removes a directory only when it is empty.
        if (this.deleteAfterCopy) {
            if (!PathUtils.isAssetResource(source)) {
                new File(source).delete();
                LogHelper.print(source + " is deleted !!!");
            } else {
                LogHelper.print(source + " is Asset ! it cannot delete !!");
            }
        }
    }

    /**
     * Copy a stream of data to the a file.
     *
     * @param in Input stream to read.
     * @param source Source location to copy from.
     * @param target Target location to copy to.
     * @throws IOException If copy fails.
     */
    private void copyStream(InputStream in, String source, String target) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(in);
        BufferedOutputStream bos = null;
        try {
            File f = new File(target);
            // Parent folders are created on demand so that a single-file copy into a new folder
            // works.
            if (!f.getParentFile().exists()) {
                f.getParentFile().mkdirs();
            }
            FileOutputStream fos = new FileOutputStream(new File(target));
            bos = new BufferedOutputStream(fos);

            // Copies in 10,240-byte chunks, with one progress callback per chunk.
            byte[] buf = new byte[10240];

            while (true) {
                int count = bin.read(buf, 0, buf.length);
                if (count == -1) {
                    break;
                }
                bos.write(buf, 0, count);

                copiedSize += count;
                remainingSize = totalSize - copiedSize;
                // Example: a total of 40,000 and a first chunk of 10,240 give remaining 29,760 and
                // 25.6, reported as 25; nProgressSize receives the chunk size, not the running
                // total.
                progressPercent = (copiedSize / totalSize) * 100;

                // The clamp covers a total given too small by the caller, and a total of 0, where
                // the division gives Infinity.
                if (progressPercent > 100) {
                    progressPercent = 100;
                }
                if (listener != null) {
                    listener.onProgress(source, target, (int) totalSize, count, (int) remainingSize, (int) progressPercent);
                }
            }

            bos.flush();
        } finally {
            // bos is null if opening the target failed; the input stream is closed in every case.
            if (bos != null) {
                bos.close();
            }
            bin.close();
        }
    }
}
