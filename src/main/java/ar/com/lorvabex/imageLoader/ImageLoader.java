/*
 * Loads bitmaps for RemoteImageView objects off the UI thread through one lazily created instance.
 * displayImage shows a bitmap at once when the soft-reference cache still holds it. Otherwise it
 * queues a PhotoToLoad task, but only when downloading is allowed or the file is already in the
 * cache directory. Five low-priority PhotosLoader threads block on the queue's monitor, poll
 * tasks, fetch each one through Utilities.saveBitmap and put the result in the cache. When the
 * view's tag still equals the task's url, the task is posted to the activity's UI thread, where it
 * sets the bitmap or the stub image.
 */
package ar.com.lorvabex.imageLoader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.widget.ImageView;

import ar.com.lorvabex.xbox.pro.util.LogInternal;
import ar.com.lorvabex.xbox.pro.util.Utilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

public class ImageLoader {
    /**
     * Keyed by file name, not url. The collector can clear a soft reference while its entry stays,
     * so a hit needs both a non-null entry and a non-null get().
     */
    private Cache<String, SoftReference<Bitmap>> cache = new Cache<String, SoftReference<Bitmap>>();   
    /**
     * Overwritten by every displayImage call and read later by the workers, so a failed download
     * deletes its file under the most recent call's directory.
     */
    private File cacheDir;  
    private static ImageLoader instance;
    
    private PhotosQueue photosQueue = new PhotosQueue();
    private ArrayList<PhotosLoader> loaders = new ArrayList<PhotosLoader>();

    private ImageLoader() {
    	for (int i=0; i<5; i++)
        { 
        	PhotosLoader loader = new PhotosLoader();
        	loader.setName("Photo_Loader_" + i);
        	loader.setPriority(Thread.MIN_PRIORITY);
        	loader.start();
        	loaders.add(loader);
        }
    }
    
    public static void clearCache() {
    	LogInternal.error("Clearin Cache because low memory");
    	if (instance != null) {
    		instance.cache.clear();
    	}    	
    }
    
    public static ImageLoader get() {
    	if (instance == null) {
    		instance = new ImageLoader();
    	}
    	
    	return instance;
    }
    
    public boolean exists(String key) {
    	return (cache.contains(key) && (cache.get(key) != null) ) ;
    }
    
    /**
     * With no sFileName the name is the url's tail including its slash: ".../a/b.png" gives
     * "/b.png". A url without '/' makes substring(-1) throw.
     */
    public void displayImage(String url, RemoteImageView imageView, String sPath, String sFileName, PointF iSize, boolean download) {
    	cacheDir = new File(sPath);        
        String sFile = null;
        
        if (sFileName != null)
        	sFile = sFileName;
        else 
        	sFile = url.substring(url.lastIndexOf("/"), url.length());
        
        if (sFile != null) {
	        //from cache; otherwise read from its file, or downloaded only when allowed
	        if((cache.contains(sFile)) && (cache.get(sFile) != null) && cache.get(sFile).get() != null) {
	        	imageView.setImageBitmap(cache.get(sFile).get());
	        }
	        else if (download || new File(cacheDir, sFile).exists())
	        {
	        	// Reached when downloading is allowed or the file is already on disk. Otherwise
	        	// the view keeps the image it had, which is the stub when called from
	        	// RemoteImageView.loadImage.
	        	queuePhoto(url, imageView, sFile, iSize);
	        }
        }
    }
        
    private void queuePhoto(String url, RemoteImageView imageView, String sFileName, PointF iSize)
    {
        PhotoToLoad p = new PhotoToLoad(url, imageView, sFileName, iSize);
        synchronized(photosQueue.photosToLoad){
            photosQueue.photosToLoad.add(p);
            // notifyAll wakes every waiting worker; one polls the task and the rest find the queue
            // empty and wait again.
            photosQueue.photosToLoad.notifyAll();
        }
    }
    
    public void stopThread()
    {
    }
    
    class PhotosQueue
    {
        private Queue<PhotoToLoad> photosToLoad=new LinkedList<PhotoToLoad>();
        
        public void clean(ImageView image)
        {
            Iterator<PhotoToLoad> iter = photosToLoad.iterator();
            while ( iter.hasNext() ) {
            	PhotoToLoad photoToLoad = iter.next();
                if(photoToLoad.imageView==image)
                    iter.remove();
            }
        }
    }
    
