/*
 * Loads bitmaps from file paths in the background and shows them in ImageViews, with an in-memory
 * cache keyed by path. DisplayImage shows a cached bitmap at once; otherwise it sets a placeholder
 * drawable and queues a task, starting the single LoaderThread on first use. The thread waits on
 * the task stack's monitor, pops the newest task, decodes and rotates the image, caches it, and
 * posts it to the UI thread only if the view's tag still equals that path. Queueing drops earlier
 * pending tasks for the same view, so a reused view only receives its latest request.
 */
package app.util2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import android.media.ExifInterface;

import java.io.IOException;
import java.util.HashMap;
import java.util.Stack;

public class ImageLoader
{
    /**
     * Resource id of the drawable "icon", looked up at construction; it stays 0 if no such
     * drawable exists.
     */
    private int placeholderId = 0;
    /**
     * Written by the loader thread and read on the caller's thread, so every access synchronizes
     * on the map itself.
     */
    private HashMap bitmapCache = new HashMap();
    ImageStack imageStack = new ImageStack();
    LoaderThread loaderThread = new LoaderThread();

    public ImageLoader(Context context) 
    {
        initPlaceholder(context);
        // One below normal priority, so decoding yields to the UI thread.
        loaderThread.setPriority(Thread.NORM_PRIORITY-1);
    }

	/**
	 * 이미지를 1/8 크기로 읽어들이고 EXIF orientation에 맞게 회전함.
	 * @param filePath 파일경로
	 * @return 디스플레이될 수 있는 비트맵
	 */
    private Bitmap decodeBitmap(String filePath)
    {
        //로직:
        //	먼저 B/M 데이터를 가져오지 않고 크기만 파악한다.
        //	크기를 절반씩 줄여 보지만 결과는 쓰이지 않고, B/M은 고정 비율(1/8)로 가져온다.
        final int MinBitmapCount = 10;
        
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        int nOriginWidth = options.outWidth;
        int nOriginHeight= options.outHeight;

        do
        {
        	nOriginWidth /= 2;
        	if (nOriginWidth < MinBitmapCount)
        		break;
        	nOriginHeight /= 2;
        } while ( nOriginHeight >= MinBitmapCount );

        BitmapFactory.Options bo = new BitmapFactory.Options();
        // Samples every eighth pixel per side, so 4000x3000 decodes to 500x375 whatever the
        // halving loop computed.
        bo.inSampleSize = 8;
        Bitmap vb = BitmapFactory.decodeFile(filePath, bo);
        int nOrientationDeg = GetExifOrientation(filePath);
        vb = GetRotatedBitmap(vb, nOrientationDeg);
        return vb;
    }
    
    private void initPlaceholder(Context context)
    {
    	placeholderId = (context.getResources()).getIdentifier("icon"   /*filename*/ ,
																	"drawable"  /*subfolder*/, 
																	context.getPackageName()
																  );
    }

    private void queueImage(String url, Activity activity, ImageView imageView)
    {
        // Drops pending tasks for this view so that a reused view isn't filled by an older
        // request.
        imageStack.Clean(imageView);
        ImageTask p = new ImageTask(url, imageView);

        synchronized(imageStack.items){
            imageStack.items.add(p);
            // Wakes the loader thread if it is waiting on an empty stack.
            imageStack.items.notifyAll();
        }

        // A Thread can be started only once, so it is started only while still in the NEW state.
        if(loaderThread.getState() == Thread.State.NEW)
            loaderThread.start();
    }

    @SuppressWarnings("unchecked")
	public void DisplayImage(String url, Activity activity, ImageView imageView)
    {
        boolean cached;
        Bitmap cachedBmp = null;
        synchronized (bitmapCache) {
            // containsKey and get run under one lock so the two calls see the same map state.
            cached = bitmapCache.containsKey(url);
            if (cached) cachedBmp = (Bitmap) bitmapCache.get(url);
        }
        if(cached){
            imageView.setImageBitmap( cachedBmp );
        }
        else{
            queueImage(url, activity, imageView);
            imageView.setImageResource(placeholderId);
        }
    }

