/*
 * Copies bundled assets into a directory on the device, reads and writes files and asset files,
 * and builds URIs that can be handed to other apps for a file path. Init must run first: it stores
 * the AssetManager and the root prefix that copyResource, copyAssetsDir and copyFile put before
 * each path, and copyResource throws if no AssetManager was set. copyResource creates the top
 * directory and hands off to copyAssetsDir, which walks the asset tree recursively and streams
 * each file through copyFile. removeFile and writeFile instead prefix paths with the root
 * directory from AppConfigLoader. The remaining readers take either full file paths or names
 * relative to the assets folder.
 */
package app.util2;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.StrictMode;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.config.AppConfigLoader;
import app.config.RequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Arrays;
import java.util.StringTokenizer;


public class FileUtil {
	/**
	 * Set by Init and used only on the asset-copy path.
	 */
	private static AssetManager assetManager;
	/**
	 * Joined to relative names by plain string concatenation with no separator added, so it must
	 * end with a separator for "/data/app/" + "www/a.js" to land inside it.
	 */
	private static String rootDir;
	/**
	 * Chunk size for copyFile, so each read moves at most 4096 bytes.
	 */
	private static int bufferSize = 4096;
	
	public static void Init(AssetManager am, String rootDir_)
	{
		assetManager = am;
		rootDir = rootDir_;
	}
	
	/**
	 * Entries whose names contain a dot are copied as files and all others are treated as
	 * subdirectories to create and descend into. For example, "www" holding "index.html" and "js"
	 * copies www/index.html and then walks www/js. The dot test is the only file-or-directory
	 * check, so a name like "LICENSE" takes the directory branch.
	 */
	private static void copyAssetsDir(String dirname) throws IOException{
		String files[] = assetManager.list(dirname);
			
		for(String fileNameOrDirectoryName : files){
			// The same asset-relative path is reused as the destination under rootDir.
			String asset_filename = dirname + File.separator + fileNameOrDirectoryName; 
			if(fileNameOrDirectoryName.contains(".")){
				InputStream is = assetManager.open(asset_filename, AssetManager.ACCESS_BUFFER);
				// The input is closed here because copyFile closes only its output side.
				try {
					copyFile(is, asset_filename );
				} finally {
					is.close();
				}
			}else{
				// mkdir creates a single level, which is enough because the parent was already
				// created by copyResource or by the enclosing recursion.
				new File(rootDir + asset_filename).mkdir();
				copyAssetsDir(asset_filename);
			}
		}
	}

	static Uri getFileUri(String path) {

        Uri uri = null;

        try {
            StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        uri = Uri.fromFile(new File(path));

        return uri;
    }
	/**
	 * Writes to rootDir + fileName and overwrites any existing file. The caller keeps ownership of
	 * the input stream, which is not closed here, while the output is closed even when a read or
	 * write fails.
	 */
	public static void copyFile(InputStream is, String fileName) throws IOException
	{
		BufferedInputStream bis = new BufferedInputStream(is);
		BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(rootDir+fileName));
		try {
			byte bytes[] = new byte[bufferSize];
			int read;
			
			while( (read = bis.read(bytes, 0, bufferSize) ) != -1 ){
				bos.write(bytes, 0, read);
			}
			
			bos.flush();
		} finally {
			bos.close();
		}
		
	}
	
	// Copies the stream to the output file via FileChannel.transferTo
    public static void copyFileUsingChannel(FileInputStream in, String strOutFileName) {
		FileChannel inChannel =null;
		FileChannel outChannel = null;
		FileOutputStream out = null;
		try {
	    
			out = new FileOutputStream( strOutFileName );
			inChannel = in.getChannel();
			outChannel = out.getChannel();
			// Copies from position 0 for the input channel's full size. Errors are only logged, so
			// the method returns normally even when the copy fails.
			inChannel.transferTo(0, inChannel.size(), outChannel);
		}
		catch(Exception ex) {
			Logger.printTrace(ex);
		}
		finally {
			// Each close is guarded on its own, so a failure closing one channel or stream still
			// lets the rest close. The caller's input stream is closed as well.
			try {
				if(outChannel != null) {
					outChannel.close();
				}
			}catch(IOException ex) {}
			try {
				if(inChannel != null) {
					inChannel.close();
				}
			}catch(IOException ex) {}
			try {
				if(out != null) {
					out.close();
				}
			}catch(IOException ex) {}
			try {
				if(in != null) {
					in.close();
				}
			}catch(IOException ex) {}
		}
	
    }
	
	//Exception thrown when AssetManager is not initialized
	public static void copyResource(String dirname) throws Exception{
	    
		if(assetManager ==null) throw new Exception("Need Initialization");
		
		// Creates the top-level target so that copyAssetsDir, which only makes subdirectories, has
		// a place to write.
		new File(rootDir + dirname).mkdir();
		
		copyAssetsDir(dirname);
	}

