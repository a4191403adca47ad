package ru.talvovan.saharprom.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.view.View;

import androidx.core.util.Pair;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.RVS;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.ustr.StringEx;

public class ImageLoader 
{
	private static String TAG = "IMGLoader";
	
	public static final String DEF_LOCALBUF_URL_STARTS_FROM = "localbuf://";
	public static final String DEF_LOCALBUF_URL_END_BY = "/";
	
	public static String getLocalAttachmentUrl(String key, int catId, int elmId, int msgId, int attachId, String mimeType, long sessionId) 
	{
	    mimeType = StringEx.strDef(mimeType, "image/jpeg").replaceAll("/", ".");

	    return String.format("%s%s.c%de%d.%d.%d.%s.%d%s", DEF_LOCALBUF_URL_STARTS_FROM,
	            key, catId, elmId, msgId, attachId, mimeType, sessionId, DEF_LOCALBUF_URL_END_BY);
	}

	/**
	 * Stores attachment bytes in SEND_ATTACHMENTS under a fresh localbuf URL and returns that URL,
	 * which getBitmap later routes to getBitmapFromLocalBuf.
	 */
	public static String putLocalAttachment(String key, int catId, int elmId, int msgId, int attachId, String mimeType, byte[] data)
	{
	    // The default is applied here as well because the stored row keeps the MIME type with its
	    // slash, while only the URL gets the dotted form.
	    mimeType = StringEx.strDef(mimeType,"image/jpeg");

	    String sqlKey = getLocalAttachmentUrl(key, catId, elmId, msgId, attachId, mimeType, RVS.getUniqLocalSession());

	    // Draws new session values until localUrlAlreadyExists reports the URL as unused, so
	    // repeated calls with the same ids still get distinct row keys.
	    while (Tables.SEND_ATTACHMENTS.localUrlAlreadyExists(sqlKey)) {
	        sqlKey = getLocalAttachmentUrl(key, catId, elmId, msgId, attachId, mimeType, RVS.getUniqLocalSession());
	    }

	    Tables.SEND_ATTACHMENTS.insert(sqlKey, key, msgId, mimeType, data);

	    return sqlKey;
	}


	/**
	 * Directory for downloaded image files; set once by the constructor and used by every cache
	 * file lookup below.
	 */
	private static File cacheDir = null;
	
	/**
	 * Key placed in downloadQueue for downloads with no owner object; their file names start with
	 * it, and their failures are tracked by URL.
	 */
	public static final String URL_STRING_OBJECT = "url_obj";
	
	/**
	 * Pending downloads as URL to owner key, so a URL queued twice keeps only its last key; a
	 * concurrent map because getBitmap adds entries while the download Runnable iterates and
	 * removes them.
	 */
	private static ConcurrentHashMap<String, Object> downloadQueue = new ConcurrentHashMap<String, Object>();
	/**
	 * Owner keys, or URLs for ownerless downloads, that failed; created on the first failure and
	 * null until then.
	 */
	public static HashSet<Object> brokenList = null;
	
	/**
	 * Returns null until init has created the instance.
	 */
	public static File getCacheDir() 
	{
	    if(instance==null) 
	    {
	        return null;
	    }
	    return cacheDir;
	}
	
	private static ImageLoader instance;
	public static ImageLoader getInstance() { return instance; }
	public static void init(Context context)
	{
		if(ImageLoader.instance==null)
		    ImageLoader.instance = new ImageLoader(context);
	}    
	
