/*
 * Drives a full-screen popup that downloads the master data archive, unpacks it and records the
 * result. showPopUp opens the window and asks LoginManager to check the ticket. On success, and
 * with enough free space, a DownloadManager task starts, and a polling thread reports its progress
 * to the UI thread. DownloadReceiver's completion callback hands the file to ZipFileExtractor,
 * whose success callback patches the placemaster table, stores flags and timing, and marks the run
 * finished. Failures re-request the download URL to choose between a ticket error and the retry
 * button. Dismissing the popup cancels work, unregisters the receiver and notifies the listener,
 * so init must run again before each showPopUp.
 */
package jp.co.calvadex.datalinepro.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Point;
import android.os.Environment;
import android.provider.Settings;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FilenameFilter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.MainActivity;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.TrackEvent;
import jp.co.calvadex.datalinepro.database.DbOpenHelper;
import jp.co.calvadex.datalinepro.downloder.DownloadReceiver;
import jp.co.calvadex.datalinepro.downloder.FileDownloader;
import jp.co.calvadex.datalinepro.downloder.ZipFileExtractor;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.login.LoginManager;
import jp.co.calvadex.datalinepro.util.DateUtil;
import jp.co.calvadex.datalinepro.util.LogUtil;
import jp.co.calvadex.datalinepro.util.StorageUtils;

/**
 * Holds all popup and progress state in one instance, shared by the UI thread, the progress
 * polling thread and the response-check thread.
 */
@SuppressLint("DefaultLocale")
public class MasterUpdatePopupManager implements ZipFileExtractor.ZipFileExtractorListener, LoginManager.CheckTicketListener {

    private static MasterUpdatePopupManager sInstance = new MasterUpdatePopupManager();

    private MainActivity mMainActivity;
    private View mView;
    private PopupWindow mPopupMaster;
    private TextView mTvMessage;
    private TextView mTvMasterMain;
    private TextView mTvMasterDecompress;
    private TextView mTvDownload;

    private Button mBtnFinish;
    private Button mBtnRetry;

    private DownloadReceiver mReceiver = new DownloadReceiver();
    /**
     * -1 means no registered download; cancelDownload resets it to -1 after cancelling the task.
     */
    private long mDownloadId = -1;
    /**
     * Non-null only while an extraction runs; both extract callbacks clear it, and cancelDownload
     * cancels it if set.
     */
    private ZipFileExtractor zipFileExtractor = null;
    private ReLoadTopListener mReLoadTopListener;

    private ProgressBar mProgressDownload;
    private int mIntProgressDownload;

    /**
     * Written on the UI thread and read by the polling thread as its loop condition, hence
     * volatile; true from startDownload until completion, error or cancel.
     */
    private volatile boolean mNowProcessing;
    /**
     * The remaining-time estimate is recalculated once per 2.5% of the total size downloaded.
     */
    private static final double CALC_RATE_STEPS = 0.025;
    /**
     * Set true only when the extracted download id matches mDownloadId; startDownload resets it to
     * false.
     */
    private Boolean mMasterUnZip;
    /**
     * Fraction of the total already used as a recalculation threshold, growing in steps of
     * CALC_RATE_STEPS.
     */
    private double mMasterCalcedRate;
    private long mMeasureStartTime;
    private long mMasterMeasureStartTime;
    private int mKBDownloaded;
    private int mKBTotal;
    /**
     * Milliseconds from download start to download completion, set in onComplete and turned into
     * seconds by regPastTime.
     */
    private long mPastTimeMaster = 0;
    /**
     * Full request URL of the current download, reused by checkResponse after a failure.
     */
    private String mUrl;

    /**
     * Set by completeProcess, then read and cleared in the dismiss listener.
     */
    private boolean mFinishFlg = false;


    private MasterUpdatePopupManager() {

    }

    public static MasterUpdatePopupManager getInstance() {
        if (sInstance == null) {
            sInstance = new MasterUpdatePopupManager();
        }
        return sInstance;
    }

    /**
     * Must run before showPopUp: it wires the receiver listener and registers the receiver for
     * download completion and notification clicks, both of which the dismiss listener undoes.
     */
    public void init(final MainActivity activity, final View view, final ReLoadTopListener listener) {
        mMainActivity = activity;
        mView = view;
        mReLoadTopListener = listener;

        mReceiver.setListener(mDownloadReceiverListener);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        intentFilter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mMainActivity.registerReceiver(mReceiver, intentFilter);

    }


