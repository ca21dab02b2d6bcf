/*
 * Runs the popup that brings a local auction SQLite database up to date from a server. After a
 * ticket check, it asks the server for the latest available date and shows an update button when
 * newer data exists. On a tap it POSTs for a zip of daily text files and, when the stored master
 * date falls in another month than today, also queues a master download through DownloadManager.
 * Extracted pipe-separated rows are inserted in one transaction, rows older than thirteen months
 * are deleted, the server's end date is saved to preferences, and temporary files are removed. One
 * shared instance holds the views, stream handles, progress counters and flags that the UI thread,
 * worker threads and callbacks all read and write, so init must precede showPopUp.
 */
package jp.co.calvadex.datalinepro.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Point;
import android.os.Environment;
import android.provider.Settings;
import android.util.Xml;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipFile;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.MainActivity;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.TrackEvent;
import jp.co.calvadex.datalinepro.database.DbOpenHelper;
import jp.co.calvadex.datalinepro.downloder.DownloadReceiver;
import jp.co.calvadex.datalinepro.downloder.FileDownloader;
import jp.co.calvadex.datalinepro.downloder.ZipFileExtractor;
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.fragment.top.TopFragment;
import jp.co.calvadex.datalinepro.login.LoginManager;
import jp.co.calvadex.datalinepro.util.DateUtil;
import jp.co.calvadex.datalinepro.util.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Receives both zip extraction results and ticket-check results, so the same instance moves each
 * stage on to the next: ticket check, end-date query, download, extraction, insert, delete. Every
 * stage finishes on whichever thread delivered its callback.
 */
