package observer;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;
import android.util.Pair;

import app.device.ImageHelper;
import app.logging.AppLogger;

/**
 * Watches the media store for images and reports each photo taken after the observed start time
 * once, oldest first. Changes arrive on the handler's thread.
 */
public class PhotoObserver extends ContentObserver {

    public interface PhotoListener {
        void onNewPhoto(Pair<Uri, Long> photo);
    }

    private final Context context;
    private final PhotoListener listener;
    private final AppLogger logger = AppLogger.forClass(PhotoObserver.class);
    private volatile long lastDateTaken;

    public PhotoObserver(Context context, Handler handler, PhotoListener listener) {
        super(handler);
        this.context = context;
        this.listener = listener;
    }

    /**
     * Photos taken at or before timestamp (ms) are not reported.
     */
    public void startObserving(long timestamp) {
        lastDateTaken = timestamp;
    }

    @Override
    public void onChange(boolean selfChange) {
        Pair<Uri, Long> photo = ImageHelper.getPhotoBetweenTimestamps(context, 0, lastDateTaken + 1, System.currentTimeMillis(), logger);
        if (photo != null) {
            lastDateTaken = photo.second;
            listener.onNewPhoto(photo);
        }
    }
}