	// Uses the FileProvider when a provider paths resource exists, otherwise a file:// URI
	 public static Uri getUri(Context context, String path){
	     Uri fileUri;
         try{
             int nResId = context.getResources().getIdentifier("mocre_provider_paths", "xml", context.getPackageName());
             if(nResId <= 0) {
                 nResId = context.getResources().getIdentifier("mcore_provider_paths", "xml", context.getPackageName());
             }

             if(nResId <= 0)
                 fileUri = getFileUri(path);
             else {
                 // The authority is the package name plus ".provider", so a package "a.b" uses
                 // "a.b.provider". getUriForFile throws for a path outside the provider's
                 // configured roots, and the catch below then falls back to a file URI.
                 fileUri = FileProvider.getUriForFile(context, context.getPackageName()+".provider", new File(path));
                 LogHelper.error(fileUri.toString());
                 if(TextUtils.isEmpty(fileUri.toString())) {
                     fileUri = getFileUri(path);
                 }
             }
         }
         catch(Exception ex){
        	 fileUri = getFileUri(path);
         }

         return fileUri;
	}
	 
	//Asset manager에 전달되는 file path는 application의 assets folder에서의 상대 위치
	 public static boolean isExistAssetsFile(Context context, String fileName)
	 {
		 // Existence is tested by opening the asset, so any failure, including a missing name,
		 // yields false.
		 AssetManager assets = context.getAssets();

		 boolean bResult = true;
		 try
		 {
			 InputStream in =assets.open(fileName, AssetManager.ACCESS_BUFFER);
			 in.close();
		 }
		 catch(Exception ex)
		 {
			 bResult = false;
		 }

		 return bResult;
	 }
	
	 public static boolean isExistExtFile(Context context, String fileName)
	{
		// Like isExistAssetsFile, this opens the name in the app's assets.
		AssetManager mngr = context.getAssets();
		  
		boolean bResult = false;
		try
		{
			InputStream inStream =mngr.open(fileName, AssetManager.ACCESS_BUFFER );
			inStream.close();
			bResult = true;
		}
		catch(Exception ex)
		{
			bResult = false;
		}
		
		return bResult;		
	}
	
	/**
	 * Directories count too, since only File.exists is checked.
	 */
	public static boolean isExistFile(String fileName)
	{
		File file = new File(fileName);
		boolean bResult = false;
		if(file.exists())
			bResult = true;
		return bResult;
	}
	 