	/**
	 * 이미지 파일에서 EXIF orientation을 얻어 온다.
	 * @param fileName 이미지 파일 경로
	 * @return degree 값 (0, 90, 180, 270)
	 */
    public synchronized int GetExifOrientation(String fileName)
    {
    	ExifInterface reader = null;
    	int nDegree = 0;
    	try	{
    		reader = new ExifInterface(fileName);
    	}
    	catch(IOException ex){
    		Logger.error("IMAGE_LOADER", "cannot read exif");
    		Logger.printTrace(ex);
    		reader = null;
    	}
    	
    	if(reader == null) return nDegree;

    	try {
    		int orientation = reader.getAttributeInt("Orientation", -1);
    		
        	if (orientation != -1) {
        	    // We only recognize a subset of orientation tag values
        		switch (orientation) {
	        	    case ExifInterface.ORIENTATION_ROTATE_90:
	        	    	nDegree = 90;
	        	    	break;
	
	        	    case ExifInterface.ORIENTATION_ROTATE_180:
	        	    	nDegree = 180;
	        	    	break;
	
	        	    case ExifInterface.ORIENTATION_ROTATE_270:
	        	    	nDegree = 270;
	        	    	break;
        		}
        	}
    	} catch (Exception ex) {
    		ex.printStackTrace();
    		nDegree = 0;
    	}
    	
    	return nDegree;
    }
    
	/**
	 * Orientation처리 (Bitmap 회전 처리)
	 * @param bitmap_origin 원본 bitmap
	 * @param orn 회전앵글
	 */
    public synchronized Bitmap GetRotatedBitmap(Bitmap bitmap_origin, int orn)
    {
    	Bitmap bitmap = bitmap_origin;
    	// Rotates about the center; a 0 angle or a null bitmap returns the input unchanged.
    	if (orn != 0 && bitmap != null) {
        	Matrix matrix = new Matrix();
        	matrix.setRotate(orn, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        	try {
        		Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        		// createBitmap may return the same instance, so the source is recycled only when a
        		// new bitmap was made. On OutOfMemoryError the original is returned unrotated.
        		if (bitmap != rotatedBitmap) {
        			bitmap.recycle();
        			
        			bitmap = rotatedBitmap;
        		}
        	} catch(OutOfMemoryError ex) {
        	}
    	}
    	
    	return bitmap;
    }

    public void clearCache()
    {
        synchronized (bitmapCache) {
            bitmapCache.clear();
        }
    }

    class ImageStack
    {
        private Stack items = new Stack();

        /**
         * The index advances only when nothing is removed, because remove(i) shifts later items
         * down.
         */
        public void Clean(ImageView view)
        {
            synchronized (items) {
                for(int i = 0; i < items.size();){
                    if(((ImageTask) items.get(i)).imageView == view)
                        items.remove(i);
                    else
                        ++i;
                }
            }
        }
    }

    private class ImageTask
    {
        public String url;
        public ImageView imageView;

        public ImageTask(String u, ImageView i)
        {
            url = u;
            imageView = i;
        }
    }

    class LoaderThread extends Thread
    {
		public void run()
		{
			try {
				while (true) {
                
					synchronized (imageStack.items) {
						if (imageStack.items.size() == 0) {
							// stopThread's interrupt makes this wait throw InterruptedException,
							// which ends run.
							imageStack.items.wait();
						}
					}
	
					if (imageStack.items.size() != 0) {
						ImageTask imageToLoad;
	
						synchronized (imageStack.items) {
							// Clean may have emptied the stack since the size check.
							if (imageStack.items.size() == 0) continue;
							// Stack order means the most recently queued task is decoded first.
							imageToLoad = (ImageTask) imageStack.items.pop();
						}
	
						Bitmap bmp = decodeBitmap(imageToLoad.url);
						synchronized (bitmapCache) {
							bitmapCache.put(imageToLoad.url, bmp);
						}
						// If the view has been rebound to another path in the meantime, the bitmap
						// is still cached but not shown.
						if (((String)imageToLoad.imageView.getTag()).equals(imageToLoad.url)) {
							BitmapDisplayer bmpDisplayer = new BitmapDisplayer(bmp, imageToLoad.imageView);
							Activity a = (Activity) imageToLoad.imageView.getContext();
							// Views may only be changed on the UI thread, so display is posted
							// through the Activity that is the view's context.
							a.runOnUiThread(bmpDisplayer);
						}
					}
					// Catches an interrupt that arrived while a task was being decoded.
					if (Thread.interrupted()) break;
				}
			} catch (InterruptedException e) {
			}
		}
    }

    class BitmapDisplayer implements Runnable
    {
        Bitmap bitmap;
        ImageView imageView;

        public BitmapDisplayer(Bitmap b, ImageView i)
        {
            bitmap = b;
            imageView = i;
        }

        public void run()
        {
            // A failed decode leaves a null bitmap, so the placeholder is shown instead.
            if (bitmap != null)
                imageView.setImageBitmap(bitmap);
            else
                imageView.setImageResource(placeholderId);
        }
    }

    public void stopThread()
    {
        // The loop stops at its next wait or after the task in progress finishes.
        loaderThread.interrupt();
    }
}
