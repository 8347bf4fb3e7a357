// Stand-in for Android's native PDF writer, whose library Robolectric 4.18.1 lacks (a plain
// stand-in, as for a renderer). PdfDocument's own Java code runs; the pages' drawing is not kept,
// and writeTo gives a valid PDF with one blank page of the right size for each finished page.
package com.example.stubs;

import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    @RealObject private PdfDocument realDocument;

    @Implementation
    protected long nativeCreateDocument() {
        // A fixed handle, unlike the native writer's own handle for each document; the document
        // arguments of the other methods go unread.
        return 1;
    }

    /**
     * Width, height and the content rect are ignored here; the sizes reach the file only through
     * the PageInfo list read at write time.
     */
    @Implementation
    protected static long nativeStartPage(long document, int width, int height, int left, int top, int right, int bottom) {
        // PdfCanvas needs a canvas handle that the graphics shadows know
        return ReflectionHelpers.callStaticMethod(Canvas.class, "nInitRaster", ClassParameter.from(long.class, 0L));
    }

    @Implementation
    protected void nativeWriteTo(long document, OutputStream out, byte[] chunk) throws IOException {
        List<PdfDocument.PageInfo> pages = ReflectionHelpers.getField(realDocument, "mPages");
        int objects = 2 + pages.size();
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects + 1];
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages.size(); i++) {
            kids.append(i + 3).append(" 0 R ");
        }
        offsets[1] = pdf.length();
        pdf.append("1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        offsets[2] = pdf.length();
        pdf.append("2 0 obj\n<< /Type /Pages /Kids [").append(kids).append("] /Count ").append(pages.size()).append(" >>\nendobj\n");
        for (int i = 0; i < pages.size(); i++) {
            offsets[i + 3] = pdf.length();
            pdf.append(i + 3).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /Resources << >> /MediaBox [0 0 ")
                    .append(pages.get(i).getPageWidth()).append(' ').append(pages.get(i).getPageHeight())
                    .append("] >>\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects + 1).append("\n0000000000 65535 f \n");
        for (int i = 1; i <= objects; i++) {
            pdf.append(String.format("%010d 00000 n \n", offsets[i]));
        }
        pdf.append("trailer\n<< /Size ").append(objects + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        // The whole file in one write
        out.write(pdf.toString().getBytes(StandardCharsets.US_ASCII));
    }
}
