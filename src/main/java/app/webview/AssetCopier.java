/*
 * Copies one asset file or a whole asset directory tree into app storage on a background thread,
 * reporting progress and the outcome to a CopyListener. The constructor normalizes the source path
 * and fixes totalBytes, either from the caller or by summing asset sizes through calculateSize.
 * run() then picks internal storage if it has more than 1.5 times that many bytes free, or
 * external storage otherwise, and copies through copyAssetPath, which recurses through
 * copyAssetDirectory down to copyStream. copiedBytes accumulates across every file of one run, so
 * progress percentages span the whole copy. On success the chosen location tag is stored as the
 * CF_DEFAULT_DOCUMENT_LOCATION config value.
 */
package app.webview;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.config.AppConfigLoader;
import app.util2.AppUtils;
import app.util2.Logger;
import app.util2.MemoryUtils;

public class AssetCopier extends Thread {

    private final String internalTag = "INT";
    private final String externalTag = "EXT";
    private final String externalUnavailableTag = "EXT_MEM_NOT_AVAIL";
    private final String insufficientMemoryTag = "INSUFFICIENT_MEMORY";
    private Context context = null;
    private CopyListener listener = null;

    private String externalPath = null;
    private String targetDir = null;

    private String sourceDir = "res";
    private String targetPath = "";

    private String separator = File.separator;

    private int totalSize = 0;
    private double totalBytes = 0d;
    private double remainingBytes = 0d;
    private double copiedBytes = 0d;
    private double progressPercent = 0d;

    /**
     * A totalByte greater than zero becomes the total directly, while zero or a negative value
     * triggers a scan of the asset sizes. A failure during that scan is reported through onFail
     * with a null exception.
     */
    public AssetCopier(Context context, String sourcePath, String targetPath, int totalByte, CopyListener listener) {

        this.context = context;
        this.listener = listener;

        if (sourcePath == null || sourcePath.trim().equals("")) {

            Logger.error("", "Source path is empty!!");
            this.listener.onFail("FAIL", null);
            return;

        }

        if (targetPath == null) {

            Logger.error("", "Target path is empty!!");
            this.listener.onFail("FAIL", null);

        }

        // The trailing separator lets targetDir + subPath form a path by plain concatenation.
        externalPath = AppConfigLoader.getInstance().getExternalFilesDir() + separator;

        // Removing last char(/) of path when path already had last char.
        if (sourcePath.substring(sourcePath.length() - 1).equals(separator)) {
            sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
        }

        this.sourceDir = sourcePath;
        this.targetPath = targetPath;

        try {

            if (totalByte > 0)
                totalBytes = totalByte;
            else
                totalBytes = calculateSize(sourcePath);

        } catch (Exception e) {
            this.listener.onFail("FAIL", null);
        }
    }

    /**
     * Streams one asset to targetDir + subPath in 10 KB chunks, calling onProgress after each
     * chunk with that chunk's size, the remaining bytes and a percentage capped at 100. Example:
     * with totalBytes 20480, after 10240 bytes the remaining count is 10240 and progress is 50. If
     * totalBytes is 0, the division gives infinity, which the cap turns into 100.
     */
    private void copyStream(InputStream is, String subPath) throws IOException {

        BufferedInputStream bis = new BufferedInputStream(is);
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;

        try {
        fos = new FileOutputStream(targetDir + subPath);
        bos = new BufferedOutputStream(fos);

        byte[] buffer = new byte[10 * 1024];
        int byteCount = 0;

        while ((byteCount = bis.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, byteCount);
            copiedBytes = copiedBytes + byteCount;
            remainingBytes = totalBytes - copiedBytes;
            progressPercent = (copiedBytes / totalBytes) * 100;
            if (progressPercent > 100)
                progressPercent = 100;
            if (listener != null)
                listener.onProgress(subPath, (int) totalBytes, byteCount, (int) remainingBytes, (int) progressPercent);
        }

        bos.flush();
        } finally {
            // Closing the buffered stream also closes the file stream under it, so fos is closed
            // directly only when wrapping it failed. The inner finally closes the input even if
            // closing the output throws.
            try {
                if (bos != null)
                    bos.close();
                else if (fos != null)
                    fos.close();
            } finally {
                bis.close();
            }
        }

    }

    /**
     * Lists the children of an asset directory and appends each name to subPath, unless subPath
     * already contains a dot, in which case children get subPath unchanged. Matching directories
     * are created under targetDir before recursing, so copyStream can open files inside them.
     */
    private void copyAssetDirectory(String parentPath, String subPath) throws IOException {

        AssetManager assetManager = context.getAssets();
        String[] lists = assetManager.list(parentPath);

        for (String tmp : lists) {

            String source = parentPath + separator + tmp;
            String target = subPath;

            if (!subPath.contains(".")) {
                target = subPath + separator + tmp;
            }

            // An entry counts as a file only when its name contains a dot, and any other entry is
            // treated as a directory.
            if (tmp.contains(".")) {
                InputStream is = assetManager.open(source, AssetManager.ACCESS_BUFFER);
                copyStream(is, target);
            } else {
                new File(targetDir + target).mkdir();
                copyAssetDirectory(source, target);
            }

        }

    }