    class PhotosLoader extends Thread {
        public void run() {           	
        	
            	//thread waits until there are any images to load in the queue
	            while(true)
	            {    
	            try {
	            	synchronized(photosQueue.photosToLoad) {
	            		if (photosQueue.photosToLoad.size() == 0) {
	                		photosQueue.photosToLoad.wait();	            		
	            		} 
	            	}
	            	
	            	// The unlocked size check is only a hint; the poll below checks again under
	            	// the lock, which also covers a wait that returns with nothing queued.
	            	if (photosQueue.photosToLoad.size() != 0) {
	            		//to avoid race conditions
	                    PhotoToLoad photoToLoad = null;
	                    
	                    synchronized(photosQueue.photosToLoad){
	                    	if(!photosQueue.photosToLoad.isEmpty())
	                    		photoToLoad = photosQueue.photosToLoad.poll();
	                    }
	                                        	                    
	                    if(photoToLoad != null) {
	                    	//download image, if it fails it will try to download again next time
	                    	int iMinutes = Integer.MAX_VALUE;
	                    	// Names containing "avatar" pass 24 * 60 = 1440 as iMinutes to
	                    	// saveBitmap; all others pass Integer.MAX_VALUE.
	                    	if (photoToLoad.sFileName.indexOf("avatar") > -1)	                    		
	                    		iMinutes = 24 * 60;
	                    	
		                    Bitmap bmp = Utilities.saveBitmap(photoToLoad.url, photoToLoad.sFileName, iMinutes, photoToLoad.Size);
		                    
		                	if (bmp != null) {
		                		photoToLoad.HasUri = true;
			                    // Cached even when the view no longer wants this url, so a later
			                    // displayImage for the same file is a hit.
			                    cache.put(photoToLoad.sFileName, new SoftReference<Bitmap>(bmp));
			                    
			                    String tag = (String)photoToLoad.imageView.getTag();			        		
			        			// The tag is the url the view last asked for, so a recycled view
			        			// showing a newer url is left alone. A null tag throws here and
			        			// lands in the catch below.
			        			if(tag.equals(photoToLoad.url))
			        			{
				        			if (photoToLoad.bitmap != null) {
				        				photoToLoad.bitmap.recycle();
				        			}
			            			photoToLoad.bitmap = bmp;
			        			    // A view made by a service (notifications) has no activity to draw in.
			        			    if (photoToLoad.imageView.getContext() instanceof Activity)
			        			    	((Activity)photoToLoad.imageView.getContext()).runOnUiThread(photoToLoad);
			        			}	    		
		                	}
		                	else {
		                		File myFile = new File(cacheDir, photoToLoad.sFileName);
		                        myFile.delete();	                        
		                	}
	                    }
	            	}
	            }
	            catch (Exception e) {
	        	    // Logs only the cause, which may be null, and the thread keeps looping.
	        	    LogInternal.log("" + e.getCause());
	        	}
	            }
        }
    }
    
    //task for the queue
    class PhotoToLoad implements Runnable
    {
        public String url;
        public String sFileName;
        public boolean HasUri = false;
        public Bitmap bitmap;
        public RemoteImageView imageView;
        /**
         * The constructor overwrites this default, so a null iSize stays null.
         */
        public PointF Size = new PointF(64,64);
        
        public PhotoToLoad(String u, RemoteImageView i, String sFile, PointF iSize) {
            url=u; 
            imageView=i;
            sFileName = sFile;
            Size = iSize;
        }
        
        public void run() {                
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}    			
			else {
				imageView.showStubImage();
			}			
        }
    }
    
    /**
     * Copies in 1024-byte chunks until read returns -1. Neither stream is flushed or closed. An
     * IOException is logged and swallowed, so the caller cannot tell a partial copy from a full
     * one.
     */
    public void copyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
        try
        {
            byte[] bytes=new byte[buffer_size];
            for(;;)
            {
              int count=is.read(bytes, 0, buffer_size);
              if(count == -1)
                  break;
              os.write(bytes, 0, count);
            }
        }
        catch(IOException ex){
        	LogInternal.log("ERROR: " + ex.getCause());
        	ex.printStackTrace();
        }
    }    
}
