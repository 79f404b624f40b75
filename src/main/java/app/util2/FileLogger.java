/*
 * Appends text lines to one of two log files in a folder under the app's files directory, and
 * swaps between the two files when one grows past FILE_SIZE bytes. initialize sets the static
 * folder path that every later write uses, and it creates the folder. If write runs before any
 * initialize call, it first initializes from the top activity's application context. Errors while
 * writing are handed to Logger.printTrace and never thrown to the caller.
 */
package app.util2;

import android.content.Context;
import android.os.Environment;

import app.webview.NavigationStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 파일로 로그를 출력한다.
 */
public class FileLogger
{
	// member variable
	private static String logFolderPath =  "";
	/**
	 * The two files take turns: writing goes to whichever one is still under FILE_SIZE, and the
	 * older one is cleared to make room.
	 */
	private static String primaryLogFileName = "mcore_log1.txt";
	private static String secondaryLogFileName = "mcore_log2.txt";

	private static boolean initialized = false;

	/**
	 * 로그 파일의 크기를 제한하기 위한 최대 크기 값(byte)
	 * 기본값은 10MB로 설정한다.
	 */
	public static int FILE_SIZE = 10 * 1024 * 1024;

	private static void initializeFromActivity()
	{
		// Used only when write runs before initialize, so the top activity must already be on
		// NavigationStack at that point.
		initialize(NavigationStack.getInstance().getTopActivity().getApplicationContext());
	}

	public static void initialize(Context applicationContext)
	{
		initialized = true;

		// Set the log file folder path.
		try
		{
			logFolderPath = applicationContext.getFilesDir().getCanonicalPath().toString() + "/MCore_Log";
			String folderInfo = "initialize try m_strLogFileFolderPath : " + logFolderPath;
			String filesDirInfo = "initialize try getFilesDir : " + applicationContext.getFilesDir().getCanonicalPath().toString();
			String externalInfo = "initialize try getExternalStorageDirectory : " + Environment.getExternalStorageDirectory();
		}
		catch (IOException ioex)
		{
			ioex.printStackTrace();

			// The second attempt repeats the same canonical-path call, and only a second failure
			// falls back to external storage.
			try
			{
				logFolderPath = applicationContext.getFilesDir().getCanonicalPath().toString() + "/MCore_Log";
				String folderInfo = "initialize exception1 m_strLogFileFolderPath : " + logFolderPath;
			}
			catch (IOException ioex2)
			{
				ioex2.printStackTrace();

				logFolderPath = Environment.getExternalStorageDirectory() + "/MCore_Log";

				String folderInfo = "initialize exception2 m_strLogFileFolderPath : " + logFolderPath;
			}
		}

		AppUtils.createDir(logFolderPath);
	}

	/**
	 * @param format
	 * @param args
	 */
	public static void write(String format, final Object... args)
	{
		// The flag is set at the start of initialize, so even a failed initialize stops this lazy
		// path from running again.
		if (initialized == false)
			initializeFromActivity();

		try
		{
			if (format == null || format.length() == 0)
				return;

			// With no args the text is not passed to String.format, so a message with a bare '%'
			// in it is written as it is.
			if (args.length != 0)
			{
				format = String.format(format, args);
			}

			format += "\r\n";

			File primaryLogFile = new File(logFolderPath + '/' + primaryLogFileName);

			// Example with a 10 MB limit: primary is 11 MB and newer than secondary, so secondary
			// is deleted, and writes then go to the empty secondary. Primary is left alone while
			// secondary is newer. When secondary also passes the limit, primary is deleted and
			// writing starts over in it.
			if (primaryLogFile.length() > FILE_SIZE)
			{
				File secondaryLogFile = new File(logFolderPath + '/' + secondaryLogFileName);

				if (primaryLogFile.lastModified() > secondaryLogFile.lastModified())
				{
					secondaryLogFile.delete();
					// A fresh File object is made after delete, so the length read below is 0 and
					// secondary counts as under the limit.
					secondaryLogFile = new File(logFolderPath + '/' + secondaryLogFileName);

					LogHelper.i(secondaryLogFile.getName() + "  deleted");
				}

				if (secondaryLogFile.length() > FILE_SIZE)
				{
					primaryLogFile.delete();

					LogHelper.i(primaryLogFile.getName() + "  deleted");

					primaryLogFile = new File(logFolderPath + '/' + primaryLogFileName);
				}
				else
					primaryLogFile = secondaryLogFile;
			}

			FileOutputStream f = null;

			try
			{
				// Opened in append mode, so each call adds to the end of the file; the finally
				// block closes the stream even when the write fails.
				f = new FileOutputStream(primaryLogFile, true);
				f.write(format.getBytes());
			}
			catch (Exception error)
			{
				Logger.printTrace(error);
			}
			finally
			{
				try
				{
					if(f != null)
						f.close();
				}
				catch (Exception e)
				{
					Logger.printTrace(e);
				}
			}
		}
		catch (Exception e)
		{
			Logger.printTrace(e);
		}
	}
}
