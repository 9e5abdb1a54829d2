package com.syrivik.recorder;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.media.Image;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// turns a stream of RGBA frames into an H.264 video saved as mp4.
// each frame is converted to YUV and written through
// MediaCodec.getInputImage, which takes the chroma layout from the
// image itself.
//
// the pts is derived from the index of the frame instead of any
// measured time
public class VideoEncoder {

    private static final String TAG = "NoomiVideo";

    private MediaCodec codec;
    private MediaMuxer muxer;

    // the mp4 is written here first and only later moved to
    // wherever the platform expects it to live (see save)
    private File file;

    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    private int track = -1;
    private boolean muxing;

    /**
     * frames counts queued inputs and sets the pts, written counts samples that reached the muxer
     */
    private long frames;
    private int written;

    private int width, height, fps;

    // the rgba frame, set before each addFrame call
    private ByteBuffer frame;

    // reusable scratch buffers
    private byte[] row;
    private byte[] yRow;


    // opens the encoder and muxer. any failure is reported as false
    public boolean open (String path, int width, int height, int fps, int bitrate) {
        // reopening first releases any codec and muxer still held from before
        close();

        try {
            this.width = width;
            this.height = height;
            this.fps = fps;

            this.file = new File(path);

            // unsupported resolutions are rejected by configure just
            // like any other failure
            MediaFormat format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, width, height);

            // color formats are not always supported so flexible yuv is used
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
            // a keyframe is asked for every second
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            this.codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            this.codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            this.codec.start();

            this.muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // row holds one rgba row, yRow one luma row
            this.row = new byte[width * 4];
            this.yRow = new byte[width];

            this.frames = 0;
            this.track = -1;
            this.muxing = false;
            this.written = 0;

            return true;
        }
        catch (Exception error) {
            Log.w(VideoEncoder.TAG, "can't encode " + width + "x" + height + ": " + error);
            close();
            return false;
        }
    }


    public void setBuffer (ByteBuffer buffer) {
        this.frame = buffer;
    }


    // converts the frame buffer to yuv and queues it into the encoder.
    // returns true when it actually made it in
    public boolean addFrame () {
        if (this.codec == null || this.frame == null) return false;

        try {
            // every frame goes into the encoder, if the input has no
            // room the output is drained until there is
            int input;

            // unlike finish, this wait has no limit and only ends once the encoder frees an input
            while ((input = this.codec.dequeueInputBuffer(10000)) < 0)
                this.drain(false);

            Image image = this.codec.getInputImage(input);
            if (image == null) throw new IllegalStateException("no input image");

            this.fill(image);

            // the size is a full 4:2:0 frame, 1280x720 gives 1382400 bytes. the pts is in
            // microseconds, frame 45 at 30 fps is 1500000. the long keeps the product from
            // overflowing, and an fps of 0 throws here and the frame is reported as failed
            this.codec.queueInputBuffer(input, 0, this.width * this.height * 3 / 2,
                this.frames * 1000000L / this.fps, 0);

            this.frames++;

            // takes things out as soon as they are available, the
            // muxed samples are not kept around in ram
            this.drain(false);

            return true;
        }
        catch (Exception error) {
            Log.e(VideoEncoder.TAG, "frame failed: " + error);

            return false;
        }
    }


    // converts one rgba frame to yuv and writes it into the image
    // shared with the encoder, honoring the row and pixel strides
    // of each plane
    private void fill (Image image) {
        Image.Plane[] planes = image.getPlanes();

        // rgba buffers are given bottom up, while video is top down,
        // so the rows are read in reverse order while being converted
        ByteBuffer y = planes[0].getBuffer();
        ByteBuffer u = planes[1].getBuffer();
        ByteBuffer v = planes[2].getBuffer();

        int yRowStride = planes[0].getRowStride();
        int yPixelStride = planes[0].getPixelStride();

        int uRowStride = planes[1].getRowStride();
        int uPixelStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixelStride = planes[2].getPixelStride();

        // the frame buffer is read through a duplicate so the
        // position of the original buffer is left untouched
        ByteBuffer source = this.frame.duplicate();

        // source row height-1-i becomes video row i. at 1280x720, row 0 starts at byte 719 * 5120
        // = 3681280. the frame must hold width * height * 4 bytes, otherwise get throws and
        // addFrame returns false
        for (int i = 0; i < this.height; i++) {
            ((Buffer) source).position((this.height - 1 - i) * this.width * 4);
            source.get(this.row, 0, this.width * 4);

            for (int x = 0, pixel = 0; x < this.width; x++, pixel += 4) {
                int r = this.row[pixel] & 0xff;
                int g = this.row[pixel + 1] & 0xff;
                int b = this.row[pixel + 2] & 0xff;

                // bt.601 studio range, so luma stays within 16..235. the alpha byte is never read
                this.yRow[x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }

            // a pixel stride of 1 means the luma row is contiguous and can be copied with one put
            if (yPixelStride == 1) {
                ((Buffer) y).position(i * yRowStride);
                y.put(this.yRow, 0, this.width);
            }
            else for (int x = 0; x < this.width; x++)
                y.put(i * yRowStride + x * yPixelStride, this.yRow[x]);

            // chroma comes from even rows only, using the left pixel of each pair with no
            // averaging, so the odd rows only add luma
            if ((i & 1) != 0) continue;

            // chroma is subsampled, one sample per two pixels of every other row
            for (int x = 0, pixel = 0, color = 0; pixel < this.width; x++, pixel += 2, color += 8) {
                // color is the byte offset of pixel, 4 bytes per rgba pixel
                int r = this.row[color] & 0xff;
                int g = this.row[color + 1] & 0xff;
                int b = this.row[color + 2] & 0xff;

                // row i is even here, so i / 2 is the chroma row it belongs to
                u.put(i / 2 * uRowStride + x * uPixelStride,
                    (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                v.put(i / 2 * vRowStride + x * vPixelStride,
                    (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
            }
        }
    }


    // takes the encoded frames out of the codec and hands them to the muxer
    private void drain (boolean endOfStream) throws Exception {
        long waited = 0;

        while (true) {
            int status = this.codec.dequeueOutputBuffer(this.info,
                endOfStream ? 10000L : 0L);

            // no more output available for now, in the middle of
            // the recording that is the normal state, not a problem
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                // at the end the encoder is given the time it needs to
                // finish, if it goes past 5s it isn't waited for any longer
                if (!endOfStream) return;
                // each empty poll waits 10000 us, so waited adds up in milliseconds, giving at
                // most about 500 polls
                if ((waited += 10) > 5000) return;
                continue;
            }

            // the muxer track is added once the encoder output format is known
            if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // the muxer must be started before any sample is written, and samples that come
                // before this are dropped by the muxing check below
                this.track = this.muxer.addTrack(this.codec.getOutputFormat());
                this.muxer.start();
                this.muxing = true;
                continue;
            }

            // any other negative status carries no buffer to release
            if (status < 0) continue;

            ByteBuffer output = this.codec.getOutputBuffer(status);

            // codec config buffers are skipped, the muxer already
            // gets them through the output format
            boolean config = (this.info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;

            if (output != null && this.info.size > 0 && !config && this.muxing) {
                ((Buffer) output).position(this.info.offset);
                ((Buffer) output).limit(this.info.offset + this.info.size);

                this.muxer.writeSampleData(this.track, output, this.info);

                this.written++;
            }

            // every dequeued buffer is handed back, whether it was written or not
            this.codec.releaseOutputBuffer(status, false);

            if ((this.info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
                return;
        }
    }


    // sends the end of stream flag, waits for the last frames and saves
    // the file to its place, returns the final status message
    public String finish () {
        if (this.codec == null) return "error:nothing was recorded";

        long waited = 0;

        try {
            // the end of stream goes into the stream like any other frame
            // and drain flushes everything the encoder still has
            // delayed before it can finish
            int input;

            while ((input = this.codec.dequeueInputBuffer(10000)) < 0) {
                this.drain(false);

                // the same 5s limit as in drain, in 10ms polls
                if ((waited += 10) > 5000)
                    throw new IllegalStateException("the encoder stopped answering");
            }

            // the end of stream flag is stamped right after the last frame's pts
            this.codec.queueInputBuffer(input, 0, 0,
                this.frames * 1000000L / this.fps, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

            this.drain(true);

            boolean wrote = this.written > 0;

            // the mp4 is finalized here, so a muxer that fails to finish it is reported instead
            // of saving a broken file
            if (wrote) {
                this.muxer.stop();
                this.muxing = false;
            }

            this.close();

            // a file without any frames shouldn't ever end up in the gallery
            if (!wrote) {
                // with no written samples the muxer was either never started or holds nothing, and
                // the file is removed
                this.file.delete();
                return "error:no frames were recorded";
            }

            return "saved:" + this.save();
        }
        catch (Exception error) {
            Log.e(VideoEncoder.TAG, "finish failed: " + error);
            this.close();
            return "error:" + error.getMessage();
        }
    }


    // releases everything and discards any leftover data, safe to call
    // at any point of the lifecycle
    public void close () {
        if (this.codec != null) {
            try { this.codec.stop(); }
            catch (Exception error) { }
            this.codec.release();
            this.codec = null;
        }

        if (this.muxer != null) {
            // stop is only valid on a started muxer. errors are swallowed so release still runs
            try { if (this.muxing) this.muxer.stop(); }
            catch (Exception error) { }
            this.muxer.release();
            this.muxer = null;
        }

        this.muxing = false;
    }


    // moves the recording to its final place. on android 10+ it is copied
    // into the gallery Movies/SyriVik folder through mediastore, older
    // versions move it into the app's external Movies folder and scan it
    private String save () throws Exception {
        Activity activity = UnityPlayer.currentActivity;

        String name = "SyriVik " +
            new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date()) + ".mp4";

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver resolver = activity.getContentResolver();

            ContentValues item = new ContentValues();

            item.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            item.put(MediaStore.MediaColumns.MIME_TYPE, "video/mp4");
            item.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_MOVIES + "/SyriVik");
            // a pending item stays hidden from other apps until it is fully written
            item.put(MediaStore.MediaColumns.IS_PENDING, 1);

            Uri uri = resolver.insert(
                MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), item);

            if (uri == null) throw new IllegalStateException("couldn't add it to the gallery");

            try (InputStream source = new FileInputStream(this.file);
                 OutputStream target = resolver.openOutputStream(uri)) {
                byte[] buffer = new byte[65536];
                int read;

                // read returns -1 at the end, which ends the copy
                while ((read = source.read(buffer)) > 0)
                    target.write(buffer, 0, read);
            }

            // clears the pending flag so the gallery can see it
            item.clear();
            item.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, item, null, null);

            // the temporary mp4 is only deleted once the copy has gone through
            this.file.delete();

            return "Gallery (Movies/SyriVik)";
        }

        File target = new File(activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES), name);

        // renameTo can't move across file systems, for example from internal storage, so then
        // the file is copied, and a failed copy throws
        if (!this.file.renameTo(target)) {
            try (InputStream source = new FileInputStream(this.file);
                 OutputStream copy = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                int read;

                while ((read = source.read(buffer)) > 0)
                    copy.write(buffer, 0, read);
            }

            this.file.delete();
        }

        MediaScannerConnection.scanFile(activity, new String[] { target.getAbsolutePath() },
            new String[] { "video/mp4" }, null);

        // this text is only shown to the user in the status message, it isn't a usable path
        return "Android/data/" + activity.getPackageName() + "/files/Movies";
    }
}
