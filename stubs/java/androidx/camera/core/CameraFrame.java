// Stand-in for a CameraX camera frame: the ImageProxy (with its ImageInfo) and the android.media.Image
// in YUV_420_888 that it carries, made by the stand-in camera (ImageAnalysis) from a picture file.
package androidx.camera.core;

import android.graphics.ImageFormat;
import android.media.Image;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

final class CameraFrame implements ImageProxy, ImageInfo {
    private final Image image;
    private final Runnable onClose;
    private boolean closed;

    private CameraFrame(Image image, Runnable onClose) {
        this.image = image;
        this.onClose = onClose;
    }

    /**
     * Reads a PNG or JPEG file into an upright frame: its Y plane holds the picture's luminance,
     * its U and V planes are neutral grey. onClose runs once, when the frame is closed.
     */
    static CameraFrame read(File file, Runnable onClose) throws IOException {
        BufferedImage picture = ImageIO.read(file);
        if (picture == null) {
            throw new IOException("no PNG or JPEG picture: " + file);
        }
        int width = picture.getWidth();
        int height = picture.getHeight();
        byte[] luminance = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int argb = picture.getRGB(x, y);
                int r = (argb >> 16) & 0xff;
                int g = (argb >> 8) & 0xff;
                int b = argb & 0xff;
                // Transparent pixels count as white paper.
                luminance[y * width + x] = (byte) ((argb >>> 24) == 0 ? 0xff : (299 * r + 587 * g + 114 * b) / 1000);
            }
        }
        int chromaWidth = (width + 1) / 2;
        byte[] chroma = new byte[chromaWidth * ((height + 1) / 2)];
        Arrays.fill(chroma, (byte) 128);
        Image.Plane[] planes = {
                new Plane(luminance, width), new Plane(chroma, chromaWidth), new Plane(chroma, chromaWidth)};
        return new CameraFrame(new Picture(width, height, planes), onClose);
    }

    @Override
    public Image getImage() {
        return image;
    }

    @Override
    public ImageInfo getImageInfo() {
        return this;
    }

    /**
     * This stub always reports 0, whereas CameraX reports the rotation needed to show the frame
     * upright.
     */
    @Override
    public int getRotationDegrees() {
        return 0;
    }

    @Override
    public synchronized void close() {
        if (!closed) {
            closed = true;
            image.close();
            onClose.run();
        }
    }

    private static final class Picture extends Image {
        private final int width;
        private final int height;
        private final Image.Plane[] planes;
        /**
         * This stub takes the time at which the frame is built from a file, whereas a camera Image
         * carries the time at which the picture was captured.
         */
        private final long timestamp = System.nanoTime();

        Picture(int width, int height, Image.Plane[] planes) {
            this.width = width;
            this.height = height;
            this.planes = planes;
            mIsImageValid = true;
        }

        @Override
        public int getFormat() {
            return ImageFormat.YUV_420_888;
        }

        @Override
        public int getWidth() {
            return width;
        }

        @Override
        public int getHeight() {
            return height;
        }

        @Override
        public long getTimestamp() {
            return timestamp;
        }

        @Override
        public int getTransform() {
            return 0;
        }

        @Override
        public int getScalingMode() {
            return 0;
        }

        @Override
        public Image.Plane[] getPlanes() {
            throwISEIfImageIsInvalid();
            return planes;
        }

        @Override
        public void close() {
            mIsImageValid = false;
        }
    }

    private static final class Plane extends Image.Plane {
        private final byte[] bytes;
        private final int rowStride;

        Plane(byte[] bytes, int rowStride) {
            this.bytes = bytes;
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return ByteBuffer.wrap(bytes).asReadOnlyBuffer();
        }
    }
}
