// Stand-in for Mobile Vision's Detector: detect() finds the items in a Frame; receiveFrame (called
// from the camera's thread) hands them to the Processor that was set.
package com.google.android.gms.vision;

import android.util.SparseArray;

public abstract class Detector<T> {

    public interface Processor<T> {
        void release();

        void receiveDetections(Detections<T> detections);
    }

    public static class Detections<T> {
        private final SparseArray<T> detectedItems;

        Detections(SparseArray<T> detectedItems) {
            this.detectedItems = detectedItems;
        }

        /** The items found in the frame, keyed by their tracking id. */
        public SparseArray<T> getDetectedItems() {
            return detectedItems;
        }
    }

    private final Object lock = new Object();
    private Processor<T> processor;

    public abstract SparseArray<T> detect(Frame frame);

    public boolean isOperational() {
        return true;
    }

    /** Detects the items in frame and hands them to the processor; dropped when there is none (after release). */
    public void receiveFrame(Frame frame) {
        synchronized (lock) {
            if (processor != null) processor.receiveDetections(new Detections<>(detect(frame)));
        }
    }

    public void setProcessor(Processor<T> processor) {
        synchronized (lock) {
            if (this.processor != null) this.processor.release();
            this.processor = processor;
        }
    }

    public void release() {
        setProcessor(null);
    }
}