@SuppressLint("DefaultLocale")
public class DailyUpdatePopupManager implements ZipFileExtractor.ZipFileExtractorListener,
        LoginManager.CheckTicketListener {

    /**
     * Full-screen popup created in showPopUp. Its dismiss listener cancels work in progress and
     * unregisters the download receiver, so every way of closing the popup runs that cleanup.
     */
    private PopupWindow mDailyUpdatePopupWindow;
    /**
     * Anchor view given to init. The popup is shown centred over it.
     */
    private View mView;

    /**
     * Supplies context, preferences, system services and runOnUiThread. Many methods use it
     * without a null check, so init must have set it first.
     */
    private MainActivity mMainActivity;

    // ダウンロードテキスト
    private TextView mTvAuctionDownload;
    // ダウンロードテキストヘッダ
    private TextView mTvAuctionDownloadHeader;
    // 最終更新日時表示用ヘッダ
    private TextView mTvLastUpdateDate;
    // 骨太のプログレスバー
    private ProgressBar mProgressAuctionDownload;

    // ボタン(終了)
    private Button mBtnFinish;
    //ボタン(更新)
    private Button mBtnUpdate;

    /**
     * Full GET URL, including the query string, built in updateMasterDb. checkResponse requests it
     * again after a master download or extraction error to read the server's error_cd header.
     */
    private String mMasterUrl;

    // ZIP解凍用タスク
    private ZipFileExtractor zipFileExtractor = null;
    // ダウンロードレシーバ
    private DownloadReceiver mReceiver = new DownloadReceiver();

    // 進捗率（0〜100）
    private int mProgress;

    // 最終更新日時
    private Date mUpdateDateTime;
    /**
     * Today's date, set by checkLastMasterUpdateDate. Its MONTH field is compared with
     * mLastUpdCalendar to choose between a daily-only update and a combined master-plus-daily
     * update.
     */
    private Calendar mNowCalendar;
    /**
     * Stored master update date, loaded from preferences by checkLastMasterUpdateDate. The same
     * month comparison reads it from several threads.
     */
    private Calendar mLastUpdCalendar;
    /**
     * Fraction of the master download, a multiple of CALC_RATE_STEPS, at which the remaining-time
     * text was last recomputed in the monitor thread of updateMasterDb.
     */
    private double mMasterCalcedRate;
    /**
     * Same stepping fraction for the POSTed daily download. doPostAndDownloadDailyFiles resets it
     * to zero before each download.
     */
    private double mCalcedRate;
    /**
     * Start time of the master download. The monitor thread uses it to work out bytes per second.
     */
    private long mMeasureMasterStartTime;

    // 開始日付
    private String mStartTakeYmd;
    // 終了日付
    private String mEndTakeYmd;
    private String mDataUrl;
    // ポストとダウンロード用
    private HttpURLConnection mHttpURLConnection = null;
    private OutputStreamWriter mOutputStreamWriter = null;
    private BufferedWriter mBufferedWriter = null;
    private InputStream mInputStream = null;
    private BufferedInputStream mBufferedInputStream = null;
    private BufferedOutputStream mBufferedOutputStream = null;
    /**
     * DownloadManager id of the master download, or -1 before one is registered.
     * onZipFileExtractSuccess compares an extraction's id with it to tell master extraction from
     * daily extraction, which always passes 1.
     */
    private long mDownloadId = -1;
    /**
     * Fills the year into a space-padded four-digit field and the month and day into zero-padded
     * two-digit fields. setupCalendar uses it to name one expected daily text file per day.
     */
    private static final String DAILY_FILE_FORMAT = "MV_DL_AUCTION_%4d%02d%02d.txt";
    // ファイル一覧
    private List<String> mListFileName;
    // txtファイルの数
    private int mFileCount;
    /**
     * Running count of daily text files found in the databases directory after each extraction
     * callback. It is compared with mFileCount to decide when every expected file is present.
     */
    private int mExtractedCount;
    // マスタ・日次の展開が済んだ (月次更新ではどちらが先に終わってもよいように)
    private boolean mMasterUnZip;
    /**
     * Set when the daily zip's extraction succeeds during a combined update. updateMasterDb clears
     * both flags before the downloads start.
     */
    private boolean mDailyUnZip;
    /**
     * Number of text files read so far during doInsertDB. The UI thread reads it to show the file
     * count and the bar percentage.
     */
    private int mNowTxtFileIndex;

    // ダウンロードのデータ進捗
    private int mDailyDownloadedKb;
    /**
     * Total size of the daily download in KB, filled in by calcProgress during combined updates.
     */
    private int mDailyTotalKb;
    /**
     * Shared start time, reset at the start of the download, the insert and the delete in turn, so
     * each elapsed time is measured from its own stage.
     */
    private long mMeasureStartTime;

    /**
     * True while an update is running. It is volatile because the UI thread, download threads and
     * callbacks all write it. The close button is ignored while it is true, and the master monitor
     * loop stops when it turns false.
     */
    private volatile boolean mNowProcessing;

    /**
     * Elapsed milliseconds for download, insert and delete. regPastTime turns them into whole
     * seconds and sends them with a tracking event.
     */
    private long mPastTimeDownload = 0;
    private long mPastTimeInsert = 0;
    private long mPastTimeDelete = 0;

    /**
     * Set only when an update completes. The dismiss listener then asks the top screen to reload
     * and clears the flag.
     */
    private boolean mFinishFlg = false;

    /**
     * Single shared instance, created when the class loads and returned by getInstance.
     */
    private static DailyUpdatePopupManager sInstance = new DailyUpdatePopupManager();

    /**
     * Callback used after a successful update to reload the top screen when the popup closes.
     */
    private ReLoadTopListener mReLoadTopListener;

    /**
     * Refresh step for the remaining-time estimate. At 0.025 the text is recomputed each time
     * another 2.5% of the bytes arrives, so at most 40 times per download.
     */
    private static final double CALC_RATE_STEPS = 0.025d;

    /**
     * Receives DownloadManager broadcasts through mReceiver. Only the overloads that carry a
     * download id do anything.
     */
    private DownloadReceiver.DownloadReceiverListener mDownloadReceiverListener = new DownloadReceiver.DownloadReceiverListener() {

        @Override
        public void onError(int errorCode, int errorReason) {

        }

        @Override
        public void onComplete(String fileName) {

        }

        // Handles the finished master download. It adds one quarter to the shared progress and
        // starts extraction into the databases directory, passing the download id so
        // onZipFileExtractSuccess can match it with mDownloadId.
        @Override
        public void onComplete(long downloadId, String fileName) {
            LogUtil.d("DailyUpdate", String.format("onComplete download id:%d, file:%s", downloadId, fileName));

            // In a combined update the bar is split into quarters: master download, master
            // extraction, daily download and daily extraction each add 25, so a value of 50 means
            // two stages are done.
            mProgress += 25;
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mTvAuctionDownloadHeader.setText(R.string.on_update);
                    mProgressAuctionDownload.setProgress(mProgress);
                    LogUtil.d("DailyUpdate", String.format("Progress=%d", mProgress));
                }
            });

            zipFileExtractor = new ZipFileExtractor(mMainActivity, DailyUpdatePopupManager.this);
            // The extractor writes into this directory, so it is created first if it does not
            // exist yet.
            File dataDir = new File(mMainActivity.getApplicationInfo().dataDir + "/databases");
            if (dataDir.exists() == false) {
                dataDir.mkdirs();
            }
            LogUtil.d("DailyUpdateDb","dataDir=" + dataDir);
            // Parameter order the extractor expects: zip path, destination directory, and the
            // download id as text.
            String[] params = new String[3];
            params[0] = fileName;
            params[1] = dataDir.getPath();
            params[2] = String.valueOf(downloadId);
            zipFileExtractor.execute(params);
        }

        @Override
        public void onError(long downloadId, int errorCode, int errorReason) {
            // A failed master download stops processing so the close button works again. It then
            // asks the server for an error code and shows the failure text.
            LogUtil.d("DailyUpdate", String.format("onError download id:%d, status:%d reason:%d",
                    downloadId, errorCode, errorReason));

            mNowProcessing = false;
            checkResponse(mMasterUrl);
            showError();
        }
    };

    /**
     * Private so that only the shared instance exists.
     */
    private DailyUpdatePopupManager() {

    }

    /**
     * Returns the shared instance, creating it only if the static field is null.
     */
    public static DailyUpdatePopupManager getInstance() {
        if (sInstance == null) {
            sInstance = new DailyUpdatePopupManager();
        }
        return sInstance;
    }

    /**
     * Stores the activity, anchor view, last update time and reload listener, and registers the
     * download receiver. showPopUp's dismiss listener unregisters that same receiver.
     */
    public void init(MainActivity activity, View view, long dateTime,
            ReLoadTopListener listener) {
        mMainActivity = activity;
        mView = view;
        // Milliseconds of the last auction update. setupCalendar builds the list of expected files
        // starting from the day after it.
        mUpdateDateTime = new Date(dateTime);
        mReLoadTopListener = listener;

        // The listener is attached before registration so the first broadcast already reaches it.
        // The dismiss listener detaches it again.
        mReceiver.setListener(mDownloadReceiverListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mMainActivity.registerReceiver(mReceiver, intentFilter);
    }


    /**
     * Builds and shows the popup and starts the ticket check. Nothing happens when init has not
     * set the activity.
     */
    public void showPopUp() {
        if (mMainActivity != null) {
            TrackEvent.trackEvent("DAIRYUPDATE_OPEN");

            View view = LayoutInflater.from(mMainActivity).inflate(
                    R.layout.fragment_daily_update, null);
            view.setKeepScreenOn(true);
            // The popup is sized to the whole display so it covers the screen.
            Display display = mMainActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            int width = size.x;
            int height = size.y;

            TextView closeButton = (TextView) view.findViewById(R.id.popup_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The close button only works when no update is in progress. showError and
                    // completion clear mNowProcessing so the popup can be closed afterwards.
                    if (mDailyUpdatePopupWindow.isShowing()) {
                        if ( mNowProcessing == false ) {
                            // ダウンロード中ではないのでとじる
                            mDailyUpdatePopupWindow.dismiss();
                        }
                    }
                }
            });

            // Created focusable, with outside touches disabled below, so only the buttons close it
            // while an update may run.
            mDailyUpdatePopupWindow = new PopupWindow(view, width, height, true);
            // Sets the inflated layout's background to alpha 180 of 255, which lets the screen
            // behind show through partly.
            view.getBackground().setAlpha(180);
            mDailyUpdatePopupWindow.setBackgroundDrawable(null);
            mDailyUpdatePopupWindow.setOutsideTouchable(false);
            // Order on dismiss: refresh the top screen's update count, cancel any download or
            // extraction, detach and unregister the receiver, then reload the top screen if the
            // update finished.
            mDailyUpdatePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    LogUtil.d("DailyUpdate", "DailyUpdatePopupWindow.dismiss");

                    if ( mMainActivity != null ) {
                        Fragment fragment = mMainActivity.getFragmentManager()
                                .findFragmentByTag("TopFragment");
                        if ( fragment != null ) {
                            ((TopFragment) fragment).checkAuctionUpdateCount();
                        }
                    }

                    // ダウンロードしていたら、キャンセルする
                    cancelDownload();

                    // The listener is cleared before unregistering so a late callback finds no
                    // listener.
                    mReceiver.setListener(null);
                    mMainActivity.unregisterReceiver(mReceiver);

                    // 終了処理
                    if ( mFinishFlg ) {
                        // 画面を再読込する
                        if ( mReLoadTopListener != null ) {
                            mReLoadTopListener.reLoadTop();
                        }
                        mFinishFlg = false;
                    }
                }
            });
            // Shown before the child views are looked up. The ticket check results then update
            // those views.
            mDailyUpdatePopupWindow.showAtLocation(mView, Gravity.CENTER, 0, 20);

            // Process表示用のViewを取得
            getProgressBarAndMessageView(view);

            mBtnUpdate = (Button) view.findViewById(R.id.btn_update);

            // The ticket check answers through onCheckTicketSuccess or onCheckTicketError on this
            // instance.
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.setCheckTicketListener(this);
            loginManager.checkTicket();
        }
    }

    /**
     * Looks up the status views, fills in the last update date from preferences, and hides the
     * progress parts until an update starts.
     */
    private void getProgressBarAndMessageView(View view) {
        mTvLastUpdateDate = (TextView) view.findViewById(R.id.tv_auction_update);
        // getLastUpdate gives the stored date as yyyy/MM/dd, or dashes when none has been stored.
        mTvLastUpdateDate.setText( mMainActivity.getString(R.string.last_update) + getLastUpdate() );

        mTvAuctionDownloadHeader = (TextView) view.findViewById(R.id.tv_auction_download_header);
        mProgressAuctionDownload = (ProgressBar) view.findViewById(R.id.pg_auction_download);
        mTvAuctionDownload = (TextView) view.findViewById(R.id.tv_auction_download_message);
        mBtnFinish = (Button) view.findViewById(R.id.button_dailypudate_finish);

        // 初期表示
        mTvAuctionDownload.setText("-/-");
        // Header, bar and message stay hidden until the update button is tapped or showTopMessage
        // shows the header.
        mTvAuctionDownloadHeader.setVisibility(View.GONE);
        mProgressAuctionDownload.setVisibility(View.GONE);
        mTvAuctionDownload.setVisibility(View.GONE);

        // [ダウンロードの終了]処理
        mBtnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDailyUpdatePopupWindow.dismiss();
            }
        });
    }

    // mTvAuctionDownloadとmProgressAuctionDownloadの表示
    private void showProgressBarAndMessageView() {
        mProgressAuctionDownload.setVisibility(View.VISIBLE);
        mTvAuctionDownload.setVisibility(View.VISIBLE);
    }

    /**
     * Works out the first date to request and the list of daily file names expected from the
     * server. It runs on the thread that delivers the ticket-check success.
     */
    public void setupCalendar() {
        //---------------------------------------------------------------------------------
        // カレンダーの準備
        //---------------------------------------------------------------------------------
        Calendar calToday = Calendar.getInstance();
        Calendar calLastUpdate = Calendar.getInstance();

        // Starts from the last update time and moves one day forward, so the day already loaded is
        // not requested again.
        calLastUpdate.setTime(mUpdateDateTime);
        // 最終更新日+1にする
        calLastUpdate.add(Calendar.DATE, 1);

        // Sent to the server as startTakeYmd in the POST body, formatted as yyyyMMdd.
        mStartTakeYmd = String.format(Locale.getDefault(),
                "%04d%02d%02d", calLastUpdate.get(Calendar.YEAR),
                calLastUpdate.get(Calendar.MONTH) + 1, calLastUpdate.get(Calendar.DATE));
        LogUtil.d("DailyUpdateDb", "" + calLastUpdate.get(Calendar.YEAR)
                + (calLastUpdate.get(Calendar.MONTH)+1)
                + calLastUpdate.get(Calendar.DATE));
        // Each pass adds one day's file name while that day's time is still before now. With a
        // last update at midnight of day D and now at 10:00 on day D+3, names for D+1, D+2 and D+3
        // are added.
        mListFileName = new ArrayList<String>();
        while (calToday.compareTo(calLastUpdate) > 0) {
            String fname = String.format(Locale.getDefault(), DAILY_FILE_FORMAT,
                    calLastUpdate.get(Calendar.YEAR),
                    calLastUpdate.get(Calendar.MONTH) + 1,
                    calLastUpdate.get(Calendar.DATE));
            mListFileName.add(fname);
            calLastUpdate.add(Calendar.DATE, 1);
        }

        // mFileCount starts as the number of expected days. The download thread later replaces it
        // with the zip's entry count.
        if (mListFileName != null) {
            mFileCount = mListFileName.size();
        }
        LogUtil.d("DailyUpdate", "startTakeYmd=" + mStartTakeYmd);
    }

    /**
     * Starts the POST download of the daily zip. In a combined update it runs after the master
     * download has been queued.
     */
    private void startDownload() {
        //---------------------------------------------------------------------------------
        // ここにダウンロードファイルをポストして取得できるようにする
        //---------------------------------------------------------------------------------
        doPostAndDownloadDailyFiles();
    }
    /**
     * Post送信してZipファイルをダウンロード
     */
    @SuppressLint("DefaultLocale")
    private void doPostAndDownloadDailyFiles() {
        // Resets the daily progress state and marks the update as running. A worker thread then
        // POSTs the start date, ticket and Android ID, saves the response body as a zip under the
        // app's external downloads directory, and starts extraction with id 1. Errors are reported
        // through showError.
        mProgressAuctionDownload.setProgress(0);
        mDailyDownloadedKb = 0;
        mDailyTotalKb = 0;
        mProgress = 0;
        mCalcedRate = 0.0;

        // Start time for both the rate estimate and the download time sent by regPastTime.
        mMeasureStartTime = System.currentTimeMillis();
        mNowProcessing = true;
        mTvAuctionDownloadHeader.setText(R.string.now_down_file);

        new Thread(new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {
                // Shown until enough bytes have arrived for the first estimate.
                String restText = "残り時間計算中...";

                URL url = null;
                try {
                    url = new URL("https://api.auction-data.example/dlpapi/webapp/dataDownloadApi.php");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // The ticket and Android ID are URL-encoded because they go into a form-encoded
                // body. The start date is plain digits and goes in unencoded.
                String ticketId = AppConfig.getInstance().getTicket();
                String encodedTicketId = "";
                try {
                    encodedTicketId = java.net.URLEncoder.encode(ticketId, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // Android ID を取得する
                String udid = Settings.Secure.getString(mMainActivity.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
                // Stays empty if encoding fails, and the request is then sent with an empty udid
                // value.
                String encodedUdid = "";
                try {
                    encodedUdid = java.net.URLEncoder.encode(udid, "UTF-8");
                    LogUtil.d("DailyUpdate", encodedUdid);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                try {
                    mHttpURLConnection = (HttpURLConnection) url.openConnection();
                    mHttpURLConnection.setRequestMethod("POST");
                    mHttpURLConnection.setDoOutput(true);
                    mHttpURLConnection.setDoInput(true);
                    mHttpURLConnection.setUseCaches(false);
                    // Connect and read each time out after 60 seconds. A timeout lands in the
                    // SocketTimeoutException handler and shows the failure text.
                    mHttpURLConnection.setConnectTimeout(1000 * 60);
                    mHttpURLConnection.setReadTimeout(1000 * 60);

                    // The request body is written after connect. The header fields are only read
                    // after the writer is closed, so the server has the whole body first.
                    mHttpURLConnection.connect();

                    mOutputStreamWriter =
                            new OutputStreamWriter(mHttpURLConnection.getOutputStream());
                    mBufferedWriter = new BufferedWriter(mOutputStreamWriter);

                    if (encodedTicketId != null && encodedUdid != null) {
                        // Form body with fileload fixed at 1. mStartTakeYmd comes from
                        // setupCalendar, which therefore has to run before the button is tapped.
                        String parameter = String.format("fileload=%s&startTakeYmd=%s&ticketId=%s&udid=%s",
                                "1", mStartTakeYmd, encodedTicketId, encodedUdid);

                        mBufferedWriter.write(parameter);
                        mBufferedWriter.flush();

                        mBufferedWriter.close();
                        mOutputStreamWriter.close();

                        String fileName = "";
                        int fileSize = 0;
                        int fileSizeDownloaded = 0;
                        // Scans the response headers. Content-Disposition gives the file name,
                        // Content-size or Content-Length gives the byte count (whichever comes
                        // later in the map wins), and end_take_ymd is kept for regDateTime.
                        for (Map.Entry<String, List<String>> entry
                                : mHttpURLConnection.getHeaderFields().entrySet()) {
                            if (entry.getKey() != null ) {
                                if (entry.getKey().equals("Content-Disposition")) {
                                    List<String> value = entry.getValue();
                                    if (!value.isEmpty() && !value.get(0).trim().equals("")) {
                                        String disposition = value.get(0);
                                        // Takes the text between the first and last double quote.
                                        // For attachment; filename="d.zip" the result is d.zip.
                                        fileName = disposition.substring(disposition.indexOf("\"")+1,
                                                disposition.lastIndexOf("\""));
                                        LogUtil.d("DailyUpdate", "file name=" + fileName);
                                    }
                                } else if (entry.getKey().equalsIgnoreCase("Content-size")) {
                                    List<String> value = entry.getValue();
                                    if (!value.isEmpty() && !value.get(0).trim().equals("")) {
                                        // Integer.parseInt throws NumberFormatException on a
                                        // non-numeric value, and none of the catch blocks below
                                        // handles that exception.
                                        fileSize = Integer.parseInt(value.get(0).trim());
                                        LogUtil.d("DailyUpdate", String.format("file size=%d", fileSize));
                                    }
                                } else if (entry.getKey().equalsIgnoreCase("Content-Length")) {
                                    List<String> value = entry.getValue();
                                    if (!value.isEmpty() && !value.get(0).trim().equals("")) {
                                        fileSize = Integer.parseInt(value.get(0).trim());
                                        LogUtil.d("DailyUpdate", String.format("file size=%d", fileSize));
                                    }
                                } else if (entry.getKey().equals("end_take_ymd")) {
                                    List<String> value = entry.getValue();
                                    if (!value.isEmpty() && !value.get(0).trim().equals("")) {
                                        // Kept so regDateTime can store it as the new last update
                                        // date once the whole update succeeds.
                                        mEndTakeYmd = value.get(0).trim();
                                        LogUtil.d("DailyUpdate", String.format("end_take_ymd=%s", mEndTakeYmd));
                                    }
                                }
                            }
                            LogUtil.d("DailyUpdate", String.format("Key:%s Value:%s", entry.getKey(), entry.getValue()));
                        }

                        // Downloads go to the app's own external directory. removeFiles later
                        // deletes zip and text files there.
                        String extDir = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
                        // An absent Content-Disposition leaves the name empty, so the zip is saved
                        // as temp.zip.
                        if (fileName !=null && fileName.equals("") ) {
                            fileName = "temp.zip";
                        }
                        // getName keeps only the last path part of the server-supplied name.
                        File zipFile = new File(extDir, new File(fileName).getName());
                        // The canonical path check throws IOException for any name that would
                        // resolve outside the downloads directory. The handler below then shows
                        // the failure text.
                        if (!zipFile.getCanonicalPath().startsWith(
                                new File(extDir).getCanonicalPath() + File.separator)) {
                            throw new IOException("invalid file name: " + fileName);
                        }

                        mInputStream = mHttpURLConnection.getInputStream();
                        mBufferedInputStream = new BufferedInputStream(mInputStream);
                        mBufferedOutputStream = new BufferedOutputStream(new FileOutputStream(zipFile));

                        // The body is copied in 8 KB chunks. Progress is recalculated after each
                        // chunk.
                        byte buffer[] = new byte[8192];
                        int len = -1;

                        while ((len = mBufferedInputStream.read(buffer)) != -1) {
                            mBufferedOutputStream.write(buffer, 0, len);

                            // 進捗の計算
                            fileSizeDownloaded += len;
                            double downloadProgress = (double) fileSizeDownloaded / fileSize * 100.0f;
                            long timeTaken = System.currentTimeMillis() - mMeasureStartTime;
                            // byte/sec
                            double downloadRate = (double) fileSizeDownloaded / (timeTaken / 1000.0);

                            // Recalculates the estimate only after another 2.5% has arrived. For a
                            // 1,000,000-byte file, the first estimate comes after 25,000 bytes,
                            // the next after 50,000, and so on.
                            if ((fileSizeDownloaded > 0) && (fileSize > 0)
                                    && fileSizeDownloaded > (int) (fileSize * (mCalcedRate + CALC_RATE_STEPS)) ) {

                                mCalcedRate += CALC_RATE_STEPS;

                                // Remaining bytes divided by the average rate. For example,
                                // 600,000 bytes left at 2,000 bytes per second gives 300 seconds,
                                // shown as 5 minutes 0 seconds.
                                double restSec = (fileSize - fileSizeDownloaded) / downloadRate;
                                if (restSec > 0) {
                                    // Over an hour shows hours and minutes. For example, 4,000
                                    // seconds becomes 1 hour 6 minutes.
                                    if (restSec > 60 * 60) {
                                        restText = String.format("残り時間 約%d時間%d分",
                                                (int) restSec / (60 * 60), ((int) restSec % (60 * 60)) / 60);
                                    } else if (restSec > 60) {
                                        restText = String.format("残り時間 約%d分%d秒",
                                                (int) restSec / 60, (int) restSec % 60);
                                    } else {
                                        restText = String.format("残り時間 約%d秒", (int) restSec);
                                    }
                                }
                            }

                            // A daily-only update shows the byte progress directly. A combined
                            // update only records the daily quarter share in mProgress through
                            // calcProgress.
                            if (mNowCalendar.get(Calendar.MONTH) == mLastUpdCalendar.get(Calendar.MONTH)) {
                                showDownloadProgress(fileSizeDownloaded, fileSize, restText);
                            } else {
                                calcProgress(fileSizeDownloaded, fileSize);
                            }
                        }
                        mBufferedInputStream.close();
                        mBufferedOutputStream.close();

                        // 最終的な進捗率をセットする
                        if ((fileSize > 0) && (fileSizeDownloaded > 0) && (fileSizeDownloaded >= fileSize)) {
                            // The completion text is set only in a daily-only update. In a
                            // combined update the header and bar keep following the extraction
                            // stages.
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mNowCalendar.get(Calendar.MONTH) == mLastUpdCalendar.get(Calendar.MONTH)) {
                                        mTvAuctionDownload.setText(R.string.now_complete);
                                        mTvAuctionDownloadHeader.setText(R.string.on_update);
                                    }
                                }
                            });

                            // Extraction starts only when a known size has been fully received.
                            // Otherwise the thread ends here without extracting.
                            mPastTimeDownload = System.currentTimeMillis() - mMeasureStartTime;
                            //----------------------------------------------------------------------
                            // zipファイルを解凍する
                            //----------------------------------------------------------------------
                            final ZipFileExtractor extractor = new ZipFileExtractor(mMainActivity, DailyUpdatePopupManager.this);
                            // Stored in the field so cancelDownload can cancel this extraction.
                            zipFileExtractor = extractor;
                            // The extractor writes the text files next to the database files, so
                            // the directory must exist first.
                            File dataDir = new File(mMainActivity.getApplicationInfo().dataDir + "/databases");
                            if (dataDir.exists() == false) {
                                // データフォルダが存在しない場合は、作成しておく
                                dataDir.mkdirs();
                            }
                            // zipFile.isFile() is false when no file was written, and then no
                            // extraction is started.
                            if (zipFile.isFile()) {
                                // zipファイルの解凍
                                ZipFile tempZipFile = new ZipFile(zipFile);
                                // The target count becomes the number of entries in the zip.
                                // onZipFileExtractSuccess starts the insert once mExtractedCount
                                // reaches it.
                                mFileCount = tempZipFile.size();
                                tempZipFile.close();
                                LogUtil.d("DailyUpdate",
                                        String.format("zip file contains %d files", mFileCount));

                                final String[] params = new String[3];
                                params[0] = zipFile.getPath();
                                params[1] = dataDir.getPath();
                                // The fixed id 1 marks this as the daily extraction, separate from
                                // the DownloadManager id used for the master.
                                params[2] = "1";

                                // Extraction is started from the UI thread, and the bar is reset
                                // there so the extraction and insert stages start from zero.
                                mMainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        extractor.execute(params);

                                        mProgressAuctionDownload.setProgress(0);
                                    }
                                });
                            }
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // All three network failure types show the same failure text, and the finally
                    // block still releases the connection.
                    e.printStackTrace();
                    showError();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                    showError();
                } catch (IOException e) {
                    e.printStackTrace();
                    showError();
                } finally {
                    // close streams, disconnect existing HTTP url connection.
                    try {
                        // Also runs after cancelDownload has already closed these streams from its
                        // own thread.
                        if (mInputStream != null) {
                            mInputStream.close();
                        }
                        if (mBufferedInputStream != null) {
                            mBufferedInputStream.close();
                        }
                        if (mBufferedOutputStream != null) {
                            mBufferedOutputStream.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (mHttpURLConnection != null) {
                        mHttpURLConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    // 骨太のプログレスバーと進捗(%)の計算
    private void calcProgress(int sizeDownloaded, int sizeTotal) {
        // Used during combined updates. It stores the daily download's KB counts and its quarter
        // share of the bar. For example, 50% downloaded gives mProgress 12.
        double downloadProgress = (double) sizeDownloaded / sizeTotal * 100.0f;
        mDailyDownloadedKb = sizeDownloaded / 1024;
        mDailyTotalKb = sizeTotal / 1024;
        mProgress = (int) (downloadProgress / 4);

    }

    // 骨太のプログレスバーとテキストの表示
    private void showDownloadProgress(final int sizeDownloaded, final int sizeTotal,
                                      final String restText) {
        // Updates the bar and the text on the UI thread. It is called from both the daily download
        // thread and the master monitor thread.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The month comparison is made again when the runnable runs, and a daily-only
                // update shows the full percentage on the bar.
                if (mNowCalendar.get(Calendar.MONTH) == mLastUpdCalendar.get(Calendar.MONTH)) {
                    // 数字表示用
                    double downloadProgress = (double) sizeDownloaded / sizeTotal * 100.0f;
                    mProgressAuctionDownload.setProgress((int) downloadProgress);
                    // For example, 512,000 of 1,024,000 bytes with the current estimate shows
                    // 500KB/1000KB (50.0%) on one line and the remaining time below it.
                    mTvAuctionDownload.setText(String.format("%dKB/%dKB (%.1f%%)\n%s",
                            sizeDownloaded / 1024, sizeTotal / 1024, downloadProgress, restText));
                    LogUtil.d("DailyUpdate", String.format("%dKB/%dKB", sizeDownloaded / 1024, sizeTotal / 1024));
                } else {
                    // 数字表示用
                    double downloadProgress = (double) sizeDownloaded / sizeTotal * 100.0f;
                    // A combined update adds a quarter of this download's percentage to the stages
                    // already done. At 40% with mProgress 25 the bar shows 35. The int cast
                    // applies before the division, so 39.9% adds 9.
                    mProgressAuctionDownload.setProgress((int) downloadProgress / 4 + mProgress);
                    mTvAuctionDownload.setText(String.format("%dKB/%dKB (%.1f%%)\n%s",
                            sizeDownloaded / 1024, sizeTotal / 1024, downloadProgress, restText));
                    // The log line adds the stored daily KB counts to the current ones.
                    LogUtil.d("DailyUpdate", String.format("%dKB/%dKB",
                            (mDailyDownloadedKb + (sizeDownloaded / 1024)), (mDailyTotalKb + (sizeTotal / 1024))));
                }
            }
        });
    }

    @Override
    public void onZipFileExtractSuccess() {

    }

    /**
     * Counts the extracted daily files and advances the combined-update stage flags. When the
     * count and flags allow it, it starts the insert and delete on a new thread. The download id
     * tells master from daily.
     */
    @Override
    public void onZipFileExtractSuccess(int downloadId) {
        LogUtil.d("DailyUpdate", String.format("onZipFileExtractSuccess. download id:%d", downloadId));

        // Cleared because this extraction has ended, so cancelDownload does not cancel a finished
        // task.
        zipFileExtractor = null;

        // ZIP解凍処理を行ったファイルを全件チェックする
        File dataDir = new File(mMainActivity.getApplicationInfo().dataDir + "/databases");
        // Every matching name is appended to mListFileName after the names from setupCalendar.
        // doInsertDB reads only the first mFileCount entries of that list.
        if (dataDir != null && dataDir.exists() == true) {
            if (dataDir.isDirectory()) {
                for (File f : dataDir.listFiles()) {
                    // Only names of the form MV_DL_AUCTION_ followed by eight digits and .txt are
                    // counted, so database files in the same directory are ignored.
                    if (f.isFile() && f.getName().matches("^MV_DL_AUCTION_[0-9]{8}\\.txt$")) {
                        mExtractedCount++;
                        mListFileName.add(f.getName());
                        LogUtil.d("DailyUpdate", f.getName());
                        LogUtil.d("DailyUpdate", String.format("%d txt files found", mExtractedCount));
                    }
                }
            }
        }

        // The month comparison is the same one used by the update button, so a daily-only update
        // skips the stage flags entirely.
        boolean sameMonth = mNowCalendar.get(Calendar.MONTH) == mLastUpdCalendar.get(Calendar.MONTH);
        if (!sameMonth) {
            // The master extraction adds its quarter, fixes the place master coordinates and
            // records today as the master update date, all on the callback's thread.
            if ( downloadId == mDownloadId) {
                mMasterUnZip = true;
                mProgress += 25;
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTvAuctionDownload.setText("");
                        mProgressAuctionDownload.setProgress(mProgress);
                    }
                });
                updatePlaceMaster();
                regMasterDownloadDate();
            } else {
                // Any other id in a combined update counts as the daily extraction finishing.
                mDailyUnZip = true;
                mProgress += 25;
                mMainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mProgressAuctionDownload.setProgress(mProgress);
                        LogUtil.d("DailyUpdate", String.format("Progress=%d", mProgress));
                    }
                });
            }
        }

        // 月次更新ではマスタと日次のどちらが先に展開し終えても、両方済んだらInsertする
        if (mExtractedCount >= mFileCount && (sameMonth || (mMasterUnZip && mDailyUnZip))) {
            // Reached once the extracted count reaches mFileCount and, in a combined update, both
            // zips are extracted. The order of the two extractions does not matter.
            LogUtil.d("DailyUpdate", "all files extracted");

            // Insertする
            new Thread(new Runnable() {
                // The database work runs on its own thread so the callback thread is not blocked
                // by the insert and delete.
                @Override
                public void run() {
                    // Insertに失敗したら削除・更新日の登録はせず、失敗を表示する
                    if (doInsertDB()) {
                        // Old rows are deleted, and the date and timings recorded, only after a
                        // successful insert.
                        doDeleteDB();
                    } else {
                        showError();
                    }
                }
            }).start();
        }
    }

    @Override
    public void onZipFileExtractError() {

    }

    @Override
    public void onZipFileExtractError(int downloadId) {
        LogUtil.d("DailyUpdate", String.format("onZipFileExtractError. download id:%d", downloadId));

        // Processing is cleared so the close button works again while the error is shown.
        zipFileExtractor = null;
        mNowProcessing = false;

        // Id 1 is the daily extraction and uses mDataUrl for the error check. Any other id uses
        // the master URL.
        if ( downloadId == 1 ) {
            checkResponse(mDataUrl);
        } else {
            checkResponse(mMasterUrl);
        }

        // The failure text is shown, then all downloaded and extracted files are removed so the
        // next attempt starts clean.
        showError();

        removeFiles();
    }

    /**
     * Posts the failure text to the UI thread. Worker threads and callbacks can therefore call it.
     */
    private void showError() {

        LogUtil.d("DailyUpdate", "showError");

        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared on the UI thread together with the message, so a close tap after the
                // message appears is accepted.
                mNowProcessing = false;  // ×で閉じられるようにする
                mTvAuctionDownload.setText(R.string.update_failed);
            }
        });
    }