	/**
	 * Returns null when the file is missing, when its length is above Integer.MAX_VALUE, on a read
	 * error, or when the buffer can't be allocated. The loop keeps reading because a single read
	 * may return fewer bytes than asked. If the file ends early, the array is trimmed: 100 bytes
	 * expected and 60 read gives a 60-byte result.
	 */
	public static byte[] readFile(String fileName)
	{
		File file = new File(fileName);
		if(!file.exists()) return null;
		
		long fileSize = file.length();
		if (fileSize < 0 || fileSize > Integer.MAX_VALUE) return null;
		
		int size = (int)fileSize;
		byte[] data = new byte[size];
		try {
			int offset = 0;

			try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
				while (offset < size) {
					int s = bis.read(data, offset, size - offset);
					if (s == -1) {
						break;
					}
					offset += s;
				}
			}
			catch(Exception ex) {
				Logger.printTrace(ex);
				return null;
			}
			
			if (offset != size) {
				data = Arrays.copyOf(data, offset);
			}
		} 
		catch (OutOfMemoryError ex) {
			Logger.error("FileUtil.readFile", "OOM while allocating " + fileSize + " bytes", ex);
			data = null;
		}
		return data;
	}
	
	/**
	 * 로컬 디렉토리 삭제
	 * Dir바로 아래에 directory가 있을 때도 해당 function이 재귀 호출되어 삭제한다.
	 * 
	 * @param strDirPath 삭제할 local directory
	 * */
	public static void removeDir (String strDirPath) {
		// Children are removed depth-first, so each subdirectory is already empty when File.delete
		// runs on it. The directory named by strDirPath itself is left in place.
		File dir = new File(strDirPath);
		File[] files = dir.listFiles();
		if (dir.exists() && files != null) {
			for (File file : files) {
				if (file.isDirectory()) {
					removeDir(file.getAbsolutePath());
				}
				file.delete();
				LogHelper.info (file.getName()+"  deleted");
			}
		}
	}
	
	// File Remove
	public synchronized static boolean removeFile(String fileName) {
		// The path is the AppConfigLoader root plus fileName, not the rootDir set by Init. It
		// returns true whenever the file existed, because the result of delete is not checked.
		File file = new File(AppConfigLoader.getInstance().g_strRootDir+fileName);
		if (file.exists()) {
			file.delete();
			LogHelper.info(file.getName()+"  deleted" );
			return true;
		}
		return false;
	}
	
	public static void updateFile(InputStream is, String outputFileName) throws IOException{
		// Delegates to copyFile, so outputFileName is likewise resolved under rootDir.
		copyFile(is, outputFileName);
	}
	
	// File Write
	public synchronized static boolean writeFile(String strPath, String strFileName, String strContent)
	{
		// strFileName is appended to this with no separator, so strPath must end with one.
		strPath = AppConfigLoader.getInstance().g_strRootDir + strPath;
		
		Logger.info("FileUtil", "--> writeFile path["+strPath+"], name["+strFileName+"]");
		
		// 폴더 생성
		File dir = new File(strPath);
		if (!dir.exists())
			dir.mkdirs();
		
	
		// 파일생성

		strPath += strFileName;
		try {
			// Opened in append mode, so repeated calls add to an existing file rather than replace
			// it.
			FileOutputStream outputStream = new FileOutputStream(strPath, true);

			BufferedOutputStream outputBuffer = new BufferedOutputStream(outputStream);

			try {
				// getBytes with no argument uses the platform default charset.
				outputBuffer.write(strContent.getBytes());
				outputBuffer.flush();
			} finally {
				outputBuffer.close();
			}
			Logger.info("", ">>>> WNI 로드 성공!!");
			return true;
		} catch (FileNotFoundException e) {
			Logger.printTrace(e);
			return false;
		} catch (IOException e) {
			Logger.printTrace(e);
			return false;
		}
	}
	
	/**
	 * The text is returned as it is, line separators included. Errors are swallowed, and
	 * whatever was read so far (possibly empty) is returned.
	 */
	public static String readFileFromAssets(String fileName, Context context)
	{
		BufferedReader buffReader;
		InputStreamReader inStreamReader;
		InputStream stream;
	    StringBuilder sb = new StringBuilder();
	    char[] buf = new char[4096];
	    int n;
	    stream = null;
	    inStreamReader = null;
	    buffReader = null;
	    
	    try
	    {		 
	    	// Characters are read in 4096-char blocks with the default charset.
	    	stream = (context.getResources()).getAssets().open(fileName, AssetManager.ACCESS_BUFFER);
	    	
	    	inStreamReader = new InputStreamReader(stream);
	    	buffReader = new BufferedReader(inStreamReader);
    	
	    	while((n = buffReader.read(buf)) != -1){
					sb.append(buf, 0, n);
	    	}
	    	
	    }catch(Exception e){
	    	e.getMessage();
	    	}
	    finally
	    {
    	    try
    	    {
	    	    if(inStreamReader != null)
	    	    	inStreamReader.close();
	    	    if(stream != null)
	    	    	stream.close();
	    	    if(buffReader != null)
	    	    	buffReader.close();
			}catch(Exception exep){
				exep.getMessage(); 
			}
	    	}
	    
	    return sb.toString();
	}
	
    /*
     * Request 파라미터 형태로 작성된 텍스트 파일의 내용을  읽어옴
     */
	public static RequestParams readFileByLineFromAsset(Context context, String filePath) throws IOException {		
 
	  // Lines look like "key=value", and each line is split on "=" with both sides trimmed, so "
	  // host = x " stores host -> x. Keys that start with "#" are not stored.
	  InputStream fis = context.getAssets().open(filePath, AssetManager.ACCESS_BUFFER);
	  DataInputStream dis = new DataInputStream(fis);
	  BufferedReader br = new BufferedReader(new InputStreamReader(dis));

	  RequestParams param = new RequestParams();
	  StringTokenizer st;
	  String strLine, key;
	  try {
		  while ((strLine = br.readLine()) != null)   {
			  st = new StringTokenizer(strLine, "=");
			  while(st.hasMoreTokens()) {
				  key = st.nextToken().trim();
				  if (!key.startsWith("#"))
					  param.putParam(key, st.nextToken().trim());
			  }
		  }
	  } finally {
		  fis.close();
		  dis.close();
		  br.close();
	  }
	  
	  return param;
	}  
   	
    /**
     * The result is re-encoded as UTF-8 after line endings are normalized, so it can be shorter
     * than the asset: the 4 bytes a, CR, LF, b become 3.
     */
    public static byte[] readFileFromAsset(Context context, String fileName)throws IOException
   	{
   		InputStream inStream = null;
   		byte[] fileData = null;

   		
   		inStream = (context.getResources()).getAssets().open(fileName, AssetManager.ACCESS_BUFFER);

   		try {
   			fileData = new byte[inStream.available()];
   			inStream.read(fileData);
   			// CRLF(\r\n)를 LF(\n)로 변환
   			fileData = (new String(fileData, "UTF-8")).replace("\r\n", "\n").getBytes("UTF-8");
   		} catch (IOException e) {
   			throw e;
   		} finally {
   			if(inStream != null)
               {
                   inStream.close();
   			}
   		}
   		return fileData;
   	}
    
    
    /**
     * The returned stream is not closed here, so the caller owns it and must close it.
     */
    public static InputStream readFileFromAsset_InputStream(Context context,String fileName)throws IOException
   	{
   		InputStream inStream = null;

   		
   		inStream = (context.getResources()).getAssets().open(fileName, AssetManager.ACCESS_BUFFER);

   		return inStream;
   	}
    					
}
