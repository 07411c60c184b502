package ru.zenrivo.board;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Shows product images in views: bytes through CardDesign.load off the UI thread, a small cache. */
final class Images {
    private final ExecutorService io = Executors.newFixedThreadPool(2);
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Sized in bytes, 32 MiB, so the 10 s poll shows cached bitmaps instead of fetching again.
     */
    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(32 << 20) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };

    /**
     * The view's tag holds the path it asks for, so a result that arrives after the view moved on
     * to another path is dropped. An empty path clears the view.
     */
    void load(String path, ImageView view) {
        view.setTag(path);
        Bitmap cached = path.isEmpty() ? null : cache.get(path);
        view.setImageBitmap(cached);
        if (path.isEmpty() || cached != null) return;
        io.execute(() -> {
            try {
                Bitmap loaded = CardDesign.load(path);
                handler.post(() -> {
                    cache.put(path, loaded);
                    if (path.equals(view.getTag())) view.setImageBitmap(loaded);
                });
            } catch (Exception ignored) {
                // A failed image leaves the placeholder background.
            }
        });
    }

    void close() { io.shutdownNow(); }
}
