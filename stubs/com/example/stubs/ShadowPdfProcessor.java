// Stand-in for Android's PDF renderer backend (pdfium), which Robolectric 4.18.1 lacks: a plain
// stand-in, as for a renderer. PdfRenderer's own Java code runs on it; page count and sizes are
// read from the PDF's MediaBox entries, and rendering draws nothing.
package com.example.stubs;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    private static final String NUMBER = "\\s*(-?[0-9.]+)";
    private static final Pattern MEDIA_BOX = Pattern.compile("/MediaBox\\s*\\[" + NUMBER + NUMBER + NUMBER + NUMBER + "\\s*]");

    private final List<int[]> pageSizes = new ArrayList<>();

    /**
     * LoadParams, which carries a password for protected files, is ignored here, unlike in pdfium.
     */
    @Implementation
    protected void create(ParcelFileDescriptor input, LoadParams params) throws IOException {
        // The stream is left open: closing it would close the caller's descriptor
        byte[] bytes = new FileInputStream(input.getFileDescriptor()).readAllBytes();
        String pdf = new String(bytes, StandardCharsets.ISO_8859_1);
        // Only the header is checked, so a file that starts with %PDF- but is otherwise broken
        // still opens, where pdfium fails.
        if (!pdf.startsWith("%PDF-")) {
            throw new IOException("file not in PDF format or corrupted");
        }
        Matcher box = MEDIA_BOX.matcher(pdf);
        while (box.find()) {
            double width = Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1));
            double height = Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2));
            pageSizes.add(new int[] {(int) Math.round(width), (int) Math.round(height)});
        }
    }

    @Implementation
    protected int getNumPages() {
        return pageSizes.size();
    }

    @Implementation
    protected int getPageWidth(int pageNum) {
        return pageSizes.get(pageNum)[0];
    }

    @Implementation
    protected int getPageHeight(int pageNum) {
        return pageSizes.get(pageNum)[1];
    }

    @Implementation
    protected void retainPage(int pageNum) {}

    @Implementation
    protected void releasePage(int pageNum) {}

    @Implementation
    protected void renderPage(int pageNum, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {}
}