//------------------------------------------------------------------------------
// データベースファイルを入力します
//------------------------------------------------------------------------------
    // DBへの挿入
    @SuppressLint("DefaultLocale")
    private boolean doInsertDB() {

        // Inserts every valid line of the first mFileCount listed text files into Auction.dldb in
        // the databases directory. It uses one transaction and one compiled statement, and returns
        // true only when that transaction was marked successful.
        mNowTxtFileIndex = 0;
        mMeasureStartTime = System.currentTimeMillis();

        String path = mMainActivity.getApplicationInfo().dataDir + "/databases";
        File dataDir = new File(path);
        File auctionDBFile = new File(dataDir, "Auction.dldb");

        LogUtil.d("DailyUpdateDb", "doInsertDB");

        // The helper is built with the full path, so Auction.dldb is opened in the app's databases
        // directory.
        DbOpenHelper dbOpen =
                new DbOpenHelper(mMainActivity.getApplicationContext(), auctionDBFile.getPath(),
                        null, DbOpenHelper.DB_VERSION);

        // The counter starts at 0 of mFileCount before any file is read.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mTvAuctionDownloadHeader.setText("データ更新中...");
                mTvAuctionDownload.setText(
                        String.format("%d/%d", mNowTxtFileIndex, mFileCount));
            }
        });

        SQLiteDatabase db = null;
        SQLiteStatement stmt = null;
        // Stays false unless the loop finishes and the transaction is marked successful. The
        // caller then skips the delete and shows an error.
        boolean inserted = false;
        try{
            // Opening the database or compiling the statement can throw SQLiteException. That
            // skips the whole loop and returns false.
            db = dbOpen.getWritableDatabase();
            db.beginTransaction();

            // The statement has 31 placeholders, in the same column order as the fields on each
            // text line.
            stmt = db.compileStatement(
                    "INSERT INTO auction ("
                            + "auc_id,"
                            + "place_cd,"
                            + "open_date,"
                            + "car_cd,"
                            + "door_nm,"
                            + "type_nm,"
                            + "exhaust_nm,"
                            + "grade_cd,"
                            + "option_s,"
                            + "comnt2_nm,"
                            + "color_nm,"
                            + "k_color_cd,"
                            + "inspect_nm,"
                            + "distance_num,"
                            + "syear_num,"
                            + "tyear_num,"
                            + "dealer_cd,"
                            + "a_value_nm,"
                            + "price_num,"
                            + "start_price_num,"
                            + "left_hand,"
                            + "yonku,"
                            + "roof,"
                            + "kawa,"
                            + "navi,"
                            + "alumi_num,"
                            + "full_aero,"
                            + "diesel,"
                            + "a_ryusatsu_flg,"
                            + "i_value,"
                            + "tokki"
                            + ") VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,"
                            + "?,?,?,?,?,?,?,?,?,?);"
            );

            // Reads files by list position. Names from setupCalendar come first, then names added
            // after extraction.
            for (int index = 0; index < mFileCount; index++) {
                File txtFile = new File(dataDir, mListFileName.get(index));

                LogUtil.d("DailyUpdate",
                        String.format("%s, exists:%s", txtFile.getPath(), txtFile.exists()));
                if (txtFile != null) {
                    // Missing or unreadable files are skipped without stopping the loop or
                    // counting toward the progress.
                    if (txtFile.exists() && txtFile.isFile() && txtFile.canRead()) {
                        FileReader in = null;
                        BufferedReader bufferedReader = null;
                        try {
                            in = new FileReader(txtFile);
                            bufferedReader = new BufferedReader(in);
                            String line = "";
                            // Each line is one auction row. The file handles are closed only after
                            // the whole file has been read.
                            while ((line = bufferedReader.readLine()) != null) {

                                // The limit of -1 keeps trailing empty fields, so a|b| gives three
                                // fields, not two.
                                String[] seps = line.split("\\|", -1);

                                // Only lines with exactly 31 fields are inserted. Shorter or
                                // longer lines are dropped without any message.
                                if (seps != null && seps.length == 31) {
                                    // All values are bound as text, and SQLite applies each
                                    // column's type affinity.
                                    stmt.bindAllArgsAsStrings(seps);
                                    // A failing row is logged and skipped, so one bad row does not
                                    // end the file or the transaction.
                                    try {
                                        stmt.execute();
                                    } catch (Throwable e) {
                                        e.printStackTrace();
                                    } finally {
                                        // Bindings are cleared after every row so no value carries
                                        // over to the next one.
                                        stmt.clearBindings();
                                    }
                                }
                            }
                            bufferedReader.close();
                            in.close();

                            // Counted only after a file has been read completely. An exception
                            // inside the file skips the counter and the progress update.
                            mNowTxtFileIndex ++;

                            // For example, after 2 of 5 files the bar shows 40 and the text shows
                            // 2/5.
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    mProgressAuctionDownload.
                                            setProgress(mNowTxtFileIndex * 100 / mFileCount);
                                    mTvAuctionDownload.
                                            setText(String.format("%d/%d", mNowTxtFileIndex, mFileCount));
                                }
                            });

                            LogUtil.d("DailyUpdate",
                                    String.format("%d/%d", mNowTxtFileIndex, mFileCount));

                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (SQLException e) {
                            e.printStackTrace();
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Reached even if single rows or files failed, because those errors are caught inside
            // the loop.
            db.setTransactionSuccessful();
            inserted = true;
        } catch (SQLiteDatabaseLockedException e) {
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            // Closing order: statement, transaction, database, helper. endTransaction commits only
            // if setTransactionSuccessful was called, and otherwise rolls the inserts back.
            if (stmt != null) {
                stmt.close();
            }
            if (db != null) {
                db.endTransaction();
                LogUtil.d("DailyUpdate", "doInsertDB endTransaction");
                db.close();
            }
            if (dbOpen != null) {
                dbOpen.close();
            } 
            // The insert time is recorded even on failure.
            mPastTimeInsert = System.currentTimeMillis() - mMeasureStartTime;
        }
        // Read by the insert thread in onZipFileExtractSuccess to choose between doDeleteDB and
        // showError.
        return inserted;
    }

//------------------------------------------------------------------------------
// データベースファイルから削除します
//------------------------------------------------------------------------------
    // DBから削除
    @SuppressLint("DefaultLocale")
    private void doDeleteDB() {
        // Deletes auction rows whose open date is at or before thirteen months ago. It then
        // finishes the update on the UI thread: it stores the new date, sends the timings, removes
        // files and unlocks the popup.
        mMeasureStartTime = System.currentTimeMillis();

        LogUtil.d("DailyUpdateDb","In doDeleteDB");
        String path = mMainActivity.getApplicationInfo().dataDir + "/databases";
        File dataDir = new File(path);
        File auctionDBFile = new File(dataDir, "Auction.dldb");

        // The cutoff counts from the current time, not from the downloaded data's end date.
        final Calendar cal = Calendar.getInstance();

        Date date;
        date = cal.getTime();
        // Thirteen calendar months before now. The milliseconds are divided by 1000 below, so
        // open_date is compared as Unix seconds.
        Date agoDate = date13MonthAgoOfDate(date);
        LogUtil.d("DailyUpdateDb","agoDate=" +agoDate.getTime());

        // Uses the same Auction.dldb path as doInsertDB.
        DbOpenHelper dbOpen =
                new DbOpenHelper(mMainActivity.getApplicationContext(), auctionDBFile.getPath(), null, DbOpenHelper.DB_VERSION);
        SQLiteDatabase db = null;
        // The cutoff is a number formatted into the SQL, so no binding is needed.
        String sql =
                String.format("DELETE FROM auction WHERE open_date <= %d;", agoDate.getTime() / 1000);
        // Delete実行
        try{
            // A failure here or in execSQL is only logged. The completion steps below still run.
            db =dbOpen.getWritableDatabase();
            db.beginTransaction();
            db.execSQL(sql);
            // Marks the delete for commit at endTransaction in the finally block.
            db.setTransactionSuccessful();
        } catch (SQLiteDatabaseLockedException e){
            e.printStackTrace();;
        } catch (SQLiteException e){
            e.printStackTrace();;
        } catch (SQLException e){
            e.printStackTrace();
        } finally {
            // The database is closed before the UI runnable is posted, so the finish steps do not
            // hold the database open.
            if (db != null) {
                db.endTransaction();
                LogUtil.d("DailyUpdate", "doDeleteDB endTransaction");
                db.close();
            }
            if (dbOpen != null) {
                dbOpen.close();
            } 
        }
        // The delete time is recorded before regPastTime reads it on the UI thread.
        mPastTimeDelete = System.currentTimeMillis() - mMeasureStartTime;
        // UIスレッドで処理を行う
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Turns off indeterminate mode so the bar shows a solid 100.
                mProgressAuctionDownload.setIndeterminate(false);
                mProgressAuctionDownload.setProgress(100);

                // 骨太の文字変更
                mTvAuctionDownloadHeader.setVisibility(View.GONE);

                // ダウンロード終了の文字を表示
                mTvAuctionDownload.setText(R.string.update_complete);

                // [ダウンロードの終了]処理
                mBtnFinish.setVisibility(View.VISIBLE);

                //最終更新日時の登録
                regDateTime();
                // Sends the three stage times as whole seconds. regDateTime runs just before it,
                // so the label refresh below reads the new date.
                regPastTime();

                // zipファイルといtxtファイルの削除を行う
                removeFiles();

                // Tells the dismiss listener to reload the top screen when the user closes the
                // popup.
                mFinishFlg = true;

                LogUtil.d("DailyUpdateDb","delete complete!");
                // Cleared only after the files are removed, so the close button stays blocked
                // until cleanup is done.
                mNowProcessing = false;
                // Re-reads the preference written by regDateTime so the label shows the new end
                // date.
                mTvLastUpdateDate.setText( mMainActivity.getString(R.string.last_update) + getLastUpdate() );

                // Shows the finished-state background on the popup window.
                mDailyUpdatePopupWindow.setBackgroundDrawable(
                        mMainActivity.getResources().getDrawable(R.drawable.popup_all_update));
                // Outside touches now close the popup, which runs the dismiss listener and its
                // reload.
                mDailyUpdatePopupWindow.setFocusable(true);
                mDailyUpdatePopupWindow.setOutsideTouchable(true);
            }
        });
    }
