/*
 * Stand-in for the native video decoder, which cannot be had here. Written from its only caller,
 * DvrManager. The frames of the Rfnet stand-in are encoded images (PNG), so decoding is
 * BitmapFactory; getFrame draws the last decoded picture of a channel, scaled to the size that
 * sendStream reported, into the caller's bitmap.
 */
package com.valroro.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class Rfvdec {

    public static class VdecStream {
        /** in: the compressed frame, its codec, deinterlace, the largest output size (0 = none) */
        public byte[] data;
        public int codec;
        public boolean bDeinterlace;
        public int limit_width, limit_height;
        /** out: the size getFrame will write (0 when nothing was decoded), and the coded size */
        public int width, height;
        public int src_width, src_height;
    }

    private static Rfvdec mInstance;
    private Bitmap[] mPictures = new Bitmap[0];

    public static synchronized Rfvdec getInstance() {
        if (mInstance == null) mInstance = new Rfvdec();
        return mInstance;
    }

    public synchronized void initialize(int channels) {
        if (channels > mPictures.length) {
            Bitmap[] a = new Bitmap[channels];
            System.arraycopy(mPictures, 0, a, 0, mPictures.length);
            mPictures = a;
        }
    }

    public synchronized void reset(int channel) {
        if (channel >= 0 && channel < mPictures.length) mPictures[channel] = null;
    }

    public void sendStream(int channel, VdecStream s) {
        Bitmap src = s.data == null ? null : BitmapFactory.decodeByteArray(s.data, 0, s.data.length);
        if (src == null || channel < 0) {
            s.width = s.height = 0;
            return;
        }
        s.src_width = src.getWidth();
        s.src_height = src.getHeight();
        int w = s.src_width, h = s.src_height;
        if (s.limit_width > 0 && s.limit_height > 0 && (w > s.limit_width || h > s.limit_height)) {
            double f = Math.min((double) s.limit_width / w, (double) s.limit_height / h);
            w = Math.max(1, (int) (w * f));
            h = Math.max(1, (int) (h * f));
        }
        Bitmap out = (w == src.getWidth() && h == src.getHeight()) ? src : Bitmap.createScaledBitmap(src, w, h, true);
        synchronized (this) {
            if (channel >= mPictures.length) return;
            mPictures[channel] = out;
        }
        s.width = w;
        s.height = h;
    }

    /** Returns 0 when the channel's picture was drawn into bmp (same size as reported). */
    public int getFrame(int channel, Bitmap bmp) {
        Bitmap pic;
        synchronized (this) {
            pic = channel >= 0 && channel < mPictures.length ? mPictures[channel] : null;
        }
        if (pic == null || bmp == null || pic.getWidth() != bmp.getWidth() || pic.getHeight() != bmp.getHeight()) return -1;
        int[] px = new int[pic.getWidth() * pic.getHeight()];
        pic.getPixels(px, 0, pic.getWidth(), 0, 0, pic.getWidth(), pic.getHeight());
        bmp.setPixels(px, 0, pic.getWidth(), 0, 0, pic.getWidth(), pic.getHeight());
        return 0;
    }
}