	/**
	 * Prefers a BIMList folder on mounted external storage and proves it writable by writing and
	 * deleting a three-byte test file; a failed mkdirs or any exception during the test clears
	 * cacheDir.
	 */
	private ImageLoader(Context context) 
	{
        cacheDir= null;
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED))
        	try
    		{
        		cacheDir= new File(Environment.getExternalStorageDirectory(), "BIMList");
		        if(!cacheDir.exists())
		        {
		        	if(!cacheDir.mkdirs())
		        		cacheDir= null;
		        }
		        if(cacheDir!=null)
		        {
		        	File test= new File(cacheDir, "test.txt");
		        	if(test.exists())
		        		test.delete();
		        	test.createNewFile();
		        	FileOutputStream out= new FileOutputStream(test);
		        	byte pattern[]= {1,2,3};
		        	out.write(pattern);
		        	out.close();
		        	test.delete();
	        	}
	        }
	        catch(Exception ex){cacheDir= null;}

        // Reached when storage is not mounted, the folder could not be made or the write test
        // threw; the app's internal cache directory is used instead.
        if(cacheDir==null)
        	cacheDir = context.getCacheDir();
	}
	
	/**
	 * Turns an owner key into the prefix of its cache file names: a String is used as it is, an
	 * Element becomes element_<catId>_<id> (catId 4 and id 12 give element_4_12), null becomes
	 * url_obj, and any other object its simple class name, so all such objects of one class share
	 * a prefix.
	 */
	public static String getStringUniqueKey(Object uniqueKey)
	{
		if(uniqueKey instanceof String)
			return (String)uniqueKey;
		if(uniqueKey instanceof Element)
		{
			Element el= (Element)uniqueKey;
			return String.format("element_%d_%d", el.getCatId(), el.getId());
		}
		if(uniqueKey==null)
			return URL_STRING_OBJECT;
		return uniqueKey.getClass().getSimpleName();
	}
	
	/**
	 * Appends a name-based UUID of the URL bytes with its dashes removed, so the same key and URL
	 * give the same file name, while a new URL under the same key gives a different one.
	 */
	public static String getBitmapFileName(Object uniqueKey, String url)
	{
		String fileName= getStringUniqueKey(uniqueKey);
		UUID name= UUID.nameUUIDFromBytes(url.getBytes());
		fileName+= "."+name.toString().replace("-", "");
		return fileName;
	}
	
	/**
	 * Returns the absolute path of the cached file, or an empty string when the key or URL is
	 * marked broken or no file exists; unlike getBitmap it queues nothing.
	 */
	public static String getBitmapUrl(Object uniqueKey, String url)
	{
		StringBuilder ret= new StringBuilder();
        if(!isInBrokenList(uniqueKey, url))
		{
			String fileName= getBitmapFileName(uniqueKey, url);
			File f= new File(cacheDir,fileName);
			if(f.exists())
			{
				ret.append(f.getAbsolutePath());
			}
		}
		return ret.toString();
	}
	
	/**
	 * Built on the first startDownload call and reused for every later scheduling.
	 */
	private static Runnable imageDownloader = null;
	
	/**
	 * Each call schedules the shared Runnable through OneThread.addTaskPostpone with 500; a run
	 * handles whatever is in downloadQueue at that point.
	 */
	public static void startDownload()
	{
	    if(imageDownloader == null)
	    {
	        imageDownloader = new Runnable()
	        {   
	            // Deletes every cache file whose name starts with the owner's prefix, so an owner
	            // keeps only the file for its newest URL; ownerless downloads skip this, since
	            // they all share the url_obj prefix and would erase one another.
	            private void deleteOldFiles(Object uniqueKey)
	            {
	                if(uniqueKey==null)
	                    return;
	                if(URL_STRING_OBJECT.equals(uniqueKey))
	                    return;
	                final String start= getStringUniqueKey(uniqueKey);
	                File[] list= cacheDir.listFiles(new FileFilter(){
	                    @Override
	                    public boolean accept(File pathname)
	                    {
	                        if(pathname==null||pathname.getName()==null)
	                            return false;
	                        return pathname.getName().startsWith(start);
	                    }                	
	                });
	                if(list!=null)
	                {
	                    for(File f:list)
	                        f.delete();
	                }
	            }
	            
	            // Stores the owner key, or the URL when there is no real owner, matching the
	            // lookup that isInBrokenList does.
	            private void addToBrokenList(Object uniqueKey, String url)
	            {
	                if(brokenList==null)
	                    brokenList= new HashSet<Object>();
	                if(uniqueKey==null || URL_STRING_OBJECT.equals(uniqueKey))
	                    brokenList.add(url);
	                else
	                    brokenList.add(uniqueKey);
	            }
	            
	            // Walks the queue once, removing each entry after trying it whether it succeeded
	            // or failed, so a failure is not retried in the same run.
	            public void run()
	            {
	                Iterator<Map.Entry<String, Object>> iter= downloadQueue.entrySet().iterator();
	                while(iter.hasNext())
	                {
	                    Map.Entry<String,Object> entry= iter.next();
	                    String url= entry.getKey();
	                    Object uniqueKey= entry.getValue();
	                    String fileName= getBitmapFileName(uniqueKey, url);
	                    
	                    try
	                    {
	                        // Old files are removed and the empty target file created before the
	                        // request, so bmpUrlDownloaded and getBitmap see a zero-length file
	                        // and treat it as not downloaded until the body has been written.
	                        deleteOldFiles(uniqueKey);
	                        File f= new File(cacheDir,fileName);
	                        f.createNewFile();
	                        
                            boolean isFailedRedirection= false;
                            
	                        URL rawUrl= new URL(url);
	                        HttpURLConnection connection= (HttpURLConnection)rawUrl.openConnection();
	                        UrlConnectionUtils.addUserAgentToUrlConnection(connection);
	                        
	                        {//check redirection
	                            boolean isRedirected= false;

	                            int statusCode= connection.getResponseCode();
	                            if(statusCode!=HttpURLConnection.HTTP_OK)
	                            {
	                                if(statusCode==HttpURLConnection.HTTP_MOVED_TEMP || statusCode==HttpURLConnection.HTTP_MOVED_PERM || statusCode==HttpURLConnection.HTTP_SEE_OTHER)
	                                    isRedirected= true;
	                            }

	                            // Only 302, 301 and 303 count as redirects; the first counts as 1
	                            // and each further one adds 1, so with MAX_REDIRECT_COUNT at 6 a
	                            // seventh redirect in a row stops the loop and the entry is marked
	                            // broken.
	                            int currentRedirectCount= isRedirected ? 1 : 0;
	                            while(isRedirected)
	                            {
	                                // Follows Location by hand and copies Set-Cookie into a Cookie
	                                // header, so a cookie set on the redirect response is sent to
	                                // the next URL.
	                                String newUrl= connection.getHeaderField("Location");
	                                String cookies= connection.getHeaderField("Set-Cookie");
	                                connection= (HttpURLConnection)new URL(newUrl).openConnection();
	                                UrlConnectionUtils.addUserAgentToUrlConnection(connection);
	                                if(cookies!=null)
	                                    connection.setRequestProperty("Cookie", cookies);

	                                statusCode= connection.getResponseCode();
	                                isRedirected= 
	                                        statusCode == HttpURLConnection.HTTP_MOVED_TEMP || statusCode == HttpURLConnection.HTTP_MOVED_PERM
	                                        || statusCode == HttpURLConnection.HTTP_SEE_OTHER;
	                                if(isRedirected)
	                                {
	                                    currentRedirectCount++;
	                                    isFailedRedirection= (currentRedirectCount > MAX_REDIRECT_COUNT);
	                                }
	                                if(isFailedRedirection)
	                                    break;
	                            }
	                        }
	                        if(isFailedRedirection)
	                        {
	                            addToBrokenList(uniqueKey, url);
	                            iter.remove();            
	                            continue;
	                        }
	                        
	                        // Element owners get the bytes collected in memory for the database;
	                        // every other owner gets them streamed into the cache file.
	                        boolean inLocalBuffer= uniqueKey!=null&&uniqueKey instanceof Element;
	                        boolean needToLoadToFile= !inLocalBuffer;
	                        
	                        InputStream in= new BufferedInputStream(connection.getInputStream());
    	                    
	                        byte[] buffer= new byte[1024];
                            int read= 0;
    	                    
    	                    RVSBuf memLocal=null;
    	                    if(inLocalBuffer)
    	                        memLocal= new RVSBuf();
    	                        
    	                    OutputStream out= null;
    	                    if(needToLoadToFile)
    	                        out= new FileOutputStream(f);
	
    	                    while ((read= in.read(buffer)) != -1)
    	                    {
    	                        if(inLocalBuffer)
    	                        {
    	                            memLocal.write(buffer, 0, read);
    	                            continue;
    	                        }
    	                        if(needToLoadToFile)
    	                        {
    	                            out.write(buffer, 0, read);
    	                            continue;
    	                        }
    	                    }
    	                    if(needToLoadToFile)
    	                    {
    	                        out.flush();
    	                        out.close();
    	                    }
    	                    in.close();
	                        
	                        // An ownerless download is reported under its URL rather than under
	                        // url_obj.
	                        if (uniqueKey == null || URL_STRING_OBJECT.equals(uniqueKey))
	                            uniqueKey= url;
	                        if(uniqueKey!=null)
	                        {
	                            if(uniqueKey instanceof Element)
	                            {
                                    // Rewinds the memory buffer before reading it, decodes the
                                    // bytes, stores the bitmap for the element and then calls
                                    // dropAvatarForElement for it.
                                    memLocal.setPosition(0);
	                                Bitmap bmp= BitmapFactory.decodeByteArray(memLocal.getBytes(), 0, memLocal.getSize());
	                                AvatarDBCacheController.storeElementAvatarToDb((Element)uniqueKey, url, bmp);
	                                Element.dropAvatarForElement((Element)uniqueKey);
	                            }
	                            else if(uniqueKey instanceof String)
	                                AvatarsCacheContainer.removeInfoForAvatarUrl((String)uniqueKey);
	                            
	                            // Posted only when no exception occurred; failures go to the catch
	                            // below, where they are logged and marked broken with no message
	                            // posted.
	                            RVSHandler.post(RVSHandler.RM_DOWNLOAD_COMPLETE, 0,0,uniqueKey);
	                        }
	                    }
	                    catch(Exception ex)
	                    {
	                        RVSLog.logWarning(TAG, String.format("broken>%s", StringEx.strDef(url, "")));
	                        addToBrokenList(uniqueKey, url);
	                    }
	                    iter.remove();                    
	                }
	            }
	        };
	    }
	    OneThread.addTaskPostpone(imageDownloader, 500);
    }
	
	
	/**
	 * With a non-null key only the key is checked, so an Element marked broken blocks all of its
	 * URLs; with a null key the URL itself is checked.
	 */
	public static boolean isInBrokenList(Object uniqueKey, String url)
	{
		if(brokenList==null) return false;
		if(uniqueKey!=null)
			return brokenList.contains(uniqueKey);
		return brokenList.contains(url);
	}
	
	public static final int MAX_REDIRECT_COUNT= 6;
	
	public static boolean isLocalBufUrl(String url) { return url!=null && url.startsWith(DEF_LOCALBUF_URL_STARTS_FROM); }

	
    /**
     * Reads the blob at column index 2 of the row that getSQLSelectOne selects for the URL and
     * decodes it; the finally block closes the cursor on both the found and not-found paths, and a
     * missing row is logged and gives null.
     */
    public static Bitmap getBitmapFromLocalBuf(String url)
    {
	    Cursor c= null;
	    String sqlText= Tables.SEND_ATTACHMENTS.getSQLSelectOne(url);
	    try
	    {
	        c= DB.makeRawQuery(sqlText);
	        if(c!=null && c.moveToFirst())
	        {
	            int columnBitmapIndex = 2;

	            byte[] bitmap = c.getBlob(columnBitmapIndex);
	            Bitmap ret = BitmapFactory.decodeByteArray(bitmap, 0, bitmap.length);

	            return ret;
	        }
	    }
	    finally
	    {
	        if(c!=null)
	            c.close();
        }

	    RVSLog.logError(TAG, "ATTACH NOT FOUND " + url);
	    return null;
    }
	
    /**
     * True only for an existing non-empty cache file, so the empty file created at the start of a
     * download does not count; brokenList is not consulted.
     */
    public static boolean bmpUrlDownloaded(Object uniqueKey, String url)
    {
    	String fileName= getBitmapFileName(uniqueKey, url);
		File f= new File(cacheDir,fileName);
		if(f.exists())
		{
			if(f.length()<=0)
				return false;
			return true;
		}			
		return false;
    }
    
	/**
	 * Checks run in order: localbuf URLs go to the attachments table, broken keys or URLs give
	 * null, Element owners use the database, and all others use the cache file; a miss queues a
	 * download and returns null, except that an Element's stored bitmap is returned even when it
	 * is not the real image, while the download is still queued.
	 */
	public static Bitmap getBitmap(Object uniqueKey, String url)
	{
		if(isLocalBufUrl(url))
		{
            return getBitmapFromLocalBuf(url);
		}			

		if(isInBrokenList(uniqueKey, url))
			return null;
		
		if(uniqueKey!=null&&uniqueKey instanceof Element)
		{
			boolean needToAddToLoader= false;
			Element el= (Element)uniqueKey;
			Bitmap ret= null;
			AvatarDBCacheController.BitmapFromDbResult infoDb= AvatarDBCacheController.getBitmapForElementFromDB(el, url);
			if(infoDb!=null)
			{
				ret= infoDb.bitmap;
				needToAddToLoader= !infoDb.realImg;
				if(ret!=null)
					AvatarDBCacheController.markElementAsAccessed(el);
			}
			else
				needToAddToLoader= true;
			if(needToAddToLoader)
			{
				downloadQueue.put(url, uniqueKey);
				startDownload();    	        	
			}
			return ret;
		}
		
		String fileName= getBitmapFileName(uniqueKey, url);
		File f= new File(cacheDir,fileName);
		boolean needToLoadFromUrl= true;
		if(f.exists()&&f.length()!=0)
			needToLoadFromUrl= false;
		if(needToLoadFromUrl)
		{
			// Null owners are queued under url_obj so the Runnable skips deleteOldFiles and marks
			// failures by URL.
			if(uniqueKey==null)
				uniqueKey= URL_STRING_OBJECT;
			downloadQueue.put(url, uniqueKey);
			startDownload();
			return null;
		}
		return decodeFile(f);
	}
	
    /**
     * The stream is closed after decoding.
     */
    private static Bitmap decodeFile(File f)
    {
        // A missing file is logged and gives null; a file that is not a decodable image also gives
        // null, as BitmapFactory.decodeStream returns null in that case.
        try
        {
            FileInputStream stream2 = new FileInputStream(f);
            try
            {
                Bitmap bitmap = BitmapFactory.decodeStream(stream2, null, null);
                return bitmap;
            } finally
            {
                try { stream2.close(); } catch (IOException ignored) {}
            }
        } catch (FileNotFoundException e)
        {
            RVSLog.logExceptStackTrace(e);
            return null;
        }
    }	
    
	//uploading container
	public static class UploadingContainer
	{
		private static UploadingContainer instance= null;

		public static UploadingContainer getInstance() { return instance; }
		public static void init() { if(instance==null)	instance= new UploadingContainer(); }
		
		/**
		 * Views waiting for an image, each paired with its URL and held through a SoftReference so
		 * this list does not keep them alive on its own.
		 */
		private ArrayList<Pair<SoftReference<View>, String>> values;

		public UploadingContainer()
		{
			values= new ArrayList<Pair<SoftReference<View>,String>>();
		}
		
		/**
		 * Requests an ownerless image; on a miss the view is remembered under the URL, once per
		 * call, so repeated misses add it again.
		 */
		public Bitmap requestImageUrl(View view, String url)
		{
			Bitmap ret= ImageLoader.getBitmap(null, url);
			if(ret==null)
				values.add(new Pair<SoftReference<View>, String>(new SoftReference<View>(view), url));
			return ret;
		}
		
	    /**
	     * Removes and returns every live view waiting on the URL, discarding cleared references
	     * along the way; returns null rather than an empty list when nothing matches.
	     */
	    public ArrayList<View> extractViewsByUrl(String url)
	    {
	        ArrayList<View> ret= null;
	        Iterator<Pair<SoftReference<View>, String>> iter= values.iterator();
	        while(iter.hasNext())
	        {
	            Pair<SoftReference<View>, String> val= iter.next();
	            if(val.second.equals(url))
	            {
	                if(val.first==null||val.first.get()==null)
	                {//view больше нет в памяти
	                    iter.remove();
	                    continue;
	                }
	                View view= val.first.get();
	                if(ret==null)
	                    ret= new ArrayList<View>();
	                ret.add(view);
	                iter.remove();
	            }
	        }
	        return ret;
	    }
	}	
}
