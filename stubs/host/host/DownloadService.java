/*
 * The download service of the Android host, under Robolectric. Robolectric's DownloadManager
 * shadow records enqueued requests but downloads nothing, and its query cursor has no local file
 * name. This shadow (give it in @Config(shadows = DownloadService.class)) answers queries with
 * status, reason, local file name, URIs and byte counts, and when a test calls complete() it plays
 * the service: every enqueued, unfinished request's URL is fetched (from the stub server, through
 * stubs/hosts) into the request's destination file and marked successful, or failed with the HTTP
 * status as reason, and ACTION_DOWNLOAD_COMPLETE is sent with EXTRA_DOWNLOAD_ID.
 * Used by tests only, never by the app's code.
 */
package host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

@Implements(DownloadManager.class)
public class DownloadService extends ShadowDownloadManager {

    private static final String[] COLUMNS = { DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_LOCAL_URI,
            DownloadManager.COLUMN_URI, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TITLE,
            DownloadManager.COLUMN_DESCRIPTION };

    /** Local file name and reason of finished requests (keyed by the request itself). */
    private static final Map<DownloadManager.Request, Object[]> finished =
            Collections.synchronizedMap(new WeakHashMap<>());

    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        long[] ids = ((ShadowQuery) Shadow.extract(query)).getIds();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (long id : ids != null ? toList(ids) : allIds()) {
            DownloadManager.Request request = getRequest(id);
            if (request == null) {
                continue;
            }
            ShadowRequest r = Shadow.extract(request);
            Object[] done = finished.getOrDefault(request, new Object[] { null, 0 });
            cursor.addRow(new Object[] { id, r.getStatus() == 0 ? DownloadManager.STATUS_PENDING : r.getStatus(),
                    done[1], done[0], done[0] == null ? null : Uri.fromFile(new File((String) done[0])).toString(),
                    String.valueOf(r.getUri()), r.getTotalSize(), r.getBytesSoFar(),
                    String.valueOf(r.getTitle()), String.valueOf(r.getDescription()) });
        }
        return cursor;
    }

    /**
     * Downloads every enqueued request that has not finished and sends its completion broadcast.
     * Returns how many requests it handled.
     */
    public static int complete() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        Object shadow = Shadow.extract(app.getSystemService(Context.DOWNLOAD_SERVICE));
        if (!(shadow instanceof DownloadService)) {
            throw new IllegalStateException("add @Config(shadows = DownloadService.class)");
        }
        DownloadService service = (DownloadService) shadow;
        int n = 0;
        for (long id : service.allIds()) {
            DownloadManager.Request request = service.getRequest(id);
            ShadowRequest r = request == null ? null : Shadow.extract(request);
            if (r == null || r.getStatus() == DownloadManager.STATUS_SUCCESSFUL
                    || r.getStatus() == DownloadManager.STATUS_FAILED) {
                continue;
            }
            fetch(request, r);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
            n++;
        }
        return n;
    }

    private static void fetch(DownloadManager.Request request, ShadowRequest r) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(r.getUri().toString()).openConnection();
        int code = c.getResponseCode();
        if (code >= 400) {
            c.disconnect();
            finished.put(request, new Object[] { null, code });
            r.setStatus(DownloadManager.STATUS_FAILED);
            return;
        }
        File file = new File(r.getDestination().getPath());
        file.getParentFile().mkdirs();
        long bytes;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            bytes = in.transferTo(out);
        }
        r.setTotalSize(bytes);
        r.setBytesSoFar(bytes);
        finished.put(request, new Object[] { file.getPath(), 0 });
        r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /** Ids of all requests still known (removed ones are gone). */
    private List<Long> allIds() {
        List<Long> ids = new ArrayList<>();
        try (Cursor all = super.query(new DownloadManager.Query())) {
            while (all.moveToNext()) {
                ids.add(all.getLong(all.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        return ids;
    }

    private static List<Long> toList(long[] ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }
}
