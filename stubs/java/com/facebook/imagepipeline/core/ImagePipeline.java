// Stands in for Fresco's ImagePipeline (com.facebook.fresco): fetches and decodes res://, file://, asset://, content://
// and http(s) images on a background thread, keeps decoded bitmaps in a memory cache, and evicts them on request.
package com.facebook.imagepipeline.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImagePipeline {

    /**
     * The cache is an unbounded map keyed by URI alone. Fresco's memory cache is size-limited, has
     * a disk cache behind it and keys decoded images by request options such as resize too, so
     * here two sizes of one URI share whichever bitmap was decoded first.
     */
    private final Map<Uri, Bitmap> memoryCache = new HashMap<>();
    private final ExecutorService executor = Executors.newFixedThreadPool(2, r -> {
        Thread thread = new Thread(r, "ImagePipeline");
        thread.setDaemon(true);
        return thread;
    });
    private Context context;

    public ImagePipeline(Context context) {
        this.context = context;
    }

    public DataSource<CloseableReference<CloseableImage>> fetchDecodedImage(ImageRequest imageRequest, Object callerContext) {
        if (context == null && callerContext instanceof Context) {
            context = ((Context) callerContext).getApplicationContext();
        }
        final FetchDataSource dataSource = new FetchDataSource();
        final Uri uri = imageRequest.getSourceUri();
        Bitmap cached;
        synchronized (memoryCache) {
            cached = memoryCache.get(uri);
        }
        if (cached != null) {
            dataSource.setResult(cached);
            return dataSource;
        }
        final ResizeOptions resize = imageRequest.getResizeOptions();
        executor.execute(() -> {
            try {
                Bitmap bitmap = decode(uri, resize);
                if (bitmap == null) throw new IOException("cannot decode " + uri);
                synchronized (memoryCache) {
                    memoryCache.put(uri, bitmap);
                }
                dataSource.setResult(bitmap);
            } catch (Throwable t) {
                dataSource.setFailure(t);
            }
        });
        return dataSource;
    }

    /**
     * Only the memory map is cleared; Fresco's evictFromCache also removes the URI from its disk
     * caches.
     */
    public void evictFromCache(Uri uri) {
        synchronized (memoryCache) {
            memoryCache.remove(uri);
        }
    }

    private Bitmap decode(Uri uri, ResizeOptions resize) throws IOException {
        String scheme = uri.getScheme();
        if ("res".equals(scheme)) {
            return decodeResource(Integer.parseInt(uri.getLastPathSegment()));
        }
        InputStream in;
        if (scheme == null || "file".equals(scheme)) {
            in = new FileInputStream(new File(uri.getPath()));
        } else if ("asset".equals(scheme)) {
            in = context.getAssets().open(uri.getPath().substring(1));
        } else if ("content".equals(scheme)) {
            in = context.getContentResolver().openInputStream(uri);
        } else {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (connection.getResponseCode() / 100 != 2) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            in = connection.getInputStream();
        }
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (resize == null) {
                return BitmapFactory.decodeStream(in, null, options);
            }
            byte[] data = readAll(in);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= resize.width && options.outHeight / (sample * 2) >= resize.height) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } finally {
            in.close();
        }
    }

    private Bitmap decodeResource(int resId) {
        Resources res = context.getResources();
        Bitmap bitmap = BitmapFactory.decodeResource(res, resId);
        if (bitmap != null) return bitmap;
        Drawable drawable = res.getDrawable(resId, context.getTheme());
        int w = Math.max(1, drawable.getIntrinsicWidth());
        int h = Math.max(1, drawable.getIntrinsicHeight());
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static class FetchDataSource implements DataSource<CloseableReference<CloseableImage>> {

        private final List<Object[]> subscribers = new ArrayList<>();
        private CloseableReference<CloseableImage> result;
        private Throwable failure;
        private boolean finished;
        private boolean closed;

        synchronized void setResult(Bitmap bitmap) {
            result = CloseableReference.of(new CloseableStaticBitmap(bitmap));
            finish();
        }

        synchronized void setFailure(Throwable t) {
            failure = t;
            finish();
        }

        @SuppressWarnings("unchecked")
        private void finish() {
            finished = true;
            for (Object[] s : subscribers) {
                notify((DataSubscriber<CloseableReference<CloseableImage>>) s[0], (Executor) s[1]);
            }
            subscribers.clear();
        }

        private void notify(DataSubscriber<CloseableReference<CloseableImage>> subscriber, Executor executor) {
            final boolean failed = failure != null;
            executor.execute(() -> {
                if (failed) {
                    subscriber.onFailure(this);
                } else {
                    subscriber.onNewResult(this);
                }
            });
        }

        @Override
        public synchronized CloseableReference<CloseableImage> getResult() {
            return closed ? null : result;
        }

        @Override
        public synchronized boolean isFinished() {
            return finished;
        }

        @Override
        public synchronized Throwable getFailureCause() {
            return failure;
        }

        @Override
        public synchronized boolean close() {
            boolean wasOpen = !closed;
            closed = true;
            return wasOpen;
        }

        @Override
        public synchronized void subscribe(DataSubscriber<CloseableReference<CloseableImage>> subscriber, Executor executor) {
            if (finished) {
                notify(subscriber, executor);
            } else {
                subscribers.add(new Object[]{subscriber, executor});
            }
        }
    }
}