    /**
     * Does nothing without an activity from init. The window covers the whole display; the
     * download itself starts later, from onCheckTicketSuccess.
     */
    public void showPopUp() {
        if (mMainActivity != null) {
            TrackEvent.trackEvent("MASTERUPDATE_OPEN");

            LayoutInflater layoutInflater = LayoutInflater.from(mMainActivity);
            final View popupView = layoutInflater.inflate(R.layout.popup_master_update, null);

            // 一括更新ポップアップ中滅灯しないようにする
            popupView.setKeepScreenOn(true);

            Display display = mMainActivity.getWindowManager().getDefaultDisplay();
            Point point = new Point();
            display.getSize(point);

            int popupWidth = point.x;
            int popupHeight = point.y;

            final TextView closeButton = (TextView) popupView.findViewById(R.id.popup_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (mPopupMaster.isShowing()) {
                        // While a download or extraction is under way, closing needs confirmation;
                        // the dismiss then cancels the work through the dismiss listener.
                        if (mNowProcessing) {
                            new AlertDialog.Builder(mMainActivity)
                                    .setTitle(R.string.allupdate_stop)
                                    .setMessage(R.string.masterupdate_stop_message)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            mPopupMaster.dismiss();
                                        }
                                    }).setNegativeButton(R.string.no, null).show();
                        } else {
                            mPopupMaster.dismiss();
                        }
                    }

                }

            });
            // Created focusable, so it takes input until it is closed.
            mPopupMaster = new PopupWindow(popupView, popupWidth, popupHeight, true);

            //ポップアップ背景画像を透過させる
            popupView.getBackground().setAlpha(180);
            // With no background drawable and outside touches off, a touch outside does not close
            // the popup while it works; completeProcess changes both.
            mPopupMaster.setBackgroundDrawable(null);

            //アウトフォーカス時の操作を無効にする
            mPopupMaster.setOutsideTouchable(false);

            // 終了時にリスナ解除も行う
            mPopupMaster.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    // Cancels any running download or extraction and deletes temporary files
                    // before the receiver is released.
                    cancelDownload();
                    if (mReceiver != null) {
                        mReceiver.setListener(null);
                    }
                    // Pairs with registerReceiver in init, so each showPopUp needs its own init
                    // call first.
                    mMainActivity.unregisterReceiver(mReceiver);

                    if (mReLoadTopListener != null) {
                        // Only a completed update, where completeProcess set mFinishFlg, reloads
                        // the top screen. The flag is cleared afterwards so the next popup starts
                        // unfinished.
                        if (mFinishFlg == true) {
                            mReLoadTopListener.reLoadTop();
                        }

                        mReLoadTopListener.masterPopUpDismiss();
                    }

                    mFinishFlg = false;
                }

            });
            mPopupMaster.showAtLocation(mView, Gravity.CENTER, 0, 20);
            // These lookups come before checkTicket because its success path calls startDownload,
            // which writes to these views and the progress bar.
            getProgressBarAndMessageView(popupView);

            setRetryButton(popupView);

            // The ticket check decides what follows: onCheckTicketSuccess starts the download, and
            // onCheckTicketError closes the popup.
            LoginManager loginManager = LoginManager.getInstance();
            loginManager.setCheckTicketListener(MasterUpdatePopupManager.this);
            loginManager.checkTicket();
        }
    }

    /**
     * Caches the progress views. The finish button, made visible only by completeProcess, just
     * closes the popup, and the dismiss listener then reloads the top screen.
     */
    private void getProgressBarAndMessageView(View parent) {
        mProgressDownload = (ProgressBar) parent.findViewById(R.id.pg_download);
        mTvMasterDecompress = (TextView) parent.findViewById(R.id.tv_unzip_message);
        mTvDownload = (TextView) parent.findViewById(R.id.tv_master_download_message);
        mTvMasterMain = (TextView) parent.findViewById(R.id.tv_alldown_main);

        mTvMessage = (TextView) parent.findViewById(R.id.total_message);
        mBtnFinish = (Button) parent.findViewById(R.id.button_master_finish);
        mBtnFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // 　ポップアップを閉じる
                mPopupMaster.dismiss();

            }

        });

    }

    /**
     * The retry button starts hidden and is shown only by checkResponse when the server does not
     * report error code 1. Retry cancels the old task first, which stops the old polling loop and
     * deletes partial files, then starts again.
     */
    private void setRetryButton(View parent) {
        mBtnRetry = (Button) parent.findViewById(R.id.btn_retry);
        mBtnRetry.setVisibility(View.GONE);
        mBtnRetry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                cancelDownload();
                startDownload();

                mBtnRetry.setVisibility(View.GONE);
            }

        });

    }

    /**
     * Resets counters and labels before each attempt; mNowProcessing must be true before the
     * polling thread starts, or its loop ends at once.
     */
    private void startDownload() {
        LogUtil.d("devB", String.format("startDownload"));
        mNowProcessing = true;
        mProgressDownload.setProgress(0);
        mIntProgressDownload = 0;

        mKBDownloaded = 0;
        mKBTotal = 0;
        mMasterUnZip = false;

        mTvDownload.setText("残り時間計算中...");
        mTvMasterDecompress.setText(R.string.now_preparing);
        mTvMasterMain.setText(R.string.now_down_file);
        mTvMessage.setText(R.string.please_wait_message);
        doDownloadInitialFiles();
    }

    /**
     * Builds the request from dldb=2, the URL-encoded ticket and the device ANDROID_ID, registers
     * it with FileDownloader and polls its progress on a new thread. A null ticket becomes an
     * empty ticketId value.
     */
    private void doDownloadInitialFiles() {
        mMasterCalcedRate = 0;
        // Both start times are taken here; the elapsed time and the speed are measured from this
        // moment.
        mMeasureStartTime = System.currentTimeMillis();
        mMasterMeasureStartTime = System.currentTimeMillis();

        String strURL = "https://download.example/dlpapi/webapp/initialDataDownloadApi.php";
        String ticketID = AppConfig.getInstance().getTicket();
        if (ticketID == null) {
            ticketID = "";
        } else {
            try {
                ticketID = URLEncoder.encode(ticketID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        String udid = Settings.Secure.getString(mMainActivity.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        try {
            udid = URLEncoder.encode(udid, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String param = String.format(Locale.getDefault(), "?dldb=%d&ticketId=%s&udid=%s", 2, ticketID, udid);
        mUrl = strURL + param;

        DownloadManager manager = (DownloadManager) mMainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        // The returned id links the receiver callbacks and the progress queries to this task.
        mDownloadId = FileDownloader.registDownloadTask(mMainActivity, mUrl, "データダウンロード", "", false);
        // ダウンロード状況を監視し、進捗と残り時間を表示する
        new Thread(new Runnable() {
            @Override
            public void run() {
                String restText = "残り時間計算中...";
                while (mNowProcessing) {
                    int bytesDownloaded = 0;
                    int bytesTotal = 0;
                    Cursor cursor = null;
                    try {
                        DownloadManager.Query q = new DownloadManager.Query();
                        q.setFilterById(mDownloadId);
                        cursor = manager.query(q);
                        // A failed query or read lands in the catch below, and the loop polls
                        // again while mNowProcessing holds.
                        cursor.moveToFirst();
                        bytesDownloaded = cursor.getInt(cursor
                                .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        bytesTotal = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        // Example: 512,000 of 1,024,000 bytes gives 50.0.
                        final double progress = ((double) bytesDownloaded / (double) bytesTotal) * 100;
                        mMeasureStartTime = mMasterMeasureStartTime;
                        long measureEndTime = System.currentTimeMillis();
                        double downloadSec = (double) (measureEndTime - mMeasureStartTime) / 1000;
                        // Average speed since the start, not the current rate.
                        double bytesPerSecond = (double) bytesDownloaded / downloadSec;


                        if ((bytesDownloaded > 0) && (bytesTotal > 0)) {
                            // Recalculates only when the download passes the next 2.5% mark.
                            // Example: with a total of 1,000,000 bytes and a rate of 0, the
                            // threshold is 25,000 bytes; after it is passed the rate becomes 0.025
                            // and the next threshold is 50,000. The rate rises one step per poll,
                            // so a large jump is caught up over several polls.
                            if (bytesDownloaded > (int) ((double) bytesTotal * (mMasterCalcedRate + CALC_RATE_STEPS))) {
                                mMasterCalcedRate = mMasterCalcedRate + CALC_RATE_STEPS;
                                // Example: 30,000 bytes after 3 s is 10,000 B/s, so 970,000
                                // remaining bytes give 97 s, shown as 1 minute 37 seconds; 3,725 s
                                // would show as 1 hour 2 minutes.
                                double restSec = (double) (bytesTotal - bytesDownloaded) / bytesPerSecond;

                                if (restSec > 0) {
                                    if (restSec > 3600) {
                                        restText = String.format("残り時間 約%d時間%d分", ((int) restSec / 3600), ((int) restSec % 3600) / 60);
                                    } else if (restSec > 60) {
                                        restText = String.format("残り時間 約%d分%d秒", ((int) restSec / 60), ((int) restSec % 60));
                                    } else {
                                        restText = String.format("残り時間 約%d秒", (int) restSec);
                                    }
                                    LogUtil.d("devB", String.format("restText:%s", restText));
                                }

                            }
                        }

                        // Runs on every poll, repeating the last estimate between recalculations.
                        showDownloadProgress((int) progress, restText, bytesTotal, bytesDownloaded);

                    } catch (Throwable e) {
                        e.printStackTrace();

                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                        // The thread also ends once the downloaded bytes reach a known total, even
                        // while mNowProcessing is still true; extraction then continues from the
                        // receiver callback.
                        if ((bytesTotal > 0) && (bytesDownloaded > 0) && (bytesDownloaded >= bytesTotal)) {
                            return;
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Applies one poll result on the UI thread. The size label changes only when both counts are
     * positive and the downloaded count does not exceed the total. The KB values are kept for the
     * final 100% label; for example, 524,288 of 1,048,576 bytes shows 512/1024KB (50%).
     */
    private void showDownloadProgress(final int downloadProgress, final String restTimeText, final int bytesTotal, final int bytesDownloaded) {
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mIntProgressDownload = downloadProgress;
                mProgressDownload.setProgress(mIntProgressDownload);
                mTvDownload.setText(restTimeText);

                if ((bytesTotal > 0) && (bytesDownloaded > 0) && (bytesDownloaded <= bytesTotal)) {
                    int kbDownloaded = bytesDownloaded / 1024;
                    int kbTotal = bytesTotal / 1024;
                    mKBTotal = kbTotal;
                    mKBDownloaded = kbDownloaded;

                    mTvMasterDecompress.setText(kbDownloaded + "/" + kbTotal + "KB (" + mIntProgressDownload + "%)");
                }
            }
        });
    }

    /**
     * Completes without the id check and the file removal done by the overload that takes an id.
     */
    @Override
    public void onZipFileExtractSuccess() {
        zipFileExtractor = null;
        completeProcess();
    }

    /**
     * Only an extraction of the current download sets mMasterUnZip; for any other id, nothing
     * beyond the size label changes. On a match the run completes and temporary files are deleted,
     * while the extracted .dldb stays because the databases filter in removeFiles does not match
     * it.
     */
    @Override
    public void onZipFileExtractSuccess(int downloadId) {
        LogUtil.d("devA", String.format("extract zip file success. download id : %d", downloadId));
        LogUtil.d("devA", String.format("Master data download id : %d", mDownloadId));

        if (mDownloadId == downloadId) {
            mMasterUnZip = true;
        }

        mTvMasterDecompress.setText(mKBDownloaded + "/" + mKBTotal + "KB (100%)");

        if (mMasterUnZip) {
            completeProcess();
            removeFiles();
        }


    }

    /**
     * Copies the longitude and latitude of the place_cd '731' row onto the '732' row of
     * placemaster in Master.dldb. SQL errors are printed and completion goes on; the statement,
     * database and helper are closed either way.
     */
    private void updatePlaceMaster() {
        DbOpenHelper dbOpenhelper = new DbOpenHelper(mMainActivity, "Master.dldb", null, DbOpenHelper.DB_VERSION);

        SQLiteDatabase db = dbOpenhelper.getWritableDatabase();

        SQLiteStatement placeMasterUpdateStatement = db.compileStatement("UPDATE placemaster SET longitude=(SELECT p1.longitude FROM placemaster p1 WHERE p1.place_cd='731'), latitude=(SELECT p2.latitude FROM placemaster p2 WHERE p2.place_cd='731') WHERE place_cd='732';");
        try {
            placeMasterUpdateStatement.execute();
            placeMasterUpdateStatement.clearBindings();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (placeMasterUpdateStatement != null) {
                placeMasterUpdateStatement.close();
            }
            if (db != null) {
                db.close();
            }
        }

        if (dbOpenhelper != null) {
            dbOpenhelper.close();
        }

    }

    /**
     * Patches the database, switches the popup to its finished state, records the date, the
     * elapsed time and the update flag, and sets mFinishFlg so that dismissal reloads the top
     * screen. Once mNowProcessing is false, the close button dismisses without asking.
     */
    private void completeProcess() {
        updatePlaceMaster();

        mBtnFinish.setVisibility(View.VISIBLE);

        mTvMasterDecompress.setText("");
        mTvDownload.setText("");
        mNowProcessing = false;
        mTvMessage.setText(R.string.update_urgent_finished);
        mProgressDownload.setProgress(100);

        // ダウンロードした日付を登録
        regDateTime();

        regPastTime();

        // 一括更新完了
        regVer2_1UpdateMaster();

        // A background drawable plus outside touches switch the finished popup from its locked
        // working mode.
        mPopupMaster.setBackgroundDrawable(mMainActivity.getResources().getDrawable(R.drawable.popup_all_update));
        mPopupMaster.setFocusable(true);
        mPopupMaster.setOutsideTouchable(true);

        mFinishFlg = true;
    }

    /**
     * Both error overloads stop processing, ask checkResponse whether the server rejected the
     * ticket, show the retry message, cancel the task and delete temporary files.
     */
    @Override
    public void onZipFileExtractError() {
        zipFileExtractor = null;
        mNowProcessing = false;

        LogUtil.d("devB", String.format("onError:download"));
        checkResponse(mUrl);
        showError();
        cancelDownload();

        removeFiles();
    }

    @Override
    public void onZipFileExtractError(int downloadId) {
        zipFileExtractor = null;
        mNowProcessing = false;

        checkResponse(mUrl);

        showError();
        cancelDownload();

        removeFiles();
    }

    /**
     * Hides the finish button; the retry button is shown later by checkResponse.
     */
    private void showError() {
        mTvMessage.setText(R.string.please_retry_message);
        mBtnFinish.setVisibility(View.GONE);


    }

    /**
     * Stores a flag in the downloaded_datetime preferences that marks this update as done; commit
     * writes it synchronously.
     */
    private void regVer2_1UpdateMaster() {
        SharedPreferences pref = mMainActivity.getSharedPreferences("downloaded_datetime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean("ver_2_1_update_master", true);
        editor.commit();
    }

    /**
     * Saves the current date, as returned by DateUtil.clearTime, in milliseconds under
     * master_update_datetime.
     */
    private void regDateTime() {
        Date date = new Date();
        date = DateUtil.clearTime(date);
        long nowTime = date.getTime();

        SharedPreferences pref = mMainActivity.getSharedPreferences("downloaded_datetime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putLong("master_update_datetime", nowTime);
        editor.commit();
    }

    /**
     * Converts mPastTimeMaster from milliseconds to whole seconds in place, so 95,400 becomes 95,
     * and sends it with the MASTERUPDATE_TIME event.
     */
    private void regPastTime() {
        // ミリ秒→秒に変換
        mPastTimeMaster = mPastTimeMaster / 1000;

        Map<String, String> map = new HashMap<String, String>();
        map.put("Master.dldb.zip", String.valueOf(mPastTimeMaster));
        LogUtil.d("devC", "master=" + mPastTimeMaster);

        TrackEvent.trackEvent("MASTERUPDATE_TIME", map);
    }

    /**
     * Stops the polling loop, cancels the registered task and resets the id to -1, so a repeat
     * call skips that step. It also cancels any extraction and deletes temporary files.
     */
    private void cancelDownload() {
        mNowProcessing = false;
        if (mDownloadId != -1) {
            FileDownloader.cancelDownloadTask(mMainActivity, mDownloadId);
            mDownloadId = -1;
        }

        if (zipFileExtractor != null) {
            zipFileExtractor.cancel(true);
        }

        removeFiles();
    }

    /**
     * Deletes files whose names contain .txt, .zip, .dldb or .php from the app's external
     * Downloads directory, then files containing .txt, .zip or .php from the databases directory.
     * Matching uses contains, so a name like a.zip.part matches too. The databases pass runs only
     * when the external directory exists.
     */
    private void removeFiles() {
        if (mMainActivity != null) {
            File pathExternalDir = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (pathExternalDir != null && (pathExternalDir == null || pathExternalDir.exists())) {
                LogUtil.d("devC", "pathExternalDir=" + pathExternalDir);

                FilenameFilter filenameFilter = new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return (filename.contains(".txt") || filename.contains(".zip") || filename.contains(".dldb") || filename.contains(".php"));
                    }
                };

                File[] fileList = pathExternalDir.listFiles(filenameFilter);
                if (fileList != null) {
                    for (final File f : fileList) {
                        f.delete();
                    }
                }

                // The same directory that onComplete extracts into.
                String dbdirPath = mMainActivity.getApplicationInfo().dataDir + "/databases";
                File dbDir = new File(dbdirPath);

                FilenameFilter dbFilenameFilter = new FilenameFilter() {
                    public boolean accept(File dir, String filename) {
                        return (filename.contains(".txt") || filename.contains(".zip") || filename.contains(".php"));
                    }
                };

                fileList = dbDir.listFiles(dbFilenameFilter);
                if (fileList != null) {
                    for (final File f : fileList) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Starts the download only with an activity and enough free space in the external Downloads
     * directory; the value 2 goes to both the check and the message. Any throwable here, such as
     * from a null external directory, shows the no-storage alert instead.
     */
    @Override
    public void onCheckTicketSuccess(LoginManager manager) {
        if (mMainActivity == null) {
            showError();
        } else {

            try
            {
                String pathExternalDir = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
                float freeSize = StorageUtils.getFreeDiskSpace(pathExternalDir);

                // When the free-space check fails, no download starts: the message says how much
                // space is missing.
                if( StorageUtils.checkFreeDiskSpace(freeSize, 2 ) ) {
                    startDownload();
                } else {
                    showStorageAlert(StorageUtils.buildAlertMessage(freeSize, 2));
                }

            }
            catch (Throwable t)
            {
                t.printStackTrace();
                showStorageAlert("利用できる外部ストレージがありません");
            }
        }
    }

    /**
     * 空き容量不足・外部ストレージ無しを知らせ、閉じたらポップアップを閉じる
     */
    private void showStorageAlert(String message) {
        // Closing the alert also dismisses the popup, which runs the dismiss listener.
        new AlertDialog.Builder(mMainActivity)
                .setTitle(R.string.confirm)
                .setMessage( message )
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if ((mPopupMaster != null) && (mPopupMaster.isShowing())) {
                            mPopupMaster.dismiss();
                        }
                    }
                })
                .show();
    }

    /**
     * Closes the popup first, so the dismiss listener cancels work and unregisters the receiver,
     * and then explains the ticket error. Closing that alert logs out, clears the saved search
     * parameters and pops every back-stack entry, the first one included.
     */
    @Override
    public void onCheckTicketError(int errorResult) {
        LogUtil.d("devA", String.format("onCheckTicketError errorCode=%d", errorResult));

        // トップに戻る
        if ((mPopupMaster != null) && (mPopupMaster.isShowing())) {
            mPopupMaster.dismiss();
        }

        new AlertDialog.Builder(mMainActivity)
                .setMessage(R.string.ticket_error_message)
                .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginManager loginManager = LoginManager.getInstance();
                        loginManager.logout();

                        SearchParamManager spManager = SearchParamManager.sharedManager();
                        spManager.nowParam.clear();

                        // 全ての画面をpopする
                        FragmentManager manager = mMainActivity.getFragmentManager();
                        if (manager != null && manager.getBackStackEntryCount() > 0) {
                            FragmentManager.BackStackEntry first = manager.getBackStackEntryAt(0);
                            manager.popBackStack(first.getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        }
                    }
                }).show();
    }

    /**
     * Closes the popup from outside this class; the same dismiss listener runs as for the buttons.
     */
    public void dismissPopupWindow() {
        if ((mPopupMaster != null) && (mPopupMaster.isShowing())) {
            mPopupMaster.dismiss();
        }
    }


    /**
     * Re-requests the failed download URL on a new thread to read an error_cd response header.
     * Only a non-blank first value equal to "1" counts as a ticket rejection; it cancels the
     * download and reports ticket error 1 to the activity. Every other outcome, including a
     * connection failure or a malformed URL, shows the retry button.
     */
    private void checkResponse( final String urlString)
    {
        LogUtil.d("devA", "MasterUpdatePopupManager#checkResponse");

        if( urlString != null ) {
            // The ticket is masked in the log: ticketId=abc&udid=x becomes ticketId=***&udid=x.
            LogUtil.d("devA", "url=" + urlString.replaceAll("ticketId=[^&]*", "ticketId=***"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    URL url = null;

                    try {
                        url = new URL(urlString);
                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                    }

                    HttpURLConnection     httpURLConnection = null;

                    List<String> value;
                    String          error_cd = "";

                    try {
                        httpURLConnection = (HttpURLConnection) url.openConnection();
                        httpURLConnection.setRequestMethod("GET");
                        httpURLConnection.setDoOutput(true);
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.setUseCaches(false);
                        // Waits up to 60 seconds each to connect and to read.
                        httpURLConnection.setConnectTimeout(60000);
                        httpURLConnection.setReadTimeout(60000);


                        httpURLConnection.connect();

                        Map<String, List<String>> maps = httpURLConnection.getHeaderFields();
                        for (Map.Entry<String, List<String>> entry : maps.entrySet()) {
                            // HttpURLConnection stores the status line under a null key, hence the
                            // check; the key match is case-sensitive.
                            if( entry.getKey() != null ) {
                                if (entry.getKey().equals("error_cd")) {
                                    value = entry.getValue();
                                    if(!value.isEmpty()){
                                        if( !value.get(0).trim().equals("") ) {
                                            error_cd = value.get(0);
                                            LogUtil.d("devA", "error_cd=" + error_cd);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if( httpURLConnection != null ) {
                            httpURLConnection.disconnect();
                        }

                        if (error_cd.equals("1")) {
                            if (mMainActivity != null) {
                                // The cancel and the UI changes are posted to the main thread
                                // because this code runs on the network thread.
                                mMainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cancelDownload();
                                        mMainActivity.onCheckTicketError(1);
                                    }
                                });
                            }
                        }
                        else
                        {
                            if( mMainActivity != null ) {
                                mMainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        mBtnRetry.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                    }
                }
            }).start();
        }

    }

    /**
     * Receives DownloadManager results through DownloadReceiver; init sets it on the receiver and
     * the dismiss listener clears it.
     */
    private DownloadReceiver.DownloadReceiverListener mDownloadReceiverListener = new DownloadReceiver.DownloadReceiverListener() {

        // Records the download time, then extracts the archive into the app's databases directory,
        // creating the directory if it is missing. The download id goes along as the third
        // parameter, so the success callback can match it against mDownloadId.
        @Override
        public void onComplete(long downloadId, String fileName) {
            LogUtil.d("devA", String.format("id:%s, file:%s", downloadId, fileName));

            mTvMasterDecompress.setText(R.string.now_processing);
            mTvMasterMain.setText(R.string.now_unzip_file);
            mTvDownload.setText("残り時間計算中...");

            mPastTimeMaster = System.currentTimeMillis() - mMasterMeasureStartTime;

            zipFileExtractor = new ZipFileExtractor(mMainActivity, MasterUpdatePopupManager.this);

            File dbdir = new File(mMainActivity.getApplication().getApplicationInfo().dataDir + "/databases");
            if( !dbdir.exists() ) {
                LogUtil.d("devA", String.valueOf(dbdir.mkdirs()));
            }

            LogUtil.d("devC", "dataDir=" + dbdir);
            String[] params = new String[] {fileName, dbdir.getPath(), String.valueOf(downloadId)};
            zipFileExtractor.execute(params);
        }

        // Shows the error state, lets checkResponse pick the follow-up, and cancels the task.
        @Override
        public void onError(long downloadId, int status, int reason) {
            mTvDownload.setText(R.string.now_error);

            LogUtil.d("devB", String.format("onError:download"));
            showError();
            checkResponse(mUrl);
            cancelDownload();
        }

        // The callbacks without a download id are only logged.
        @Override
        public void onComplete(String fileName) {
            LogUtil.d("devC", "onComplete fileName=" + fileName);
        }

        @Override
        public void onError(int status, int reason) {
            LogUtil.d("devC", "onError status=" + status + " reason=" + reason);
        }
    };

}
