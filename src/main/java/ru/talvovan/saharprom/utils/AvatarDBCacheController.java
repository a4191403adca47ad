/*
 * Keeps element avatars as PNG blobs in the EACACHE table and tracks when each was last used.
 * storeElementAvatarToDb shrinks a bitmap to the default maximum size and writes it together with
 * the av_h_ext string, access time and byte size. The two readers load the first matching row and
 * report whether its stored string equals the av_h_ext the caller expects. markElementAsAccessed
 * collects elements in a shared set and posts a batch task three seconds ahead that writes one
 * access time for every collected element.
 */
package ru.talvovan.saharprom.utils;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.InputStream;
import java.util.HashSet;

import ru.talvovan.saharprom.catalog.Element;
import ru.talvovan.saharprom.db.DB;
import ru.talvovan.saharprom.db.Tables;
import ru.talvovan.saharprom.network.RVSBuf;
import ru.talvovan.saharprom.ustr.StringEx;

public class AvatarDBCacheController
{

    private static AvatarDBCacheController instance=null;

    public static AvatarDBCacheController getInstance() {
        return instance;
    }

    /**
     * The first call creates the instance and asks the table to clear avatars of other sizes for
     * that element kind; later calls do nothing, whatever kind they pass.
     */
    public static void init(int elementKind)
    {
        if (instance==null)
        {
            instance=new AvatarDBCacheController();
            Tables.EACACHE.clearAllAvatarsOfDifferentSizes(elementKind);
        }
    }

    /**
     * Elements whose access time is waiting to be written; guarded by its own monitor because
     * marking and the batch task both touch it.
     */
    private static HashSet<ru.talvovan.saharprom.catalog.Element> accessedElements=new HashSet<ru.talvovan.saharprom.catalog.Element>();

