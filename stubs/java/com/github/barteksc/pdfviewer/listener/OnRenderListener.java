// Stand-in for AndroidPdfViewer's OnRenderListener: told once the document is shown, with its page count.
package com.github.barteksc.pdfviewer.listener;

public interface OnRenderListener {
    void onInitiallyRendered(int nbPages);
}
