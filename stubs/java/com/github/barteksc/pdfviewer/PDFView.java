// Stand-in for AndroidPdfViewer's PDFView (no registry serves it; its fork needs native pdfium):
// load() reads the document, counts its pages by its page objects ("/Type /Page", not "/Pages")
// and reports the count to the OnRenderListener on the main thread. It draws no pages.
package com.github.barteksc.pdfviewer;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.github.barteksc.pdfviewer.listener.OnRenderListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PDFView extends View {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");

    private int pageCount;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Configurator fromFile(File file) {
        return new Configurator(Uri.fromFile(file));
    }

    public Configurator fromUri(Uri uri) {
        return new Configurator(uri);
    }

    /** The pages of the loaded document; 0 before one is loaded. */
    public int getPageCount() {
        return pageCount;
    }

    private int countPages(Uri uri) throws IOException {
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        try (InputStream in = "file".equals(uri.getScheme()) ? new FileInputStream(uri.getPath())
                : getContext().getContentResolver().openInputStream(uri)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) read.write(buffer, 0, n);
        }
        Matcher pages = PAGE.matcher(new String(read.toByteArray(), StandardCharsets.ISO_8859_1));
        int count = 0;
        while (pages.find()) count++;
        return count;
    }

    public class Configurator {
        private final Uri uri;
        private OnRenderListener onRenderListener;

        private Configurator(Uri uri) {
            this.uri = uri;
        }

        /**
         * This setter, like every option setter here except onRender, ignores its argument. The
         * library applies the option to the view.
         */
        public Configurator enableSwipe(boolean enableSwipe) {
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            return this;
        }

        public Configurator defaultPage(int defaultPage) {
            return this;
        }

        public Configurator onRender(OnRenderListener onRenderListener) {
            this.onRenderListener = onRenderListener;
            return this;
        }

        public Configurator enableAnnotationRendering(boolean annotationRendering) {
            return this;
        }

        public Configurator scrollHandle(Object scrollHandle) {
            return this;
        }

        public Configurator enableAntialiasing(boolean antialiasing) {
            return this;
        }

        public Configurator spacing(int spacing) {
            return this;
        }

        /**
         * The document is read on the main looper in this stub. The library decodes it in a
         * background task.
         */
        public void load() {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        pageCount = countPages(uri);
                    } catch (IOException e) {
                        Log.e("PDFView", "Cannot read " + uri, e);
                        return;
                    }
                    if (onRenderListener != null) onRenderListener.onInitiallyRendered(pageCount);
                }
            });
        }
    }
}
