/*
 * Ties the camera's lifecycle to the screen's and runs a decode loop over the preview frames.
 * onResume starts the scan line and opens the camera at once if a surface exists, or else waits
 * for surfaceCreated. onPause releases the camera and quits the decode thread. Each frame arrives
 * through a one-shot callback on the main thread and is decoded on the decode thread. Its result
 * is posted back to the main thread, which either re-arms the callback or hands the code to the
 * listener. The camera field is the shared state, and callbacks that carry any other camera are
 * dropped.
 */
package com.telvonix.lbq01.zxing;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs the back camera's preview on the SurfaceView and decodes its frames, off the main thread,
 * over the part under the crop view. The mode holds bit flags: 0x100 one-dimensional codes, 0x200
 * QR codes. The first code read goes to the listener and scanning stops.
 */
public class ScanManager implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private final Activity activity;
    private final SurfaceView surfaceView;
    private final RelativeLayout rootView;
    private final RelativeLayout cropView;
    private final ImageView scanLine;
    private final ScanListener listener;
    /**
     * One reader serves every decode. The one-shot callback keeps at most one frame of a camera in
     * flight, so two decodes of that camera never use it at once.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Set in surfaceCreated and cleared in surfaceDestroyed. It tells onResume whether to open the
     * camera now or wait for the callback.
     */
    private boolean hasSurface;
    /**
     * Non-null only between a successful initCamera and onPause. Frames and decode results that
     * carry any other instance are compared against it and ignored.
     */
    private Camera camera;
    /**
     * The preview size in sensor orientation, which is landscape. It is read once in initCamera
     * and used for rotation and crop scaling.
     */
    private int previewWidth, previewHeight;
    /**
     * Created anew for each camera opening and quit in onPause, so the main thread never blocks on
     * ZXing.
     */
    private HandlerThread decodeThread;
    private Handler decodeHandler;

    public ScanManager(Activity activity, SurfaceView surfaceView, RelativeLayout rootView,
                       RelativeLayout cropView, ImageView scanLine, int mode, ScanListener listener) {
        this.activity = activity;
        this.surfaceView = surfaceView;
        this.rootView = rootView;
        this.cropView = cropView;
        this.scanLine = scanLine;
        this.listener = listener;

        //按模式设置可识别的码制
        Set<BarcodeFormat> formats = EnumSet.noneOf(BarcodeFormat.class);
        if ((mode & 0x100) != 0) {
            formats.addAll(EnumSet.of(BarcodeFormat.EAN_8, BarcodeFormat.EAN_13, BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E, BarcodeFormat.CODE_39, BarcodeFormat.CODE_93,
                    BarcodeFormat.CODE_128, BarcodeFormat.CODABAR, BarcodeFormat.ITF));
        }
        if ((mode & 0x200) != 0) {
            formats.add(BarcodeFormat.QR_CODE);
        }
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, formats);
        reader.setHints(hints);
    }

    public void onResume() {
        //扫描线在扫描框内从上到下循环移动
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 0f,
                Animation.RELATIVE_TO_PARENT, 0.9f);
        animation.setDuration(4500);
        animation.setRepeatCount(Animation.INFINITE);
        animation.setRepeatMode(Animation.RESTART);
        scanLine.startAnimation(animation);

        SurfaceHolder holder = surfaceView.getHolder();
        // After a pause the surface usually survives, so no new surfaceCreated arrives and the
        // camera must be opened here.
        if (hasSurface) {
            initCamera(holder);
        } else {
            // surfaceCreated will call initCamera once the surface exists.
            holder.addCallback(this);
        }
    }

    public void onPause() {
        scanLine.clearAnimation();
        if (camera != null) {
            // Clears the pending one-shot callback before release, so no frame is delivered for a
            // released camera.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            // Nulling the field makes any decode result already posted to the main thread fail the
            // camera check and be dropped.
            camera = null;
            // The thread exists only after a successful open, which is also the only time camera
            // is non-null.
            decodeThread.quit();
        }
        // Without a surface, the callback registered in onResume is still in place. Removing it
        // keeps a late surfaceCreated from opening the camera while the screen is paused.
        if (!hasSurface) {
            surfaceView.getHolder().removeCallback(this);
        }
    }

    public void switchLight() {
        // Does nothing before the camera opens or after a pause.
        if (camera == null) {
            return;
        }
        Camera.Parameters parameters = camera.getParameters();
        // Any mode other than torch counts as off, including null when the flash is unsupported,
        // so the next call turns the torch on.
        boolean on = Camera.Parameters.FLASH_MODE_TORCH.equals(parameters.getFlashMode());
        parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_TORCH);
        camera.setParameters(parameters);
    }

    private void initCamera(SurfaceHolder holder) {
        try {
            // Camera.open with no argument returns null when there is no back camera. That case is
            // turned into an exception here so it takes the same error path.
            camera = Camera.open();
            if (camera == null) {
                throw new IllegalStateException("没有找到后置摄像头");
            }
            camera.setPreviewDisplay(holder);
            // Only the on-screen preview is turned. Frame data stays in sensor orientation, which
            // is why onPreviewFrame rotates it.
            if (isPortrait()) {
                camera.setDisplayOrientation(90);
            }
            Camera.Size size = camera.getParameters().getPreviewSize();
            previewWidth = size.width;
            previewHeight = size.height;
            camera.startPreview();
        } catch (Exception e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
            listener.scanError(e);
            return;
        }
        decodeThread = new HandlerThread("decode");
        decodeThread.start();
        decodeHandler = new Handler(decodeThread.getLooper());
        // Only the next frame is delivered. The result handler on the main thread re-arms the
        // callback after each failed decode.
        camera.setOneShotPreviewCallback(this);
    }

    @Override
    public void onPreviewFrame(final byte[] data, final Camera frameCamera) {
        // Drops a frame that arrives after the camera it came from was released or replaced.
        if (frameCamera != camera) {
            return;
        }
        // Orientation, sizes and crop are read here on the main thread because cropRect measures
        // views; only the byte work moves to the decode thread.
        final boolean portrait = isPortrait();
        // In portrait the rotated image is previewHeight wide, so a 640 by 480 preview gives a 480
        // by 640 image.
        final int width = portrait ? previewHeight : previewWidth;
        final int height = portrait ? previewWidth : previewHeight;
        final Rect crop = cropRect(width, height);
        decodeHandler.post(new Runnable() {
            @Override
            public void run() {
                final Result result = decode(portrait ? rotate(data) : data, width, height, crop);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The camera may have been released or reopened while this frame decoded.
                        // In that case the result is discarded and nothing is re-armed.
                        if (camera != frameCamera) {
                            return;
                        }
                        if (result == null) {
                            // No code was found, so the next frame is requested, keeping one frame
                            // in flight.
                            camera.setOneShotPreviewCallback(ScanManager.this);
                        } else {
                            // Nothing is re-armed after a hit, so scanning stops after the first
                            // code.
                            listener.scanResult(result, new Bundle());
                        }
                    }
                });
            }
        });
    }

    /**
     * Turns the sensor's landscape Y plane a quarter clockwise, as the preview is shown.
     */
    private byte[] rotate(byte[] data) {
        // Only the Y plane is kept, since the luminance source reads nothing else; the chroma
        // bytes after width times height are dropped.
        byte[] rotated = new byte[previewWidth * previewHeight];
        for (int y = 0; y < previewHeight; y++) {
            for (int x = 0; x < previewWidth; x++) {
                // Source row y becomes destination column previewHeight - 1 - y. With a 640 by 480
                // preview, pixel (0,0) lands at index 479, the end of the first row, and pixel
                // (639,479) lands at 639 * 480, the start of the last row.
                rotated[x * previewHeight + previewHeight - 1 - y] = data[y * previewWidth + x];
            }
        }
        return rotated;
    }

    /**
     * The crop view's place in the root view, scaled to a frame of the given size; the whole
     * frame while the views have no size.
     */
    private Rect cropRect(int width, int height) {
        Rect frame = new Rect(0, 0, width, height);
        // Before layout the views measure zero, and dividing by the root size would fail, so the
        // whole frame is scanned instead.
        if (rootView.getWidth() == 0 || rootView.getHeight() == 0 || cropView.getWidth() == 0
                || cropView.getHeight() == 0) {
            return frame;
        }
        int[] root = new int[2];
        int[] crop = new int[2];
        rootView.getLocationInWindow(root);
        cropView.getLocationInWindow(crop);
        // Scales window offsets to frame pixels with integer division. Example: root 1080 by 1920,
        // crop at (140, 500) sized 800 by 800, frame 480 by 640 gives left 62, top 166, right 417
        // and bottom 432.
        int left = (crop[0] - root[0]) * width / rootView.getWidth();
        int top = (crop[1] - root[1]) * height / rootView.getHeight();
        Rect rect = new Rect(left, top, left + cropView.getWidth() * width / rootView.getWidth(),
                top + cropView.getHeight() * height / rootView.getHeight());
        // intersect clips rect to the frame in place, so the crop never reaches outside the data.
        // With no overlap at all, the whole frame is used.
        return rect.intersect(frame) ? rect : frame;
    }

    private Result decode(byte[] data, int width, int height, Rect crop) {
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height,
                crop.left, crop.top, crop.width(), crop.height(), false);
        try {
            // decodeWithState keeps the format hints set in the constructor.
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            return null;
        } finally {
            // The reader is reset after every attempt, hit or miss, so no state carries over into
            // the next frame.
            reader.reset();
        }
    }

    private boolean isPortrait() {
        return activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against opening a second camera if this callback arrives when a surface is
        // already known.
        if (!hasSurface) {
            hasSurface = true;
            initCamera(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The next onResume then registers for surfaceCreated instead of opening the camera on a
        // surface that is gone.
        hasSurface = false;
    }
}
