// Stand-in for Sceneform's ViewRenderable: an Android view to show in the scene. build() inflates
// the layout on the main thread and completes the future there.
package com.google.ar.sceneform.rendering;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import java.util.concurrent.CompletableFuture;

public class ViewRenderable {

    public enum VerticalAlignment {
        CENTER
    }

    private final View view;

    private ViewRenderable(View view) {
        this.view = view;
    }

    public static Builder builder() {
        return new Builder();
    }

    public View getView() {
        return view;
    }

    /** Nothing casts shadows here: the stand-in draws nothing. */
    public void setShadowCaster(boolean shadowCaster) {
    }

    public static class Builder {
        private Context context;
        private int layoutResource;

        public Builder setView(Context context, int layoutResource) {
            this.context = context;
            this.layoutResource = layoutResource;
            return this;
        }

        /** Changes nothing: the stand-in draws nothing. */
        public Builder setVerticalAlignment(VerticalAlignment verticalAlignment) {
            return this;
        }

        public CompletableFuture<ViewRenderable> build() {
            final CompletableFuture<ViewRenderable> future = new CompletableFuture<>();
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        future.complete(new ViewRenderable(LayoutInflater.from(context).inflate(layoutResource, null)));
                    } catch (RuntimeException e) {
                        future.completeExceptionally(e);
                    }
                }
            });
            return future;
        }
    }
}