    /**
     * Entry point for the copy. A source containing a dot is copied as one file: a dot-free
     * subPath is created as a directory and the file name is appended, while a subPath with a dot
     * is taken as the full file path and its parent directories are created. Otherwise the whole
     * directory is copied. After either branch, a final onProgress call reports 100 percent.
     */
    private void copyAssetPath(String sourcePath, String subPath) throws IOException {

        if ((sourcePath).contains("."))// file name check
        {
            AssetManager assetManager = context.getAssets();

            String fileName = sourcePath.substring(sourcePath.lastIndexOf(separator) + 1);

            if (!subPath.contains(".")) {
                new File(targetDir + subPath).mkdirs();
                subPath += separator + fileName;
            } else {
                // subpath값에 파일이름이 붙어있을 경우
                int index = subPath.lastIndexOf(separator);
                if (index >= 0) {
                    String temp = subPath.substring(0, index);
                    new File(targetDir + temp).mkdirs();
                }
            }

            InputStream is = assetManager.open(sourcePath, AssetManager.ACCESS_BUFFER);

            copyStream(is, subPath);

        } else {

            new File(targetDir + subPath).mkdirs();
            copyAssetDirectory(sourcePath, subPath);

        }

        if (listener != null)
            listener.onProgress("", (int) totalBytes, 0, 0, 100);

    }

    /**
     * Adds available() of each asset into the field totalSize and recurses into dot-free names.
     * Because the sum lives in a field, the recursive calls all add into one total, and their
     * return values can be ignored.
     */
    private int calculateSize(String parentPath) throws IOException {

        AssetManager assetManager = context.getAssets();
        if (parentPath.contains(".")) {

            InputStream is = assetManager.open(parentPath);
            totalSize += is.available();
            is.close();

        } else {

            String[] lists = assetManager.list(parentPath);

            for (String tmp : lists) {

                String source = parentPath + separator + tmp;
                if (tmp.contains(".")) {
                    InputStream is = assetManager.open(source);
                    totalSize += is.available();
                    is.close();
                } else {
                    calculateSize(source);

                }

            }
        }

        return totalSize;

    }

    @Override
    public void run() {

        // An empty source path was already reported by the constructor, which set no paths.
        if (externalPath == null) {
            return;
        }

        Boolean isSuccess = true;
        String failReason = "FAIL";
        String documentLocation = internalTag;
        Exception e = null;

        try {

            long availableInternalMemorySize = MemoryUtils.getAvailableInternalMemorySize();
            long availableExternalMemorySize = MemoryUtils.getAvailableExternalMemorySize();
            // Example: 10,000,000 asset bytes need more than 15,000,000 bytes free in the chosen
            // storage.
            double requiredMemorySize = totalBytes * 1.5;

            // Internal first
            if (availableInternalMemorySize > requiredMemorySize) {
                targetDir = context.getFilesDir() + separator;

                copyAssetPath(sourceDir, targetPath);

            } else if (availableExternalMemorySize > requiredMemorySize || !MemoryUtils.externalMemoryAvailable()) {

                if (!MemoryUtils.externalMemoryAvailable()) {

                    isSuccess = false;
                    failReason = externalUnavailableTag;

                } else {
                    documentLocation = externalTag;
                    targetDir = externalPath;

                    copyAssetPath(sourceDir, targetPath);

                }
            } else {

                isSuccess = false;
                failReason = insufficientMemoryTag;

            }

        } catch (Exception e1) {
            isSuccess = false;
            e = e1;

        }

        if (listener != null) {
            if (isSuccess) {
                // Persists which storage received the files, as the INT or EXT tag.
                AppUtils.setConfigInfomation("CF_DEFAULT_DOCUMENT_LOCATION", documentLocation, context);
                listener.onSuccess();
            } else {
                try {
                    // Failure is reported after a 100 ms pause, and an interrupt during the pause
                    // is ignored.
                    Thread.sleep(100);
                } catch (Exception ee) {
                }
                listener.onFail(failReason, e);
            }
        }

    }

    /**
     * Only onSuccess must be implemented. The default onFail prints the trace of the exception,
     * which is null for memory and path failures, and the default onProgress does nothing.
     */
    public static abstract class CopyListener {

        public abstract void onSuccess();

        public void onFail(String tag, Exception e) {

            Logger.printTrace(e);

        }

        public void onProgress(String fileName, int totalSize, int currentSize, int remainingSize, int progress) {

        }

    }
}