//------------------------------------------------------------------------------
// [ 各日付13ヶ月前の日時を取得する ]
//------------------------------------------------------------------------------
    /**
     * [ 各日付13ヶ月前の日時を取得する ]
     * @param date セットしたい日付
     * @return 13ヶ月前の日付
     **/
    private Date date13MonthAgoOfDate(final Date date){
        // Calendar handles month lengths and year changes when going back. A day that does not
        // exist in the target month is clamped, so the 31st going into a 30-day month becomes the
        // 30th.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MONTH, -13);
        return cal.getTime();
    }

//------------------------------------------------------------------------------
// 最終更新日時の取得と表示などなど
//------------------------------------------------------------------------------
    // 最終更新ダウンロード日時の登録
    private void regDateTime() {
        // Saves the end date from the download response as the new last update time. When the
        // header was missing or not in yyyyMMdd form, nothing is saved and the previous date
        // stays.
        LogUtil.d("DailyUpdate", "DailyUpdatePopupManager#regDateTime");

        if ( mEndTakeYmd != null ) {
            // end_take_ymd が有効な場合のみ
            Date endTakeDate = null;
            try {
                // The yyyyMMdd text is read as midnight of that date in the device's default time
                // zone.
                endTakeDate = new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).parse(mEndTakeYmd);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            if ( endTakeDate != null ) {
                long endTakeTime = endTakeDate.getTime();

                LogUtil.d("DailyUpdate", String.valueOf(endTakeDate));

                // Same preference file and key that getLastUpdate, checkEndTakeYmd and
                // showTopMessage read.
                SharedPreferences pref = mMainActivity.getSharedPreferences("downloaded_datetime", Activity.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();

                editor.putLong("auction_update_datetime", endTakeTime);

                // commit writes synchronously, so the label refresh right after this call sees the
                // new value.
                editor.commit();
            }
        }
    }

    private void regPastTime() {
        // Converts the fields in place with integer division, so 2,500 ms becomes 2. Repeated
        // calls would shrink them further.
        mPastTimeDownload = mPastTimeDownload / 1000;
        mPastTimeInsert = mPastTimeInsert / 1000;
        mPastTimeDelete = mPastTimeDelete / 1000;

        Map<String,String> params = new HashMap<String,String>();
        params.put("download",String.valueOf(mPastTimeDownload));
        params.put("insert",String.valueOf(mPastTimeInsert));
        params.put("delete",String.valueOf(mPastTimeDelete));

        LogUtil.d("DailyUpdateDb","download="+ mPastTimeDownload + " insert=" + mPastTimeInsert +
                    " delete=" + mPastTimeDelete);

        // The three values are sent as strings under the keys download, insert and delete.
        TrackEvent.trackEvent("DAIRYUPDATE_TIME", params);
    }

    private String getLastUpdate() {
        // 日付フォーマットの変更
        String returnDate = "";
        // Formats the stored time as yyyy/MM/dd for the Last update label.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.JAPAN);

        SharedPreferences pref = mMainActivity.
                getSharedPreferences("downloaded_datetime", Activity.MODE_PRIVATE);

        // -1 means no update has been stored yet, so dashes are shown instead of a date.
        if ( pref.getLong("auction_update_datetime", -1) != -1) {
            Date date = new Date( pref.getLong( "auction_update_datetime", 0 ) );

            returnDate = format.format(date);
        } else {
            returnDate = "----/--/--";
        }

        return returnDate;
    }
//------------------------------------------------------------------------------
// ダウンロードファイルの削除
//------------------------------------------------------------------------------
    // ダウンロードファイルの削除
    private void removeFiles() {
        // Deletes temporary files in two places: the external downloads directory and the internal
        // databases directory. It is called after completion, on cancel and after an extraction
        // error.
        LogUtil.d("DailyUpdate", "removeFiles");

        if ( mMainActivity != null ) {
            // getExternalFilesDir can return null when the storage is unavailable. Then neither
            // directory is cleaned.
            File pathExternalDir = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);

            if ( pathExternalDir != null && ( pathExternalDir == null || pathExternalDir.exists() ) ) {

                LogUtil.d("DailyUpdateDb","pathExternalDir=" + pathExternalDir);
                FilenameFilter filter = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Matches by substring, not by suffix, so a name such as x.zip.part is
                        // deleted too. .dldb files are deleted here only because this directory
                        // holds downloads.
                        return filename.contains(".txt") || filename.contains(".zip") ||filename.contains(".dldb") || filename.contains(".php");
                    }
                };
                File[] zipOrTextFiles = pathExternalDir.listFiles(filter);
                if ( zipOrTextFiles != null ) {
                    for ( File f : zipOrTextFiles ) {
                        f.delete();
                    }
                }
                // The databases directory also holds the real database files, so this filter
                // leaves out .dldb.
                String path = mMainActivity.getApplicationInfo().dataDir + "/databases";
                File pathInternalDir = new File(path);
                FilenameFilter filterDbDir = new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String filename) {
                        // Only text, zip and .php files are removed here. The extracted daily text
                        // files therefore do not pile up between updates.
                        return filename.contains(".txt") || filename.contains(".zip") || filename.contains(".php");
                    }
                };
                zipOrTextFiles = pathInternalDir.listFiles(filterDbDir);
                if ( zipOrTextFiles != null ) {
                    for ( File f : zipOrTextFiles ) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Stops an update in progress. It clears the running flag (which also ends the master monitor
     * loop), closes the network handles, cancels extraction and deletes temporary files.
     */
    private void cancelDownload() {
        mNowProcessing = false;

        // Closing runs on a new thread because network calls are not allowed on the UI thread,
        // where the dismiss listener calls this method. A blocked read in the download thread can
        // then end with an exception there.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    if (mBufferedWriter != null) {
                        mBufferedWriter.close();
                    }
                    if (mOutputStreamWriter != null) {
                        mOutputStreamWriter.close();
                    }
                    if (mInputStream != null) {
                        mInputStream.close();
                    }
                    if (mBufferedInputStream != null) {
                        mBufferedInputStream.close();
                    }
                    if (mBufferedOutputStream != null) {
                        mBufferedOutputStream.close();
                    }
                    if (mHttpURLConnection != null) {
                        mHttpURLConnection.disconnect();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();

        // Only the extractor still stored in the field is cancelled. The success and error
        // callbacks set the field to null when an extraction ends.
        if (zipFileExtractor != null) {
            zipFileExtractor.cancel(true);
        }

        // Runs right away on the caller's thread, which may be before the closing thread has
        // finished.
        removeFiles();
    }
//------------------------------------------------------------------------------
// 最終更新の日付がサーバーの終了日付と同じか確認
//------------------------------------------------------------------------------
    private void checkEndTakeYmd() {
        // Asks the server for the newest available data date and passes it to showTopMessage on
        // the UI thread. It starts from the stored last update date, formatted as yyyyMMdd.
        SharedPreferences pref = mMainActivity.getSharedPreferences("downloaded_datetime", Activity.MODE_PRIVATE);
        long datetime = pref.getLong("auction_update_datetime", -1 );
        Date updateDateTime = new Date(datetime);

        Calendar calLastUpdate = Calendar.getInstance();
        calLastUpdate.setTime(updateDateTime);
        // Final so the worker thread can use it in the POST body.
        final String startTakeYmd = String.format(Locale.getDefault(),
                "%04d%02d%02d", calLastUpdate.get(Calendar.YEAR),
                calLastUpdate.get(Calendar.MONTH) + 1, calLastUpdate.get(Calendar.DATE));

        new Thread(new Runnable() {
            @Override
            public void run() {
                URL url = null;
                try {
                    // Plain HTTP, unlike the download calls. The request carries only the start
                    // date.
                    url = new URL("http://api.auction-data.example/dlpapi/webapp/updateApi.php");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                try {
                    // Reuses the shared connection and stream fields, so cancelDownload can also
                    // close this request.
                    mHttpURLConnection = (HttpURLConnection) url.openConnection();
                    mHttpURLConnection.setRequestMethod("POST");
                    mHttpURLConnection.setDoOutput(true);
                    mHttpURLConnection.setDoInput(true);
                    mHttpURLConnection.setUseCaches(false);
                    mHttpURLConnection.setConnectTimeout(1000 * 60);
                    mHttpURLConnection.setReadTimeout(1000 * 60);

                    mHttpURLConnection.connect();

                    // Write errors are logged, and the writers are closed in finally before the
                    // response is read.
                    try {
                        mOutputStreamWriter =
                                new OutputStreamWriter(mHttpURLConnection.getOutputStream());
                        mBufferedWriter = new BufferedWriter(mOutputStreamWriter);

                        // The only form field sent is startTakeYmd.
                        String parameter = String.format("startTakeYmd=%s", startTakeYmd);
                        LogUtil.d("DailyUpdate", "checkEndTakeYmd param=" + parameter);

                        mBufferedWriter.write(parameter);
                        mBufferedWriter.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (mBufferedWriter != null) {
                            mBufferedWriter.close();
                        }
                        if (mOutputStreamWriter != null) {
                            mOutputStreamWriter.close();
                        }
                    }
                    // The response is XML encoded as Shift_JIS, read straight from the
                    // connection's stream.
                    mInputStream = mHttpURLConnection.getInputStream();
                    ArrayList<Map<String, Object>> dataList =
                            new ArrayList<Map<String, Object>>();
                    // Xml.newPullParser walks the events one at a time, and the loop stops at
                    // END_DOCUMENT.
                    XmlPullParser xmlPullParser = Xml.newPullParser();
                    xmlPullParser.setInput(mInputStream, "Shift_JIS");
                    for (int eventType = xmlPullParser.getEventType();
                         eventType != XmlPullParser.END_DOCUMENT;
                         eventType = xmlPullParser.next()) {
                        // Each event gets a fresh map, so each element becomes its own one-entry
                        // map in dataList.
                        Map<String, Object> dataMap = new HashMap<String, Object>();
                        switch (eventType) {
                            case XmlPullParser.START_TAG : // タグの先頭をみつけたとき
                                String nowTagName = xmlPullParser.getName();
                                // Every start tag other than root is stored as its name mapped to
                                // its trimmed text. nextText throws XmlPullParserException when
                                // the element has child elements.
                                if (!nowTagName.equals("root")) {
                                    dataMap.put(nowTagName, xmlPullParser.nextText().trim());
                                }
                                // HashMapの情報が空でない場合、配列に追加
                                if(dataMap != null && !dataMap.isEmpty()) {
                                    // Start tags that produced no entry, such as root, are not
                                    // added.
                                    dataList.add(dataMap);
                                }
                                break;
                            case XmlPullParser.END_TAG : // タグの末尾をみつけたとき
                                xmlPullParser.getName();
                                break;
                        }
                    }

                    LogUtil.d("DailyUpdate", dataList.toString());

                    // パースしたデータを確認
                    for (Map<?, ?> data : dataList) {
                        // Each end_take_ymd element found starts one showTopMessage call. A
                        // response without one leaves the update button unchanged.
                        if (data.containsKey("end_take_ymd")) {
                            Object value = data.get("end_take_ymd");

                            if ( value != null ) {
                                final String endTakeYmd = value.toString();
                                LogUtil.d("DailyUpdate", "end_take_ymd = " + endTakeYmd);
                                // View changes must happen on the UI thread, so the result is
                                // posted there.
                                mMainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 更新ボタンまたはメッセージを表示する
                                        showTopMessage(endTakeYmd);
                                    }
                                });
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    // Network or XML errors pass an empty string, which showTopMessage treats as
                    // nothing new and hides the button.
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTopMessage("");
                        }
                    });
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                    mMainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showTopMessage("");
                        }
                    });
                } finally {
                    if (mInputStream != null) {
                        try {
                            mInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }

                    if (mHttpURLConnection != null) {
                        mHttpURLConnection.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * Decides whether to offer the update button by comparing the stored last date, as yyyyMMdd,
     * with the server's end date. It also reloads the master and today calendars. A missing stored
     * value becomes the instant -1 ms.
     */
    private void showTopMessage(String serverEndTakeYmd) {
        SharedPreferences pref = mMainActivity.getSharedPreferences("downloaded_datetime", Activity.MODE_PRIVATE);
        long datetime = pref.getLong("auction_update_datetime", -1 );
        Date updateDateTime = new Date(datetime);

        Calendar calLastUpdate = Calendar.getInstance();
        calLastUpdate.setTime(updateDateTime);
        String savedYmd = String.format(Locale.getDefault(),
                "%04d%02d%02d", calLastUpdate.get(Calendar.YEAR),
                calLastUpdate.get(Calendar.MONTH) + 1, calLastUpdate.get(Calendar.DATE));

        LogUtil.d("DailyUpdate", String.format("savedYmd=%s, serverEndTakeYmd=%s", savedYmd, serverEndTakeYmd));

        // Also reloads mNowCalendar and mLastUpdCalendar, which the month comparison on the next
        // line reads.
        int result = checkLastMasterUpdateDate();

        // A master update is due when the stored master date is before today and in a different
        // month. Then the button is shown whenever the daily dates differ, even if the server
        // returned an empty string.
        if (!savedYmd.equals(serverEndTakeYmd) && result > 0 &&
                mNowCalendar.get(Calendar.MONTH) != mLastUpdCalendar.get(Calendar.MONTH)) {
            mBtnUpdate.setVisibility(View.VISIBLE);
            setUpdateButton();
        } else {
            // Otherwise the button appears only when the server gave a date and it differs from
            // the stored one. Equal dates or an empty answer show the up-to-date message in blue
            // instead.
            if (!(serverEndTakeYmd.equals(""))) {
                if (!(savedYmd.equals(serverEndTakeYmd))) {
                    mBtnUpdate.setVisibility(View.VISIBLE);
                    setUpdateButton();
                } else {
                    // 更新ボタン非表示
                    mBtnUpdate.setVisibility(View.GONE);
                    // The header is reused to show the up-to-date message when no update is
                    // offered.
                    mTvAuctionDownloadHeader.setVisibility(View.VISIBLE);
                    mTvAuctionDownloadHeader.setText(R.string.new_auction);
                    mTvAuctionDownloadHeader.setTextColor(
                            mMainActivity.getResources().getColor(R.color.blue));
                }
            } else {
                // 更新ボタン非表示
                mBtnUpdate.setVisibility(View.GONE);
                mTvAuctionDownloadHeader.setVisibility(View.VISIBLE);
                mTvAuctionDownloadHeader.setText(R.string.new_auction);
                mTvAuctionDownloadHeader.setTextColor(
                        mMainActivity.getResources().getColor(R.color.blue));
            }
        }
    }

    /**
     * Sets what the update button does. A tap shows the progress views and starts either the daily
     * download alone or the master download followed by the daily one.
     */
    private void setUpdateButton() {
        mBtnUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTvAuctionDownloadHeader.setVisibility(View.VISIBLE);
                showProgressBarAndMessageView();
                // The dates are loaded again at tap time, so the choice matches the current day,
                // not the time the popup opened.
                int result = checkLastMasterUpdateDate();

                // Same rule as in showTopMessage: master date before today and in another month.
                if (result > 0 && mNowCalendar.get(Calendar.MONTH) != mLastUpdCalendar.get(Calendar.MONTH)) {
                    // The master download is queued first. updateMasterDb clears both stage flags
                    // before startDownload runs.
                    updateMasterDb();
                    startDownload();

                    LogUtil.d("DailyUpdate", "update Daily and Master");
                } else {
                    // A daily-only update leaves mProgress to the daily download and the insert.
                    startDownload();

                    LogUtil.d("DailyUpdate", "update Daily");
                }

                mTvAuctionDownloadHeader.setTextColor(
                        mMainActivity.getResources().getColor(R.color.black));

                // The button is hidden so a second tap cannot start another update.
                mBtnUpdate.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Loads the stored master update time and today's time into the two shared calendars, and
     * returns their compareTo result. A positive value means today is later. When no master date
     * is stored, the value -1 ms is used, which also gives a positive result.
     */
    private int checkLastMasterUpdateDate(){
        // プリファレンスからmaster_update_datetimeを取得する
        SharedPreferences pref = mMainActivity.getSharedPreferences("downloaded_datetime", Activity.MODE_PRIVATE);
        long datetime = pref.getLong("master_update_datetime", -1 );
        Date updateDateTime = new Date(datetime);

        mLastUpdCalendar = Calendar.getInstance();
        mLastUpdCalendar.setTime(updateDateTime);

        LogUtil.d("DailyUpdate", "Master Last Update " + String.format("%04d%02d%02d", mLastUpdCalendar.get(Calendar.YEAR), mLastUpdCalendar.get(Calendar.MONTH) + 1,mLastUpdCalendar.get(Calendar.DATE)));

        // 今日の日付を取得する
        Date today = new Date();
        mNowCalendar = Calendar.getInstance();
        mNowCalendar.setTime(today);

        // Today comes from the current clock, so the comparison is made fresh on every call.
        LogUtil.d("DailyUpdate", "Now " + String.format("%04d%02d%02d", mNowCalendar.get(Calendar.YEAR), mNowCalendar.get(Calendar.MONTH) + 1,mNowCalendar.get(Calendar.DATE)));

        // 比較する
        return mNowCalendar.compareTo(mLastUpdCalendar);
    }

    private void regMasterDownloadDate() {
        // 現在日時の処理
        Date nowDate = DateUtil.clearTime(new Date());

        // Stores the value returned by DateUtil.clearTime for the current date, as milliseconds.
        long nowTime = nowDate.getTime();

        LogUtil.d("DailyUpdate", String.valueOf(nowDate));

        SharedPreferences pref = mMainActivity.getSharedPreferences("downloaded_datetime", Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // This key decides whether the next update also downloads the master again.
        editor.putLong("master_update_datetime", nowTime);

        editor.commit();
    }

    private void updateMasterDb() {
        mMeasureMasterStartTime = System.currentTimeMillis();
        // Both stage flags are cleared here, before the downloads start, so a result from an
        // earlier update cannot trigger the insert.
        mMasterUnZip = false;
        mDailyUnZip = false;

        String api = "https://api.auction-data.example/dlpapi/webapp/initialDataDownloadApi.php";

        // 以降はマスタのURL
        // ticketIdやUDIDをエンコードする
        String ticketId = AppConfig.getInstance().getTicket();
        String encodedTicketId = null;
        try {
            encodedTicketId = URLEncoder.encode(ticketId, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Android ID を取得する
        String udid = Settings.Secure.getString(mMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
        String encodedUdid = null;
        try {
            encodedUdid = URLEncoder.encode(udid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // dldb=2 is sent in the query string with the encoded ticket and Android ID. The URL is
        // kept in mMasterUrl for checkResponse.
        final int download_type = 2;
        String parameter = String.format(Locale.getDefault(),
                "?dldb=%d&ticketId=%s&udid=%s",
                download_type, encodedTicketId, encodedUdid);

        // If encoding failed, the query contains the text null for that value.
        mMasterUrl = api + parameter;
        LogUtil.d("DailyUpdate", api);

        // The master file is downloaded by the system DownloadManager. Its completion reaches
        // mDownloadReceiverListener, and this thread only watches the byte counts.
        final DownloadManager manager =
                (DownloadManager) mMainActivity.getSystemService(Context.DOWNLOAD_SERVICE);

        // ダウンロードの登録
        mDownloadId =
                FileDownloader.registDownloadTask(mMainActivity, mMasterUrl, "データダウンロード", "", false);

        //ダウンロードの過程をずっと見る
        new Thread(new Runnable() {
            // Polls the download's byte counts while mNowProcessing is true. It updates the
            // remaining-time text in the same 2.5% steps as the daily download, and stops once all
            // bytes have arrived.
            @Override
            public void run() {
                String restText = "残り時間計算中...";
                while (mNowProcessing) {
                    Cursor cursor = null;
                    int bytesSoFar = 0;
                    int totalBytes = 0;
                    try {
                        // Queries only this download's row.
                        final DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(mDownloadId);
                        cursor = manager.query(q);
                        // If the row cannot be read, the exception is logged and polling
                        // continues.
                        cursor.moveToFirst();
                        bytesSoFar = cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        totalBytes = cursor.getInt(
                                cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                        // The estimate uses bytes so far divided by the seconds since
                        // mMeasureMasterStartTime, and the same stepping rule as the daily
                        // download.
                        double downloadProgress = (double) bytesSoFar / totalBytes * 100.0f;
                        long timeTaken = System.currentTimeMillis() - mMeasureMasterStartTime;

                        // byte/sec
                        double downloadRate = (double) bytesSoFar / (timeTaken / 1000.0);
                        // Recalculates only after another 2.5% of the total has arrived since the
                        // last estimate.
                        if ((bytesSoFar > 0) && (totalBytes > 0)
                                && bytesSoFar > (int) (totalBytes * (mMasterCalcedRate + CALC_RATE_STEPS)) ) {

                            mMasterCalcedRate += CALC_RATE_STEPS;

                            // For example, 3,000,000 bytes left at 50,000 bytes per second gives
                            // 60 seconds, shown in the seconds-only form.
                            double restSec = (totalBytes - bytesSoFar) / downloadRate;
                            if (restSec > 0) {
                                if (restSec > 60 * 60) {
                                    restText = String.format(Locale.getDefault(),
                                            "残り時間 約%d時間%d分", (int) restSec / (60 * 60),
                                            ((int) restSec % (60 * 60)) / 60);
                                } else if (restSec > 60) {
                                    restText = String.format(Locale.getDefault(),
                                            "残り時間 約%d分%d秒", (int) restSec / 60, (int) restSec % 60);
                                } else {
                                    restText = String.format(Locale.getDefault(), "残り時間 約%d秒", (int) restSec);
                                }

                                LogUtil.d("DailyUpdate", String.format("restText:%s", restText));
                            }
                        }
                        // showDownloadProgress applies the quarter offset for a combined update.
                        showDownloadProgress(bytesSoFar, totalBytes, restText);
                    } catch (Throwable t) {
                        t.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // The loop stops when the total is known and fully received, even if
                        // mNowProcessing is still true.
                        if (totalBytes > 0 && bytesSoFar > 0 && bytesSoFar >= totalBytes) {
                            break;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * After a valid ticket, starts the end-date query on its own thread. It then builds the
     * expected file list on the callback's thread while that query runs.
     */
    @Override
    public void onCheckTicketSuccess(LoginManager loginManager) {
        // チケットチェック成功時
        // 最終取得日付のチェックを呼ぶ
        checkEndTakeYmd();
        // mStartTakeYmd and mFileCount must be set before the update button can start a download.
        setupCalendar();
    }

    /**
     * On an invalid ticket, closes the popup and shows a dialog. Closing the dialog logs out,
     * clears the current search conditions and returns to the first back-stack entry.
     */
    @Override
    public void onCheckTicketError(int errorCode) {
        // チケットチェック失敗時
        LogUtil.d("DailyUpdate", String.format("onCheckTicketError errorCode=%d", errorCode));
        // Dismissing runs the dismiss listener's cleanup before the dialog appears.
        if ((mDailyUpdatePopupWindow != null) && mDailyUpdatePopupWindow.isShowing() ) {
            mDailyUpdatePopupWindow.dismiss();
        }

        new AlertDialog .Builder(mMainActivity)
                .setMessage(R.string.ticket_error_message)
                .setPositiveButton(R.string.close, new DialogInterface
                        .OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // Logout happens only when the user taps the dialog's button.
                        LoginManager loginManager = LoginManager.getInstance();
                        loginManager.logout();

                        // The current search conditions are cleared so they do not carry over
                        // after logout.
                        SearchParam sp =  SearchParamManager.sharedManager().nowParam;
                        sp.clear();

                        FragmentManager fm = mMainActivity.getFragmentManager();
                        // Popping the first entry inclusively removes every fragment on the back
                        // stack. An empty stack is left as it is.
                        if ( fm != null && fm.getBackStackEntryCount() > 0 ) {
                            FragmentManager.BackStackEntry entry = fm.getBackStackEntryAt(0);
                            fm.popBackStack(entry.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                })
                .show();
    }

    /**
     * Closes the popup from outside the class if it is showing. The dismiss listener then does the
     * usual cleanup.
     */
    public void dismissPopupWindow() {
        if ( mDailyUpdatePopupWindow != null ) {
            if ( mDailyUpdatePopupWindow.isShowing() ) {
                mDailyUpdatePopupWindow.dismiss();
            }
        }
    }

//------------------------------------------------------------------------------
// 地点マスタの更新
//------------------------------------------------------------------------------
    // place_cd=732 の緯度経度を place_cd=731 と同じにする
    private void updatePlaceMaster() {
        // Opens Master.dldb by name alone, unlike the auction database, which is opened by full
        // path. Then it copies the coordinates of place 731 onto place 732. It runs on the
        // extraction callback's thread.
        DbOpenHelper dbOpenHelper =
                new DbOpenHelper(mMainActivity, "Master.dldb", null, DbOpenHelper.DB_VERSION);

        SQLiteDatabase db = dbOpenHelper.getWritableDatabase();

        // Each subquery reads one column from the row with place_cd '731'. If that row is missing,
        // both columns of the '732' row become NULL.
        String updateSQL = "UPDATE placemaster SET " +
                "longitude=(SELECT p1.longitude FROM placemaster p1 WHERE p1.place_cd='731'), " +
                "latitude=(SELECT p2.latitude FROM placemaster p2 WHERE p2.place_cd='731')" +
                " WHERE place_cd='732';";

        // Compiling can throw SQLiteException, and this line is outside the try block below.
        SQLiteStatement stmt = db.compileStatement(updateSQL);

        try {
            stmt.execute();
            stmt.clearBindings();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (stmt != null) {
                stmt.close();
            }
            if (db != null) {
                db.close();
            }

        }
        // The helper is closed after the database, as in the other database methods.
        if (dbOpenHelper != null) {
            dbOpenHelper.close();
        }
    }

    /**
     * Sends a GET request to the given download URL on a new thread and reads only the error_cd
     * header. A value of 1 cancels the update and reports ticket error 1 to the activity. A null
     * URL skips the check.
     */
    private void checkResponse(String urlString) {

        LogUtil.d("DailyUpdate", "DailyUpdatePopupManager#checkResponse");

        if ( urlString != null ) {
            final String url = urlString;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    HttpURLConnection con = null;
                    String errorCd = "";

                    URL urlRequest = null;
                    try {
                        urlRequest = new URL(url);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    // Any exception, including a bad URL, is logged. The finally block still
                    // handles whatever error code was read.
                    try {
                        con = (HttpURLConnection) urlRequest.openConnection();
                        con.setRequestMethod("GET");
                        con.setDoOutput(true);
                        con.setDoInput(true);
                        con.setUseCaches(false);
                        con.setConnectTimeout(1000 * 60);
                        con.setReadTimeout(1000 * 60);

                        con.connect();

                        // Response処理
                        Map<String, List<String>> headers = con.getHeaderFields();
                        // Only a non-blank error_cd header value is kept. Otherwise the code stays
                        // empty.
                        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
                            if (entry.getKey() != null && entry.getKey().equals("error_cd")) {
                                List<String> value = entry.getValue();
                                if (!value.isEmpty() && !value.get(0).trim().equals("")) {
                                    errorCd = value.get(0);
                                    LogUtil.d("DailyUpdate", "error_cd=" + errorCd);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (con != null) {
                            con.disconnect();
                        }
                        // Error code 1 cancels the download and calls the activity's ticket-error
                        // handling, both on the UI thread. Any other value changes nothing.
                        if (errorCd.equals("1") ) {

                            if ( mMainActivity != null ) {
                                mMainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelDownload();
                                        mMainActivity.onCheckTicketError(1);
                                    }
                                });
                            }
                        } else {
                            if ( mMainActivity != null ) {
                                mMainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    }
                                });
                            }
                        }
                    }
                }
            }).start();
        }
    }

}
