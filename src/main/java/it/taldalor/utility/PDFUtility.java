/*
 * Renders pages of a password-protected PDF with MuPDF, either as a zoomed patch returned as a
 * Bitmap or as a whole-page JPEG written to disk. Both paths take the password from getPassword,
 * open a fresh MuPDFCore on the file for every call, draw only document page index 1, and destroy
 * the core in a finally block, so no document stays open between calls.
 */
package it.taldalor.utility;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.artifex.mupdf.viewer.MuPDFCore;

import it.taldalor.flipper.models.Page;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PDFUtility {

    public final static String TAG = "PDFUtility";


    /**
     * Scales both rectangles by zoom and has MuPDF draw just the patch window of the full zoomed
     * page: bounds 600x800, patch at (100,200) sized 300x150 and zoom 2 give a 1200x1600 page and
     * a 600x300 bitmap drawn from (200,400). Returns null when any scaled size is zero or less, or
     * when drawing throws. OutOfMemoryError is not an Exception, so it reaches the caller, but the
     * finally still destroys the core.
     */
    public static Bitmap getPatch(Page currPage, String pdfPath, Rect pageBounds,
                                  Rect patchArea, float zoom) throws OutOfMemoryError {

        String p = getPassword(currPage);

        // CAP ZOOM AT 4 ON DEVICES WITH LESS THAN 100 MB HEAP
        if(Runtime.getRuntime().maxMemory() < 100000000 && zoom > 4)
            zoom = 4;

        Bitmap bitmap = null;
        MuPDFCore core = null;

        try {

            core = new MuPDFCore(pdfPath);
            core.authenticatePassword(p);
            core.countPages();
            core.getPageSize(1);

            int pageHeight = (int)(zoom*pageBounds.height());
            int pageWidth = (int)(zoom*pageBounds.width());

            int xOrigin = (int)(patchArea.left*zoom);
            int yOrigin = (int)(patchArea.top*zoom);
            int patchWidth = (int)(patchArea.width()*zoom);
            int patchHeight = (int)(patchArea.height()*zoom);

            if(pageHeight > 0 && pageWidth > 0 && patchWidth > 0 && patchHeight > 0) {
                bitmap = Bitmap.createBitmap(patchWidth, patchHeight, Bitmap.Config.ARGB_8888);
                core.drawPage(bitmap, 1, pageWidth, pageHeight, xOrigin, yOrigin, patchWidth, patchHeight, null);
            }

            DSLog.e(TAG, String.format("RENDER PAGE %s COMPLETED", currPage.getPgnum()));


        }catch(Exception e){
            e.printStackTrace();
            // A patch that failed to draw is not handed out half drawn
            bitmap = null;
        } finally {
            // DESTROY CORE
            if (core != null)
                core.onDestroy();
        }

        return bitmap;
    }



    /**
     * Writes the JPEG at quality 70 to fileTemp first and renames it to destination only after the
     * stream is closed, so destination never holds a partly written image. Failures inside are
     * printed and swallowed, not thrown.
     */
    public static void saveImage(String fileTemp, Page page, String pdfPath, String destination) throws IOException {

        Log.e(TAG, "PDF: " + pdfPath + " FILE: " + destination + " FILETEMP: " + fileTemp);

        // GET PASSWORD
        String p = getPassword(page);
        MuPDFCore core = null;

        try {

            core = new MuPDFCore(pdfPath);
            core.authenticatePassword(p);
            core.countPages();

            // Work out the size of the page
            PointF pageSize = core.getPageSize(1);

            // SAVE FILE
            FileOutputStream fos = new FileOutputStream(fileTemp);

            // GET RATIO
            double ratio = pageSize.y/pageSize.x;

            int widthImg = 0;
            int heightImg = 0;

            // Height is 650 pixels when the heap limit is under 100,000,000 bytes, otherwise 1024.
            if(Runtime.getRuntime().maxMemory() < 100000000)
                heightImg = 650;
            else if(Runtime.getRuntime().maxMemory() < 100000000)
                heightImg = 650;
            else
                heightImg = 1024;

            // Width follows the page's aspect ratio: a 600x800 page has ratio 1.333, so height
            // 1024 gives width 768.
            widthImg = (int)(heightImg / ratio);

            try {

                DSLog.e(TAG, "PAGE NUM: " + page.getPgnum() + " SIZE: " + page.getPage_width() + " " + page.getPageHeight());
                DSLog.e(TAG, "PAGE NUM: " + page.getPgnum() + " SIZE CONVERTED: " + widthImg + " " + heightImg);

                Bitmap bmp = Bitmap.createBitmap(widthImg, heightImg, Bitmap.Config.ARGB_8888);
                core.drawPage(bmp, 1, widthImg, heightImg, 0, 0, widthImg, heightImg, null);

                bmp.compress(Bitmap.CompressFormat.JPEG, 70, fos);
                fos.flush();
                fos.close();

                File f_temp = new File(fileTemp);
                File f_render = new File(destination);

                DSLog.e(TAG, "FILE TEMP: " + fileTemp);
                DSLog.e(TAG, "FILE DEST: " + destination);

                f_temp.renameTo(f_render);
                bmp.recycle();

                Log.e(TAG, String.format("RENDER PAGE %s COMPLETED", page.getPgnum()));

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                fos.close();
            }

        }catch(Exception e){
            e.printStackTrace();
        } finally {
            // DESTROY CORE
            if (core != null)
                core.onDestroy();
        }
    }







    /**
     * Both render methods pass this value to authenticatePassword; it is Utility.MD5 of the page
     * secret joined with a fixed suffix.
     */
    public static String getPassword(Page page){

        String p    = Utility.MD5(page.getSecret() + "_10g3n14nvsjesrbgvs");

        return p;
    }



}