    /**
     * Returns an empty result for a null owner or an empty query string; realImg is true only when
     * column 0 matches av_h_ext prepared for SQLite, with a null av_h_ext counting as empty.
     */
    public static Element.DrawableResult getAvatarDrawableForElement(ru.talvovan.saharprom.catalog.Element owner,  String av_h_ext)
    {
        Element.DrawableResult res=new Element.DrawableResult();
        if (owner == null)
            return res;

        String sql=Tables.EACACHE.getCurrentPictureAndUrlForElement(owner.getCatId(), owner.getId());

        if (sql.length()>0)
        {
            Cursor cursor=null;
            try
            {
                cursor = DB.makeRawQuery(sql);
                if (cursor != null && cursor.moveToFirst())
                {
                    String fileURL = cursor.getString(0);
                    byte[] buffer = cursor.getBlob(1);

                    // decodeByteArray returns null for data it cannot decode, in which case the
                    // drawable wraps no bitmap.
                    Bitmap bmp = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);

                    res.drawable=new BitmapDrawable(ResImages.getResources(), bmp);

                    res.realImg = fileURL!=null && fileURL.equals(DB.prepareStringForSQLite(StringEx.strDef(av_h_ext, "")));
                }
            }
            finally
            {
                // Closing in finally releases the cursor even when decoding throws.
                if (cursor!=null)
                    cursor.close();
            }
        }
        return res;
    }

    public static void storeElementAvatarToDb(Element owner, String av_h_ext, Bitmap bitmap)
    {
        if (owner==null)
            return;

        // Both ids must be positive, otherwise nothing is stored.
        if (!(owner.getCatId()>0 && owner.getId()>0))
            return;

        if (av_h_ext==null)
            return;

        if (bitmap == null)
            return;

        Bitmap.CompressFormat imgFormat= Bitmap.CompressFormat.PNG;

        InputStream isBmp = null;
        try{
            // Any failure to encode leaves isBmp null, and the method returns without storing.
            isBmp = GraphicUtils.getStreamFromBitmap(bitmap, imgFormat);
        }catch (Exception ex) {}

        if (isBmp==null)
            return;

        int maxDefSize=ResImages.getInstance().getMaxDefSize();
        // maxDefSize sets the resize limit and is also passed to the table with the stored bytes.
        InputStream is = GraphicUtils.getResizedBmpStream(isBmp, maxDefSize, imgFormat);//Не меняется тип, поэтому тот же что и на входе

        RVSBuf str=new RVSBuf();
        // Any exception while reading the stream or inserting is swallowed, so the caller gets no
        // sign that the store failed.
        try{
            str.writeFullFrom(is);
            str.setPosition(0);
            // The access time is kept in whole seconds, like the batch update in
            // getMarkAccessedElementsRunnable.
            int dateaccess=(int)(System.currentTimeMillis()/1000);
            String mimeAsString="image/png";
            int size = str.getSize();
            Tables.EACACHE.insertOrUpdatePicture(owner.getCatId(), owner.getId(), av_h_ext, str.getBytes(), mimeAsString, dateaccess, maxDefSize, size);
        }
        catch(Exception e)
        {

        }
    }

    public static class BitmapFromDbResult
    {
        public Bitmap bitmap=null;
        public boolean realImg=false;
    }

    /**
     * Uses the same query and match rule as getAvatarDrawableForElement but returns the decoded
     * Bitmap itself; a null column 0 leaves realImg false.
     */
    public static BitmapFromDbResult getBitmapForElementFromDB(Element owner, String av_h_ext)
    {
        BitmapFromDbResult res=new BitmapFromDbResult();
        if (owner == null)
            return res;

        String sql=Tables.EACACHE.getCurrentPictureAndUrlForElement(owner.getCatId(), owner.getId());

        if (sql.length()>0)
        {
            Cursor cursor=null;
            try
            {
                cursor=DB.makeRawQuery(sql);
                if (cursor!=null && cursor.moveToFirst())
                {
                    String fileURL =cursor.getString(0);
                    byte[] buffer = cursor.getBlob(1);

                    res.bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                    if (fileURL!=null)
                        res.realImg = fileURL.equals(DB.prepareStringForSQLite(StringEx.strDef(av_h_ext, "")));
                }
            }
            finally
            {
                if (cursor!=null)
                    cursor.close();
            }
        }
        return res;
    }


    public static Runnable getMarkAccessedElementsRunnable=new Runnable() {
        @Override
        public void run() {
            // Empties the pending set into a local copy under the lock, then does the database
            // writes outside it, so marking is never blocked by them.
            HashSet<ru.talvovan.saharprom.catalog.Element> copy=new HashSet<ru.talvovan.saharprom.catalog.Element>();
            synchronized (accessedElements)
            {
                copy.addAll(accessedElements);
                accessedElements.clear();
            }
            if (copy.size()==0)
                return;
            int da=(int)(System.currentTimeMillis()/1000);
            for (ru.talvovan.saharprom.catalog.Element el:copy)
            {
                if (el!=null)
                {
                    Tables.EACACHE.updateElementPictureDateAccessed(el.getCatId(), el.getId(), da);
                }
            }
        }
    };

    public static void markElementAsAccessed(Element el)
    {
        if (el==null)
            return;

        // The copy is read and the set replaced under the same lock, so a concurrent flush or
        // mark cannot run between this read and the replace below. The set is replaced as a
        // whole; duplicates collapse through HashSet equality.
        synchronized (accessedElements)
        {
            HashSet<ru.talvovan.saharprom.catalog.Element> copy=new HashSet<ru.talvovan.saharprom.catalog.Element>();
            copy.addAll(accessedElements);
            copy.add(el);

            accessedElements.clear();
            accessedElements.addAll(copy);
        }

        // Posts the batch task with a 3000 ms delay; every element marked before a run is written
        // by that run with one shared time.
        OneThread.addTaskPostpone(getMarkAccessedElementsRunnable, 3000);
    }

}
