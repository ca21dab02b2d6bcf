/*
 * Checks the rules the data updates rest on one by one: ZipFileExtractor's unpacking, the daily
 * auction file import and its purge, DownloadReceiver's callbacks and StorageUtils' free-space
 * arithmetic. Downloads go through the DownloadService shadow and StubServer, and asynchronous
 * work is awaited with UpdateTest's waitFor and settle. The activity built by the daily-lines test
 * is held in controller so tearDown can destroy it. Helpers build zip files in the cache folder
 * from name/content pairs and read files back as UTF-8.
 */
package jp.co.calvadex.datalinepro;

import static jp.co.calvadex.datalinepro.UpdateTest.count;
import static jp.co.calvadex.datalinepro.UpdateTest.settle;
import static jp.co.calvadex.datalinepro.UpdateTest.shown;
import static jp.co.calvadex.datalinepro.UpdateTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowStatFs;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import host.DownloadService;
import jp.co.calvadex.datalinepro.downloder.DownloadReceiver;
import jp.co.calvadex.datalinepro.downloder.FileDownloader;
import jp.co.calvadex.datalinepro.downloder.ZipFileExtractor;
import jp.co.calvadex.datalinepro.popup.DailyUpdatePopupManager;
import jp.co.calvadex.datalinepro.util.StorageUtils;
import stub.StubServer;

