/*
 * Stand-in for com.artifex.mupdf.viewer.MuPDFCore (the MuPDF Android viewer's document core),
 * which is not available here. It is not a renderer: it opens the PDF file, counts its pages and
 * reads each page's MediaBox (and Rotate) from the file's text, and paints a requested patch as a
 * plain page: white, with a thin grey border where the page's edges fall. Only objects written
 * plainly in the file are seen (no object streams). Pages are 0-based as in MuPDF; a page number
 * past the end answers as the last page.
 */
package com.artifex.mupdf.viewer;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MuPDFCore {

    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+(\\d+)\\s+obj\\b(.*?)\\bendobj", Pattern.DOTALL);
    private static final Pattern TYPE_PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern TYPE_PAGES = Pattern.compile("/Type\\s*/Pages(?![A-Za-z])");
    private static final Pattern PARENT = Pattern.compile("/Parent\\s+(\\d+)\\s+(\\d+)\\s+R");
    private static final Pattern KIDS = Pattern.compile("/Kids\\s*\\[([^\\]]*)\\]");
    private static final Pattern REF = Pattern.compile("(\\d+)\\s+(\\d+)\\s+R");
    private static final String NUMBER = "\\s*([-+]?(?:\\d+\\.?\\d*|\\.\\d+))";
    private static final Pattern MEDIABOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*\\]");
    private static final Pattern ROTATE = Pattern.compile("/Rotate\\s+([-+]?\\d+)");
    private static final int BORDER_COLOR = Color.rgb(0xB0, 0xB0, 0xB0);
    private static final int BORDER_WIDTH = 2;

    private final boolean encrypted;
    private final List<PointF> pageSizes = new ArrayList<>();

    public MuPDFCore(String filename) throws IOException {
        String text = read(new File(filename));
        if (!text.startsWith("%PDF")) {
            throw new IOException("cannot open document " + filename);
        }
        // Any occurrence of /Encrypt anywhere in the file's text marks the document as encrypted,
        // even inside a stream or string, whereas MuPDF goes by the Encrypt entry of the trailer.
        encrypted = text.contains("/Encrypt");

        Map<String, String> objects = new HashMap<>();
        List<String> pageIds = new ArrayList<>();
        String rootPages = null;
        Matcher m = OBJECT.matcher(text);
        while (m.find()) {
            String id = m.group(1) + " " + m.group(2);
            String body = m.group(3);
            objects.put(id, body);
            String dict = stripStream(body);
            if (TYPE_PAGE.matcher(dict).find()) {
                pageIds.add(id);
            } else if (rootPages == null && TYPE_PAGES.matcher(dict).find() && !PARENT.matcher(dict).find()) {
                rootPages = id;
            }
        }

        // The page order is the page tree's; without a readable tree, the order in the file.
        List<String> ordered = new ArrayList<>();
        if (rootPages != null) {
            collectPages(objects, rootPages, ordered, 0);
        }
        if (ordered.size() != pageIds.size()) {
            ordered = pageIds;
        }

        for (String id : ordered) {
            float[] box = null;
            int rotate = 0;
            boolean rotateFound = false;
            String current = id;
            // MediaBox and Rotate are inherited from the /Pages ancestors when the page lacks them.
            for (int depth = 0; current != null && depth < 64; depth++) {
                String body = objects.get(current);
                if (body == null) {
                    break;
                }
                String dict = stripStream(body);
                if (box == null) {
                    Matcher mb = MEDIABOX.matcher(dict);
                    if (mb.find()) {
                        box = new float[]{Float.parseFloat(mb.group(1)), Float.parseFloat(mb.group(2)),
                                Float.parseFloat(mb.group(3)), Float.parseFloat(mb.group(4))};
                    }
                }
                if (!rotateFound) {
                    Matcher mr = ROTATE.matcher(dict);
                    if (mr.find()) {
                        rotate = Integer.parseInt(mr.group(1));
                        rotateFound = true;
                    }
                }
                if (box != null && rotateFound) {
                    break;
                }
                Matcher mp = PARENT.matcher(dict);
                current = mp.find() ? mp.group(1) + " " + mp.group(2) : null;
            }
            if (box == null) {
                throw new IOException("page " + id + " has no MediaBox in " + filename);
            }
            float width = Math.abs(box[2] - box[0]);
            float height = Math.abs(box[3] - box[1]);
            if (((rotate % 360) + 360) % 180 == 90) {
                pageSizes.add(new PointF(height, width));
            } else {
                pageSizes.add(new PointF(width, height));
            }
        }
        if (pageSizes.isEmpty()) {
            throw new IOException("no pages in " + filename);
        }
    }

    private static void collectPages(Map<String, String> objects, String id, List<String> out, int depth) {
        String body = objects.get(id);
        if (body == null || depth > 64) {
            return;
        }
        String dict = stripStream(body);
        if (TYPE_PAGE.matcher(dict).find()) {
            out.add(id);
            return;
        }
        Matcher kids = KIDS.matcher(dict);
        if (kids.find()) {
            Matcher ref = REF.matcher(kids.group(1));
            while (ref.find()) {
                collectPages(objects, ref.group(1) + " " + ref.group(2), out, depth + 1);
            }
        }
    }

    private static String stripStream(String body) {
        int stream = body.indexOf("stream");
        return stream >= 0 ? body.substring(0, stream) : body;
    }

    private static String read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            byte[] data = new byte[(int) file.length()];
            int read = 0;
            int n;
            while (read < data.length && (n = in.read(data, read, data.length - read)) != -1) {
                read += n;
            }
            return new String(data, 0, read, StandardCharsets.ISO_8859_1);
        }
    }

    /**
     * True when the document is not encrypted; an encrypted one cannot be opened by this
     * stand-in, whatever the password.
     */
    public boolean authenticatePassword(String password) {
        return !encrypted;
    }

    public int countPages() {
        return pageSizes.size();
    }

    /**
     * The page's size in points (x width, y height).
     */
    public PointF getPageSize(int page) {
        PointF size = pageSizes.get(clamp(page));
        return new PointF(size.x, size.y);
    }

    /**
     * Paints the patch (patchX, patchY, patchW, patchH) of the page scaled to pageW x pageH into
     * bm: white, with a grey border along the page's edges that fall inside the patch. The cookie
     * (MuPDF's cancel handle) is not used.
     */
    public void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY, int patchW, int patchH, Object cookie) {
        clamp(page);
        bm.eraseColor(Color.WHITE);
        int w = Math.min(bm.getWidth(), patchW);
        int h = Math.min(bm.getHeight(), patchH);
        // The page's edges in the patch's coordinates.
        int left = -patchX;
        int top = -patchY;
        int right = pageW - patchX;
        int bottom = pageH - patchY;
        fill(bm, w, h, left, top, left + BORDER_WIDTH, bottom);
        fill(bm, w, h, right - BORDER_WIDTH, top, right, bottom);
        fill(bm, w, h, left, top, right, top + BORDER_WIDTH);
        fill(bm, w, h, left, bottom - BORDER_WIDTH, right, bottom);
    }

    private static void fill(Bitmap bm, int w, int h, int x0, int y0, int x1, int y1) {
        x0 = Math.max(x0, 0);
        y0 = Math.max(y0, 0);
        x1 = Math.min(x1, w);
        y1 = Math.min(y1, h);
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                bm.setPixel(x, y, BORDER_COLOR);
            }
        }
    }

    private int clamp(int page) {
        return Math.max(0, Math.min(page, pageSizes.size() - 1));
    }

    /**
     * Only forgets the page sizes, so countPages gives 0 afterwards, unlike MuPDF's, which frees
     * the native document and page.
     */
    public void onDestroy() {
        pageSizes.clear();
    }
}