/**
 * The rules the data updates rest on: unzipping, the daily lines and the purge date, the download
 * receiver's branches, the free-space rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadService.class)
public class UpdateRulesTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by dailyLinesAndThePurgeDate; null in the other tests, so tearDown skips it.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    /** Flat entries (folders and dot files passed over), a nested zip, an entry escaping the folder. */
    @Test
    public void zipFileExtractor() throws Exception {
        File out = new File(app.getCacheDir(), "out");
        List<String> results = new ArrayList<>();

        // Entries are name/content pairs; the id "7" comes back in the callback as "success 7".
        extract(zip("flat.zip", "a.txt", "A", "b.txt", "B", ".hidden", "H", "dir/", ""), out, "7", results);
        assertEquals("[success 7]", results.toString());
        assertEquals("A", read(new File(out, "a.txt")));
        assertEquals("B", read(new File(out, "b.txt")));
        assertFalse(new File(out, ".hidden").exists());

        byte[] inner = zipBytes("c.txt", "C");
        File outer = new File(app.getCacheDir(), "outer.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(outer))) {
            z.putNextEntry(new ZipEntry("inner.zip"));
            z.write(inner);
            z.putNextEntry(new ZipEntry("d.txt"));
            z.write("D".getBytes(StandardCharsets.UTF_8));
        }
        // results keeps growing across calls, so this call's result sits at index 1; the inner
        // zip's file lands beside d.txt in the same folder.
        extract(outer, out, "8", results);
        assertEquals("success 8", results.get(1));
        assertEquals("C", read(new File(out, "c.txt")));
        assertEquals("D", read(new File(out, "d.txt")));

        // The "../" entry makes the extractor report an error, and nothing is written in out's
        // parent, the cache folder.
        extract(zip("evil.zip", "../evil.txt", "E"), out, "9", results);
        assertEquals("error 9", results.get(2));
        assertFalse(new File(app.getCacheDir(), "evil.txt").exists());
    }

    /** Files in subfolders that have no folder entry of their own: the folders are made. */
    @Test
    public void zipFileExtractorMakesEntryFolders() throws Exception {
        File out = new File(app.getCacheDir(), "tree");
        List<String> results = new ArrayList<>();
        // No entry names the data or data/day folders, yet e.txt is written inside them.
        extract(zip("tree.zip", "data/day/e.txt", "E", "f.txt", "F"), out, "3", results);
        assertEquals("[success 3]", results.toString());
        assertEquals("E", read(new File(out, "data/day/e.txt")));
        assertEquals("F", read(new File(out, "f.txt")));
    }

    /**
     * A daily file's lines: exactly 31 fields (trailing empty ones counted) go into auction, others
     * are passed over; then rows from thirteen months back are purged, later ones kept.
     */
    @Test
    public void dailyLinesAndThePurgeDate() throws Exception {
        StubServer.start();
        AppTestSupport.installDatabases(app);
        AppTestSupport.storeLogin(app);
        long today = UpdateTest.today();
        // The last auction update is set two days before today.
        app.getSharedPreferences("downloaded_datetime", Context.MODE_PRIVATE).edit()
                .putLong("auction_update_datetime", today - 2 * 24L * 60 * 60 * 1000).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor("Top", () -> activity.getFragmentManager().findFragmentByTag("TopFragment") != null);
        UpdateTest.giveLocationFix();
        activity.showDailyUpdate();
        waitFor("the update button", () -> shown(activity, R.id.btn_update));

        // edge is now minus 13 months in seconds, the unit of the open-date field.
        Calendar purge = Calendar.getInstance();
        purge.add(Calendar.MONTH, -13);
        long edge = purge.getTimeInMillis() / 1000;
        // the popup expects the files of the days after the last update: yesterday's and today's
        String[][] days = { { line("20000001", edge + 3600, ""), line("20000002", edge - 3600, "記録簿") },
                { line("20000003", edge + 3600, "x").replace("|x", ""), line("20000004", edge + 3600, "") + "|x", "",
                        "auc_id|place_cd|open_date" } };
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -1);
        File daily = null;
        for (String[] lines : days) {
            // Files are named by the day's year, month and day digits; Locale.US keeps those
            // digits ASCII.
            daily = new File(app.getApplicationInfo().dataDir, String.format(Locale.US,
                    "databases/MV_DL_AUCTION_%1$tY%1$tm%1$td.txt", day));
            Files.write(daily.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            day.add(Calendar.DATE, 1);
        }

        // Starts the import as if extraction 1 had succeeded.
        DailyUpdatePopupManager.getInstance().onZipFileExtractSuccess(1);
        waitFor("the finish button", () -> shown(activity, R.id.button_dailypudate_finish));

        File auction = new File(app.getApplicationInfo().dataDir, "databases/Auction.dldb");
        // A line ending in "|" still counts its trailing empty field, so it has 31 fields and
        // tokki is stored empty.
        assertEquals(1, count(auction, "auc_id = '20000001' AND tokki = ''"));
        assertEquals(0, count(auction, "auc_id IN ('20000002', '20000003', '20000004')"));
        assertEquals(0, count(auction, "open_date <= " + edge));
        // daily is the second day's file; it is deleted after the import.
        assertFalse(daily.exists());
    }

    /** DownloadReceiver: success with the local file, a failed download, a missing id, an unknown id. */
    @Test
    public void downloadReceiverBranches() throws Exception {
        StubServer.start();
        List<String> calls = new ArrayList<>();
        DownloadReceiver receiver = new DownloadReceiver();
        // Both overloads of each callback record their arguments so either path shows in calls.
        receiver.setListener(new DownloadReceiver.DownloadReceiverListener() {
            public void onComplete(long id, String file) {
                calls.add("complete " + id + " " + new File(file).getName());
            }

            public void onComplete(String file) {
                calls.add("complete " + file);
            }

            public void onError(int status, int reason) {
                calls.add("error " + status + " " + reason);
            }

            public void onError(long id, int status, int reason) {
                calls.add("error " + id + " " + status + " " + reason);
            }
        });
        app.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

        // A download the stub server serves.
        long good = FileDownloader.registDownloadTask(app, "http://staging.example/Master.dldb.zip", "", "", false);
        // A request the stub refuses.
        long refused = FileDownloader.registDownloadTask(app,
                "http://data-api.example/dlpapi/webapp/initialDataDownloadApi.php?dldb=1&ticketId=none&udid=x",
                "データダウンロード", "", false);
        // Finishes the two pending downloads in the shadow service.
        assertEquals(2, DownloadService.complete());
        waitFor("two results", () -> calls.size() == 2);
        // Success reports the id and file name; the refusal reports STATUS_FAILED with reason 403.
        assertEquals(Arrays.asList("complete " + good + " Master.dldb.zip",
                "error " + refused + " " + DownloadManager.STATUS_FAILED + " 403"), calls);

        // A broadcast with no id gives error -1 -1 -1; the unknown id 99 gives error 99 -1 -1.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 99L));
        waitFor("two more results", () -> calls.size() == 4);
        assertEquals(Arrays.asList("error -1 -1 -1", "error 99 -1 -1"), calls.subList(2, 4));
    }

    /**
     * Free space is the folder's available bytes in GiB, fraction kept; 2 GiB are needed, and
     * enough; the message tells the exact shortfall.
     */
    @Test
    public void freeSpaceRule() {
        File dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        // 2 GiB / 4 KiB = 524288 blocks.
        int twoGiB = 2 * 1024 * 1024 / 4; // blocks of 4 KiB
        // Total of four times that; free and available blocks both 2 GiB.
        ShadowStatFs.registerStats(dir, 4 * twoGiB, twoGiB, twoGiB);
        float free = StorageUtils.getFreeDiskSpace(dir.getPath());
        assertEquals(2f, free, 0f);
        // Exactly the needed 2 GiB is enough.
        assertTrue(StorageUtils.checkFreeDiskSpace(free, 2));

        ShadowStatFs.registerStats(dir, 4 * twoGiB, twoGiB - 1, twoGiB - 1);
        free = StorageUtils.getFreeDiskSpace(dir.getPath());
        // One 4 KiB block less is 2^12 / 2^30 = 1/2^18 GiB short, and that fails the check.
        assertEquals(2f - 1f / (1 << 18), free, 0f);
        assertFalse(StorageUtils.checkFreeDiskSpace(free, 2));

        // Three quarters of 2 GiB is 1.5 GiB, leaving 0.5 GiB, shown as 512 MB short.
        ShadowStatFs.registerStats(dir, 4 * twoGiB, twoGiB * 3 / 4, twoGiB * 3 / 4);
        free = StorageUtils.getFreeDiskSpace(dir.getPath());
        assertEquals("あと512MB足りません。\n(必要空き容量2GB)", StorageUtils.buildAlertMessage(free, 2));
    }

    // ---- helpers ----

    /** An auction line of 31 fields. */
    private static String line(String aucId, long openDate, String tokki) {
        // Index 2 is the open date in seconds and the last field is tokki.
        String[] f = { aucId, "301", Long.toString(openDate), "1001", "5D", "ZVW30", "1800", "2", "6", "ナビ",
                "ホワイト", "1", "40/03", "38", "2018", "2018", "1", "4.5", "1150", "880", "0", "0", "0", "0", "1",
                "1", "0", "0", "0", "B", tokki };
        // Guards the 31-field count that the daily import depends on.
        assertEquals(31, f.length);
        return String.join("|", f);
    }

    /**
     * Runs the extractor with the zip path, output folder and id, waits until this call adds a
     * result, then lets remaining work settle.
     */
    private void extract(File zip, File out, String id, List<String> results) {
        int before = results.size();
        new ZipFileExtractor(app, new ZipFileExtractor.ZipFileExtractorListener() {
            public void onZipFileExtractSuccess() {
                results.add("success");
            }

            public void onZipFileExtractError() {
                results.add("error");
            }

            public void onZipFileExtractSuccess(int i) {
                results.add("success " + i);
            }

            public void onZipFileExtractError(int i) {
                results.add("error " + i);
            }
        }).execute(zip.getPath(), out.getPath(), id);
        waitFor("the extraction", () -> results.size() > before);
        settle();
    }

    private File zip(String name, String... entries) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), zipBytes(entries));
        return file;
    }

    /**
     * entries must come in name/content pairs: even indexes are entry names, odd ones their UTF-8
     * text.
     */
    private static byte[] zipBytes(String... entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                z.putNextEntry(new ZipEntry(entries[i]));
                z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
