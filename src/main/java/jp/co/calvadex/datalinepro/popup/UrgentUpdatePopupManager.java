/*
 * Shows a full-screen popup that downloads an urgent data patch from a server, unpacks it into the
 * app's databases directory and applies its rows to the local auction table. showPopUp builds the
 * window and checks free space. doPostAndStartDownload then runs a background thread that posts
 * the local patch number, reads the response headers, streams the archive into the external
 * downloads folder and starts a ZipFileExtractor on the UI thread. The extractor reports back
 * through onZipFileExtractSuccess, which checks the extracted files and runs doApplyPatch; on
 * success the new patch number is stored and the dismiss handler reloads the top screen. The
 * volatile mNowProcessing flag is shared between the UI and the download thread, and init must be
 * called before showPopUp.
 */
package jp.co.calvadex.datalinepro.popup;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteDoneException;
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
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.calvadex.datalinepro.AppConfig;
import jp.co.calvadex.datalinepro.MainActivity;
import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.database.DbOpenHelper;
import jp.co.calvadex.datalinepro.downloder.ZipFileExtractor;
import jp.co.calvadex.datalinepro.util.LogUtil;
import jp.co.calvadex.datalinepro.util.StorageUtils;

/*
*  緊急更新ダイアログ管理
*/
@SuppressLint("DefaultLocale")
public class UrgentUpdatePopupManager implements ZipFileExtractor.ZipFileExtractorListener{

    /**
     * Used to inflate views, post work to the UI thread, read resources and find the app's data
     * and external directories; it is set by init and stays null until then.
     */
    private MainActivity mMainActivity;
    /**
     * Anchor view that showPopUp passes to showAtLocation.
     */
    private View mView;
    private PopupWindow mUrgentUpdatePopupWindow;
    /**
     * Patch number taken from the server's patch_no header; updatePatchNo writes it to the master
     * database only after doApplyPatch succeeds.
     */
    private int mPatchNo;
    /**
     * Trimmed value of the end_take_ymd response header, kept only when the header is present and
     * non-blank.
     */
    private String mEndTakeYmd;
    /**
     * Count of files in the databases directory whose names match an archive entry; it is reset to
     * zero and recounted on each extraction success.
     */
    private int mExtractedCount;
    /**
     * Entry names of the downloaded archive in enumeration order; doApplyPatch reads its first
     * mFileCount names as patch text files.
     */
    private List<String> mListFileName;
    /**
     * First holds the patch gap (server number minus local number), then is replaced by the
     * archive's entry count once the download completes. It bounds the doApplyPatch loop and is
     * the target that mExtractedCount must reach.
     */
    private int mFileCount;
    private ProgressBar mProgressDiffDownload;
    private TextView mTvDiffDownload;
    private TextView mTvTitle;
    private Button mBtnFinish;
    public static final String UD_DL_EMERGENCY_FLG = "emergency_flg";
    /**
     * Set on the UI thread when the download completes; the finish state needs this flag and
     * mCompUnZip to both be true.
     */
    private boolean mCompDownload;
    private boolean mCompUnZip;

    /**
     * Kept in a field so cancelDownload can cancel extraction; a new extractor is created for each
     * completed download and cleared on extraction error.
     */
    private ZipFileExtractor zipFileExtractor = null;  //展開用
    /**
     * volatile because the UI thread clears it (close, errors) while the download thread reads it
     * once per chunk.
     */
    private volatile boolean mNowProcessing;       //ダウンロード・展開処理中かどうか (閉じるとダウンロードスレッドも止まる)
    /**
     * Wall-clock start time of the transfer, used to derive bytes per second for the
     * remaining-time estimate.
     */
    private long mMeasureStartTime;
    /**
     * The download fills only the first half of the bar: for example, 60% downloaded shows 30.
     * Applying the patch then moves the bar to 100.
     */
    private static final double RATE_EMERGENCY_DOWNLOAD = 50.0;  //進捗バーの上限
    /**
     * Remaining time is recomputed only when the download passes another 2.5% of the total. For
     * 1,000,000 bytes the first checkpoint is at 25,000 and the next at 50,000.
     */
    private static final double CALC_RATE_STEPS = 2.5 / 100;
    /**
     * Fraction of the total already passed as checkpoints; doPostAndStartDownload resets it to
     * 0.0.
     */
    private double mCalcedRate;
    /**
     * Callback run on dismiss, but only after a successful patch apply, so the top screen shows
     * the updated data.
     */
    private ReLoadTopListener mReLoadTopListener;
    /**
     * doApplyPatch sets this only on success; the dismiss listener consumes and clears it, so the
     * reload runs once per successful update.
     */
    private boolean mFinishFlg = false; //ポップアップのDismissイベントを呼び出すフラグ
    /**
     * Created eagerly and reused across showPopUp calls, so each run has to reset its own progress
     * fields and flags.
     */
    private static UrgentUpdatePopupManager sInstance = new UrgentUpdatePopupManager();

    private UrgentUpdatePopupManager() {
    }

    /**
     * Returns the shared instance and creates a new one only if the static field is null.
     */
    public static UrgentUpdatePopupManager getInstance() {
        if (sInstance == null) {
            sInstance = new UrgentUpdatePopupManager();
        }
        return sInstance;
    }

    /**
     * 初期化
     * @param activity MainActivity
     * @param v View
     * @param loadTopListener Interface
     */
    public void init(MainActivity activity, View v, ReLoadTopListener loadTopListener) {
        // The references are kept until the next init. showPopUp and every later step read
        // mMainActivity, so this must run first.
        mMainActivity = activity;
        mView = v;
        mReLoadTopListener = loadTopListener;
    }

    /**
     *  緊急更新ポップアップダイアログを表示
     */
    public void showPopUp() {

        // Without init there is no activity, and nothing is shown or downloaded.
        if (mMainActivity != null) {

            // layout読み込み
            View popUpView = LayoutInflater.from(mMainActivity).inflate(R.layout.fragment_urgent_update, null);
            // Keeps the display on while the popup is visible, so a long download is not cut short
            // by the screen turning off.
            popUpView.setKeepScreenOn(true); // 画面ロックさせない

            // The popup is sized to the full display, so it covers the whole screen.
            Display display = mMainActivity.getWindowManager().getDefaultDisplay();
            Point p = new Point();
            display.getSize(p);
            int width = p.x;
            int height = p.y;

            // 閉じる×ボタン
            TextView closeButton = (TextView) popUpView.findViewById(R.id.popup_close_button);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // While a download or extraction is running, the close button asks for
                    // confirmation first. Otherwise it dismisses at once. Either way, the dismiss
                    // listener cancels the work.
                    if (mUrgentUpdatePopupWindow.isShowing()) {
                        if (mNowProcessing) {
                            new AlertDialog.Builder(mMainActivity)
                                    .setTitle(R.string.down_cancel_confirm_title)
                                    .setMessage(R.string.down_cancel_confirm)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            // Confirming takes the normal dismiss path, whose
                                            // listener clears mNowProcessing so the download loop
                                            // stops at its next chunk.
                                            mUrgentUpdatePopupWindow.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, null).show();

                        } else {
                            mUrgentUpdatePopupWindow.dismiss();
                        }
                    }
                }
            });
            // PopupWindow生成
            //view, width, height, focusable
            mUrgentUpdatePopupWindow = new PopupWindow(popUpView, width, height, true);

            // 背景黒で透過の濃さを変更
            popUpView.getBackground().setAlpha(180);
            // With no background and outside touches disabled, taps outside the popup do not close
            // it; the close and finish buttons dismiss it.
            mUrgentUpdatePopupWindow.setBackgroundDrawable(null);
            mUrgentUpdatePopupWindow.setOutsideTouchable(false);

            /**
             * dismiss時のイベント追加
             */
            mUrgentUpdatePopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {

                    // Runs on every dismiss, however it was triggered, so a closed popup never
                    // keeps downloading or extracting.
                    cancelDownload();

                    // The top screen is reloaded only after a successful apply; clearing the flag
                    // keeps a later dismiss from reloading again.
                    if ( mFinishFlg ) {
                        if (mReLoadTopListener != null) {
                            mReLoadTopListener.reLoadTop();
                        }

                        mFinishFlg = false;
                    }
                }
            });

            // The window is shown before the progress views are looked up and before the storage
            // check, so the alerts below appear over an open popup.
            mUrgentUpdatePopupWindow.showAtLocation(mView, Gravity.CENTER, 0, 20);

            // 進捗ダイアログ初期化
            getProgressBarAndMessageView(popUpView);

            // 作業ディレクトリが作成できるか
            try {

                // getExternalFilesDir can return null when external storage is unavailable.
                // getPath then throws, and the catch below turns that into the no-storage alert.
                String downloadDir = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();

                float freeSize = StorageUtils.getFreeDiskSpace(downloadDir);
                // The download starts only when StorageUtils accepts the free space against the
                // value 2. Otherwise its message is shown and the popup stays open without
                // starting anything.
                if ( StorageUtils.checkFreeDiskSpace( freeSize, 2) ) {
                    // ダウンロード開始
                    doPostAndStartDownload();
                } else {
                    showStorageAlert(StorageUtils.buildAlertMessage(freeSize, 2));
                }

            } catch (Throwable e) {
                // Any failure here, including a missing external directory, shows the no-storage
                // alert and leaves mNowProcessing false, so the close button dismisses without
                // asking.
                e.printStackTrace();
                showStorageAlert("利用できる外部ストレージがありません");
            }
        }
    }

    /**
     * 空き容量不足・外部ストレージ無しを知らせる
     */
    private void showStorageAlert(String message) {
        // Informational dialog with only a close button; closing it does not close the popup.
        new AlertDialog.Builder(mMainActivity)
                .setTitle(R.string.confirm)
                .setMessage(message)
                .setPositiveButton(R.string.close, null).show();
    }

    /**
     * プログレスバー、メッセージView初期化
     */
    private void getProgressBarAndMessageView(View popUpView) {
        // The views are looked up again on every showPopUp, because each call inflates a new
        // layout.
        mProgressDiffDownload = (ProgressBar) popUpView.findViewById( R.id.pg_diff_download );
        mTvDiffDownload = (TextView) popUpView.findViewById( R.id.tv_diff_download_message );
        mTvTitle = (TextView) popUpView.findViewById( R.id.tv_urgent_title );
        mBtnFinish = (Button) popUpView.findViewById( R.id.button_urgent_finish );

        // The finish button becomes visible only after a successful apply. Dismissing through it
        // sets off the dismiss listener and, through mFinishFlg, the top-screen reload.
        mBtnFinish.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mUrgentUpdatePopupWindow.dismiss();
            }
        });

    }

    /**
     *  現在のローカルDBのパッチ番号を取得する。
     * @return パッチ番号
     */
    private int getLocalPatchNo( ) {

        // The method returns 0 when the master database file is missing or the manage table has no
        // row. The server then sees the device as having no patches applied.
        int patchNo = 0;

        String databaseDir = mMainActivity.getApplicationInfo().dataDir + "/databases";
        File databasePath = new File(databaseDir);

        // ローカルマスタDBのパッチ番号をチェック
        File dbFile = new File(databasePath, "Master.dldb");
        if (dbFile.exists()) {

            // Opens the master database by its full path in the app's databases directory.
            DbOpenHelper dbOpenHelper = new DbOpenHelper(mMainActivity.getApplicationContext(), dbFile.getPath(), null, DbOpenHelper.DB_VERSION);

            SQLiteDatabase db = dbOpenHelper.getReadableDatabase();
            // simpleQueryForLong returns the first column of the first row and throws
            // SQLiteDoneException when there are no rows, which leaves patchNo at 0.
            SQLiteStatement statement = db.compileStatement("SELECT patch_no FROM manage;");
            try {
                patchNo = (int) statement.simpleQueryForLong();

                LogUtil.d("aida", String.format("current manage:patch_no = %d", patchNo));
            } catch (SQLiteDoneException e) {
                e.printStackTrace();
            } finally {
                // The statement and database are closed in finally, even when the query throws.
                statement.close();
                db.close();
            }

        }

        return patchNo;

    }

    /**
     * 緊急更新ダウンロード開始
     */
    private void doPostAndStartDownload() {

        // 初期化
        mProgressDiffDownload.setProgress( 0 );
        // The instance is reused, so both completion flags must be cleared before each new run.
        mCompDownload = false;
        mCompUnZip = false;

        mTvDiffDownload.setText( R.string.now_preparing );
        mTvDiffDownload.setTextColor( mMainActivity.getResources().getColor( R.color.gray ) );
        mTvTitle.setText( R.string.downloading_now );
        // Set before the thread starts, so the read loop sees it true; clearing it from the UI
        // thread stops the loop.
        mNowProcessing = true;

        // 時間計測開始時間
        mMeasureStartTime = System.currentTimeMillis();
        // 既に計算させた進捗率
        mCalcedRate = 0.0;

        // Network and file work runs on this thread. It first reads the local patch number from
        // the master database, and every view change from it is posted through runOnUiThread.
        final Thread downloadThread = new Thread(new Runnable() {
            @SuppressLint("DefaultLocale")
            @Override
            public void run() {

                // ローカルマスタDBのパッチ番号をチェック
                int localPatchNo = getLocalPatchNo();

                // サーバーパス
                URL url = null;
                try {
                    url = new URL("https://dlapi.example/dlpapi/webapp/dataDownloadApi.php");
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }

                // The ticket and device id are URL-encoded because they go into a form-encoded
                // POST body.
                String ticket = AppConfig.getInstance().getTicket();
                String encodedTicket = null;
                try {
                    encodedTicket = URLEncoder.encode(ticket, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // ANDROID_ID is sent as the device identifier in the request body.
                String udid = Settings.Secure.getString(mMainActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
                String encodedUdid = null;
                try {
                    encodedUdid = URLEncoder.encode(udid, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                HttpURLConnection connection = null;
                try {

                    // POST request with 60-second connect and read timeouts, no caching, and a
                    // body written before the response is read.
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setDoInput(true);
                    connection.setUseCaches(false);
                    connection.setConnectTimeout( 1000 * 60 );
                    connection.setReadTimeout( 1000 * 60 );
                    connection.connect();

                    OutputStreamWriter out = new OutputStreamWriter(connection.getOutputStream());
                    BufferedWriter bw = new BufferedWriter(out);

                    // Form body: fileload fixed at 2, the local patch number, the ticket and the
                    // device id. For example, a local patch of 5 sends patchNo=5.
                    bw.write(String.format("fileload=%s&patchNo=%d&ticketId=%s&udid=%s", "2", localPatchNo, encodedTicket, encodedUdid ) );
                    bw.flush();
                    bw.close();
                    out.close();

                    // patchNo stays -1 when the response has no usable patch_no header, which
                    // makes the newer-patch check below fail and show the error text.
                    int patchNo = -1;
                    String downloadFileName = "";
                    int downloadedSize = 0;
                    int totalFileSize = 0;

                    // The response headers drive the download: patch_no, a file name from
                    // Content-Disposition, the size from Content-size or Content-Length (the one
                    // visited later wins), and end_take_ymd.
                    Map<String,List<String>> map = connection.getHeaderFields();
                    for (Map.Entry<String,List<String>> entry : map.entrySet()) {

                        // The status line appears in this map under a null key, so it is skipped.
                        if (entry.getKey() != null) {

                            if (entry.getKey().equals("patch_no")) {
                                List<String> value = entry.getValue();
                                if (!value.isEmpty() && !value.get(0).trim().equals("")) {
                                    patchNo = Integer.parseInt(value.get(0));
                                    // The gap between server and local patch numbers, for example
                                    // 8 minus 5 gives 3. It is replaced by the archive's entry
                                    // count once the download completes.
                                    mPatchNo = patchNo;

                                    // 解凍ファイル数を取得
                                    mFileCount = patchNo - localPatchNo;

                                    LogUtil.d("aida", "patch_no = " + patchNo);
                                }
                            } else if (entry.getKey().equals("Content-Disposition")) {
                                List<String> value = entry.getValue();
                                if ( !value.isEmpty() && !value.get(0).trim().equals("") ) {
                                    String disposition = value.get(0);
                                    // Takes the text between the first and last double quote. For
                                    // example, attachment; filename="patch.zip" gives patch.zip.
                                    downloadFileName = disposition.substring(disposition.indexOf("\"") + 1, disposition.lastIndexOf("\""));
                                    LogUtil.d("aida", "file name=" + downloadFileName);
                                }
                            } else if (entry.getKey().equals("Content-size")) {
                                List<String> value = entry.getValue();
                                if ( !value.isEmpty() && !value.get(0).trim().equals("") ) {
                                    totalFileSize = Integer.parseInt(value.get(0).trim());
                                    LogUtil.d("aida", String.format("file size=%d", totalFileSize));
                                }
                            } else if (entry.getKey().equalsIgnoreCase("Content-Length")) {
                                List<String> value = entry.getValue();
                                if ( !value.isEmpty() && !value.get(0).trim().equals("") ) {
                                    totalFileSize = Integer.parseInt(value.get(0).trim());
                                    LogUtil.d("aida", String.format("file size=%d", totalFileSize));
                                }
                            } else if (entry.getKey().equals("end_take_ymd")) {
                                List<String> value = entry.getValue();
                                if ( !value.isEmpty() && !value.get(0).trim().equals("") ) {
                                    mEndTakeYmd = value.get(0).trim();
                                    LogUtil.d("aida", String.format("end_take_ymd=%s", mEndTakeYmd));
                                }
                            }
                        }

                        LogUtil.d("aida", String.format("Key:%s Value:%s", entry.getKey(), entry.getValue()));
                    }

                    LogUtil.d("aida", String.format("WebPatchNo=%d, LocalPatchNo=%d", patchNo, localPatchNo));

                    // The file is downloaded only when the server's patch is newer than the local
                    // one; an equal, older or missing patch number shows the failure text.
                    if ( patchNo > localPatchNo ) {

                        String downloadDir = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath();
                        // An empty file name from the headers falls back to temp.zip.
                        if ( downloadFileName != null && downloadFileName.equals("") ) {
                            downloadFileName = "temp.zip";
                        }

                        File downloadFile = new File( downloadDir + "/" + downloadFileName );
                        // Compares canonical paths, so a name that resolves outside the download
                        // directory, such as ../x.zip, throws IOException and ends in the failure
                        // text.
                        String downloadDirPath = new File( downloadDir ).getCanonicalPath() + File.separator;
                        if ( !downloadFile.getCanonicalPath().startsWith( downloadDirPath ) ) {
                            throw new IOException( "invalid file name: " + downloadFileName );
                        }

                        InputStream in = connection.getInputStream();
                        BufferedInputStream bis = new BufferedInputStream(in);
                        BufferedOutputStream bos = new BufferedOutputStream( new FileOutputStream(downloadFile) );
                        int len;
                        // Reads in 8 KB chunks.
                        byte[] buff = new byte[8192];  // バッファ
                        // 残り時間の表示文言（計算できるまでは計算中を表示）
                        String restMessage = "残り時間計算中...";
                        // The loop ends at end of stream or as soon as the popup is closed.
                        while (true) {
                            //InputStreamを読み込み
                            len = bis.read(buff);
                            // After a close, the chunk just read is discarded; the partial size
                            // then fails the completeness check below, and the failure text is
                            // shown.
                            if (len == -1 || !mNowProcessing) {  // 閉じられたら中断
                                break;
                            }

                            bos.write(buff, 0, len);
                            downloadedSize += len;

                            LogUtil.d("aida", String.format("downloaded=%d", downloadedSize ));

                            //ダウンロード率計算
                            double downloadProgress = (((double) downloadedSize / (double) totalFileSize) * 100);

                            // 残り時間の計算とフォーマット
                            double stepTime = System.currentTimeMillis() - mMeasureStartTime;
                            // Average bytes per second since the start. For example, 500,000 bytes
                            // after 5,000 ms gives 100,000.
                            double rate = downloadedSize / (stepTime / 1000.0);

                            // The time is estimated only when the total size is known and some
                            // data has arrived; until the first checkpoint the "calculating" text
                            // stays.
                            if ( downloadedSize > 0 && totalFileSize > 0 ){

                                // For example, with 1,000,000 total bytes and mCalcedRate at 0.05,
                                // the checkpoint is 75,000. Only one step is taken per chunk, so
                                // the estimate refreshes at most once per read.
                                int checkPoint = (int)( (double)totalFileSize * ( mCalcedRate + CALC_RATE_STEPS ) );
                                if ( downloadedSize > checkPoint ) {

                                    // Remaining seconds are (total minus downloaded) divided by
                                    // the rate. For example, 600,000 bytes left at 100,000 bytes
                                    // per second gives 6 seconds.
                                    mCalcedRate += CALC_RATE_STEPS;

                                    // 残り時間
                                    double remaining = (totalFileSize - downloadedSize) / rate;

                                    if ( remaining > 0 ) {
                                        // Over an hour shows hours and minutes (3725 s gives 1
                                        // hour 2 minutes). Over a minute shows minutes and seconds
                                        // (125 s gives 2 minutes 5 seconds). Anything else shows
                                        // seconds.
                                        if (remaining > 3600) {
                                            restMessage = String.format("残り時間 約%d時間%d分", (((int) remaining) / 3600), ((((int) remaining) % 3600) / 60));
                                        } else if (remaining > 60) {
                                            restMessage = String.format("残り時間 約%d分%d秒", (((int) remaining) / 60), (((int) remaining) % 60));
                                        } else {
                                            restMessage = String.format("残り時間 約%d秒", (((int) remaining)));
                                        }
                                    }
                                }
                            }


                            // プログレス表示
                            showDownloadProgress((int)downloadProgress, restMessage, downloadedSize, totalFileSize);

                        }

                        // The streams are closed after the loop, whether it ended normally or
                        // because the popup was closed.
                        bis.close();
                        bos.close();

                        // ダウンロード成功時の処理
                        if ( totalFileSize > 0 && downloadedSize > 0 && downloadedSize >= totalFileSize ) {

                            // Success needs a known size and at least that many bytes received.
                            // The bar is then fixed at 50, the download half, before extraction
                            // begins.
                            mMainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mCompDownload = true;
                                    mTvDiffDownload.setText( "" );
                                    mTvDiffDownload.setTextColor(mMainActivity.getResources().getColor(R.color.blue));
                                    mTvTitle.setText(R.string.on_update);
                                    // 進捗50%確定させる
                                    mProgressDiffDownload.setProgress(50);
                                }
                            });


                            // 解凍
                            zipFileExtractor = new ZipFileExtractor(mMainActivity, UrgentUpdatePopupManager.this);

                            // The archive is extracted into the app's databases directory, which
                            // is created if it is missing.
                            File dbDirFullPath = new File(mMainActivity.getApplicationInfo().dataDir + "/databases");
                            if (!dbDirFullPath.exists()) {
                                dbDirFullPath.mkdirs();
                            }
                            LogUtil.d("minami", "dataDir=" + dbDirFullPath);
                            // The archive's entry names are listed before extraction, so
                            // onZipFileExtractSuccess can check the extracted files and
                            // doApplyPatch knows which files to read.
                            if (downloadFile.isFile()) {

                                // ZIPファイルの取得。
                                ZipFile zipFile = new ZipFile( downloadFile );
                                // From here on, mFileCount is the archive's entry count rather
                                // than the patch gap.
                                mFileCount = zipFile.size();
                                mListFileName = new ArrayList<String>();

                                // ZIPアーカイブファイル内の全エントリーを走査
                                Enumeration entries = zipFile.entries();
                                while (entries.hasMoreElements()) {

                                    ZipEntry entry = (ZipEntry) entries.nextElement();
                                    mListFileName.add(entry.getName());
                                }
                                zipFile.close();

                                LogUtil.d("aida", String.format("zip file contains %d files", mFileCount));
                                LogUtil.d("aida", mListFileName.toString());

                                // Arguments for ZipFileExtractor.execute: the archive path, the
                                // target directory and the fixed string "1".
                                final String[] params = new String[] {
                                        downloadFile.getPath(),
                                        dbDirFullPath.getPath(),
                                        "1"
                                };

                                // Extraction is started from the UI thread and skipped if the
                                // popup was closed while the archive was being listed.
                                mMainActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // 閉じられていたら展開しない
                                        if (mNowProcessing) {
                                            zipFileExtractor.execute( params );
                                        }
                                    }
                                });
                            }
                        } else {
                            // Incomplete download: a size mismatch, an unknown size or a download
                            // stopped by closing.
                            showError();
                        }

                    } else {
                        showError();
                    }

                } catch (ProtocolException e) {
                    e.printStackTrace();
                    showError();
                } catch (IOException e) {
                    e.printStackTrace();
                    // Protocol and I/O failures, including a rejected file name and timeouts, show
                    // the failure text; the connection is disconnected in finally in every case.
                    showError();
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
            }
        });
        downloadThread.start();
    }

    /**
     * ダウンロード失敗の表示 (×ですぐ閉じられるようにする)
     */
    private void showError() {

        // Clearing the flag lets the close button dismiss without asking; the failure message
        // replaces the progress text.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mNowProcessing = false;
                mTvDiffDownload.setText( R.string.update_urgent_failed );
            }
        });
    }

    /**
     * ダウンロードプログレス表示
     */
    private void showDownloadProgress(final int progress, final String restTime, final int downloaded, final int total) {

        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Maps the download percentage onto the first half of the bar: for example, 60
                // becomes 30.
                int displayProgress =  (int) (progress * RATE_EMERGENCY_DOWNLOAD / 100.0);
                
                // Integer division by 1024: for example, 1,536,000 bytes shows as 1500KB.
                int downFileSize = downloaded / 1024;
                int totalFileSize = total / 1024;

                mProgressDiffDownload.setProgress( displayProgress );
                mTvDiffDownload.setTextColor(mMainActivity.getResources().getColor(R.color.black));
                // The text is replaced only once the percentage is above 0, so the preparing
                // message stays until the first whole percent arrives.
                if (progress > 0) {
                    mTvDiffDownload.setText(String.format("%dKB/%dKB", downFileSize, totalFileSize)
                            + "(" + displayProgress + "％)\n" + restTime);
                }
            }

        });
    }

    /**
     * The no-argument callback does nothing; the work happens in the variant that takes a download
     * id.
     */
    @Override
    public void onZipFileExtractSuccess() {
    }

    /**
     * Counts the files in the databases directory that match an archive entry name. For example,
     * three entries that are all present give 3 ≥ 3, and the patch is applied. With fewer matches
     * nothing more happens, and the popup stays in its updating state.
     */
    @Override
    public void onZipFileExtractSuccess(int downloadId) {
        LogUtil.d("aida", String.format("extracted %d files", mExtractedCount));
        LogUtil.d("aida", String.format("onZipFileExtractSuccess. download id:%d", downloadId));

        mExtractedCount = 0;
        String databaseDir = mMainActivity.getApplicationInfo().dataDir + "/databases";
        File databasePath = new File(databaseDir);

        if (databasePath != null && databasePath.exists() && databasePath.isDirectory()) {

            File[] files = databasePath.listFiles();
            for (File file : files) {
                for (String fileName : mListFileName) {
                    if (file.isFile() && file.getName().equals(fileName)) {
                        mExtractedCount++;
                        LogUtil.d("aida", file.getName());
                        LogUtil.d("aida", String.format("%d txt files found", mExtractedCount));
                    }
                }
            }
        }

        if (mExtractedCount >= mFileCount) {
            // Any Throwable from the apply clears the processing flag, so the popup can then be
            // closed without confirmation.
            try {
                doApplyPatch();

            } catch (Throwable e) {
                e.printStackTrace();
                mNowProcessing = false;
            }
        }
    }

    @Override
    public void onZipFileExtractError() {
    }

    @Override
    public void onZipFileExtractError(int downloadId) {
        LogUtil.d("aida", String.format("onZipFileExtractError. download id:%d", downloadId));
        // The failure text is shown and the extractor reference is dropped, so a later dismiss has
        // nothing to cancel.
        mNowProcessing = false;
        zipFileExtractor = null;

        mTvDiffDownload.setText( R.string.update_urgent_failed );
    }

    /**
     * 差分パッチをDBに反映させる
     */
    private void doApplyPatch(){

        // Becomes true only after every listed file has been processed; finally uses it to choose
        // between storing the patch number and showing the failure text.
        boolean success = false;

        String databaseDir = mMainActivity.getApplicationInfo().dataDir + "/databases";
        File databasePath = new File(databaseDir);

        // ローカルAuctionDBに反映
        File dbFile = new File(databasePath, "Auction.dldb");
        LogUtil.d("aida", "doApplyPatch");

        // Patch rows are written to Auction.dldb in the app's databases directory.
        DbOpenHelper dbOpenHelper = new DbOpenHelper(mMainActivity, dbFile.getPath(), null, DbOpenHelper.DB_VERSION);

        SQLiteDatabase db = null;

        // 対象レコードが存在するか否かの問い合わせ
        SQLiteStatement statementSelect = null;

        // INSERT文は対象レコードが存在しない場合に使用する
        SQLiteStatement statementInsert = null;

        // UPDATE文は既存データに対するSELECT結果が取得できた場合に使用する
        SQLiteStatement statementUpdate = null;

        try {
            db = dbOpenHelper.getWritableDatabase();

            statementSelect = db.compileStatement("SELECT * FROM auction WHERE auc_id = ?;");
            String sqlCheck = "SELECT count(auc_id) FROM auction WHERE auc_id = ?;";
            // Counts the rows with a given auc_id, which decides between insert and update.
            SQLiteStatement statementCheck = db.compileStatement(sqlCheck);
            String sqlInsert = "INSERT INTO auction (auc_id,place_cd,open_date,car_cd,door_nm,type_nm,exhaust_nm,grade_cd,option_s,comnt2_nm,color_nm,k_color_cd,inspect_nm,distance_num,syear_num,tyear_num,dealer_cd,a_value_nm,price_num,start_price_num,left_hand,yonku,roof,kawa,navi,alumi_num,full_aero,diesel,a_ryusatsu_flg,i_value,tokki) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";
            statementInsert = db.compileStatement(sqlInsert);
            String sqlUpdate = "UPDATE auction SET auc_id = ?,place_cd = ?, open_date = ?, car_cd = ?, door_nm = ?, type_nm = ?, exhaust_nm = ?, grade_cd = ?, option_s = ?, comnt2_nm = ?, color_nm = ?, k_color_cd = ?, inspect_nm = ?, distance_num = ?, syear_num = ?, tyear_num = ?, dealer_cd = ?, a_value_nm = ?, price_num = ?, start_price_num = ?, left_hand = ?, yonku = ?, roof = ?, kawa = ?, navi = ?, alumi_num = ?, full_aero = ?, diesel = ?, a_ryusatsu_flg = ?, i_value = ?, tokki = ? WHERE auc_id = ?;";
            statementUpdate = db.compileStatement(sqlUpdate);

            // Walks the first mFileCount entry names as text files in the databases directory; a
            // missing or unreadable file is skipped without failing the apply.
            for( int i = 0; i < mFileCount; i ++ ){

                File txtFile = new File(databasePath, mListFileName.get(i) );
                LogUtil.d( "aida", txtFile.toString() );
                if( txtFile != null && txtFile.exists() && txtFile.isFile() && txtFile.canRead() ) {

                    BufferedReader br = null;

                    try {
                        FileReader fr = new FileReader(txtFile);
                        br = new BufferedReader(fr);
                        String line;

                        // 1行ずつファイルを読み込む
                        while ((line = br.readLine()) != null) {

                            // 区切り文字で分割
                            String[] strData = line.split("\\|", -1);
                            // The -1 limit keeps trailing empty fields, so "1|A|" splits into "1",
                            // "A" and "". Field 0 is the operation flag and the rest are column
                            // values.
                            List<String> list = new ArrayList<String>(Arrays.asList(strData));
                            // Dropping the flag leaves the values in the insert statement's column
                            // order.
                            list.remove(0);
                            String[] trimmedData = list.toArray(new String[list.size()]);

                            String updFlg = strData[0];
                            if (strData != null && updFlg.equals("1")) {  // 追加/更新の場合

                                // Add or update lines need 32 fields, the flag plus 31 columns;
                                // lines of any other length are skipped.
                                if (strData.length == 32) {

                                    try {

                                        LogUtil.d("aida", "select");
                                        // strData[1] is the auc_id value.
                                        statementCheck.bindString(1, strData[1]);
                                        long cnt = statementCheck.simpleQueryForLong();
                                        LogUtil.d("aida", String.format("Number of records : %d", cnt));

                                        if (cnt == 0L) {

                                            LogUtil.d("aida", "insert");
                                            // Every value is bound as a string, in column order.
                                            statementInsert.bindAllArgsAsStrings(trimmedData);
                                            statementInsert.execute();
                                            statementInsert.clearBindings();

                                        } else {
                                            LogUtil.d("aida", "update");
                                            // Appends auc_id again for the WHERE clause, giving 32
                                            // arguments: 31 SET values plus 1 key.
                                            list.add(list.get(0));
                                            String[] whereColData = list.toArray(new String[list.size()]);
                                            statementUpdate.bindAllArgsAsStrings(whereColData);
                                            statementUpdate.executeUpdateDelete();
                                            statementUpdate.clearBindings();
                                        }

                                    } catch (SQLiteDoneException e) {
                                        e.printStackTrace();
                                        // An empty result from the count query aborts the whole
                                        // apply, the same way an SQL error does. Rows written
                                        // before the failure stay, because this method opens no
                                        // transaction.
                                        return;
                                    } catch (SQLException e) {
                                        e.printStackTrace();
                                        return;  // 失敗を表示し、パッチ番号は進めない (finally)
                                    } finally {
                                        statementSelect.clearBindings();
                                    }

                                }
                                // DELETE
                            } else if (strData != null && updFlg.equals("2")) {

                                // Flag 2 deletes by auc_id and needs exactly 2 fields; lines with
                                // any other flag are ignored.
                                LogUtil.d("aida", "delete");

                                // フォーマット確認 (無い行の DELETE は何もしないので存在は確かめない)
                                if (strData.length == 2) {

                                    String deleteSql = "DELETE FROM auction WHERE auc_id = ?;";

                                    LogUtil.d("aida", deleteSql);
                                    db.execSQL(deleteSql, new Object[] { strData[1] });
                                }
                            }
                        }

                        // The reader is closed here only on the normal path.
                        br.close();

                    } catch (IOException e) {
                        e.printStackTrace();
                        return;  // 失敗を表示し、パッチ番号は進めない (finally)

                    } catch (SQLiteException e) {
                        e.printStackTrace();
                        return;

                    } catch (SQLException e) {
                        e.printStackTrace();
                        return;
                    }

                }
            }

            // Reached only when no file made the method return early.
            success = true;

            LogUtil.d("aida", "setTransactionSuccessful");

            // Moves the bar to 100 and, once both the download and the apply are done, swaps the
            // message for the finish button.
            mMainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDiffDownload.setIndeterminate(false);

                    // アップデート完了時の進捗処理
                    mProgressDiffDownload.setProgress(100);
                    mCompUnZip = true;

                    if (mCompDownload && mCompUnZip) {
                        mTvTitle.setText(R.string.update_urgent_finished);
                        mTvDiffDownload.setVisibility(View.GONE);
                        mBtnFinish.setVisibility(View.VISIBLE);
                    }
                }
            });

        } catch (SQLiteDatabaseLockedException e) {
            // Failures while opening the database or compiling the statements leave success false,
            // so the failure text is shown.
            e.printStackTrace();
        } catch (SQLiteException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            if (statementSelect != null) statementSelect.close();
            if (statementUpdate != null) statementUpdate.close();
            if (statementInsert != null) statementInsert.close();
            if (db != null) db.close();

            // Cleared whatever the outcome, so the close button no longer asks for confirmation.
            mNowProcessing = false;

            // The patch number moves forward only on success, so after a failure the next run asks
            // the server again from the old local number.
            if (success) {

                // DBのパッチ番号の更新
                updatePatchNo();

                // dismiss時にトップを再読み込みさせる
                mFinishFlg = true;

            } else {

                mTvDiffDownload.setText( R.string.update_urgent_failed );
            }

            if (dbOpenHelper != null) {
                dbOpenHelper.close();
            }

            // The work files are removed after every outcome, success or failure.
            removeFiles();
        }

    }

    /**
     * DBのパッチ番号の更新
     */
    private void updatePatchNo(){

        LogUtil.d("aida", "updatePatchNo");
        String databaseDir = mMainActivity.getApplicationInfo().dataDir + "/databases";
        File databasePath = new File(databaseDir);
        File dbFile = new File(databasePath, "Master.dldb");

        if (dbFile.exists()) {

            DbOpenHelper dbOpenHelper = new DbOpenHelper(mMainActivity, dbFile.getPath(), null, DbOpenHelper.DB_VERSION);
            // The number is placed into the SQL text, and the UPDATE has no WHERE clause, so it
            // sets patch_no on every row of manage.
            String sql = String.format("UPDATE manage SET patch_no = %s;", String.valueOf(mPatchNo));
            LogUtil.d("aida", sql);

            SQLiteDatabase db = null;

            try {
                db = dbOpenHelper.getWritableDatabase();
                // endTransaction in finally commits only if setTransactionSuccessful was reached;
                // otherwise the update is rolled back.
                db.beginTransaction();
                db.execSQL(sql);
                db.setTransactionSuccessful();
                LogUtil.d("aida", "setTransactionSuccessful");

            } catch (SQLiteDatabaseLockedException e) {
                e.printStackTrace();
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {

                if (db != null) {
                    db.endTransaction();
                    db.close();
                }

                if (dbOpenHelper != null) {
                    dbOpenHelper.close();
                }
            }
        }
    }

    /**
     * ダイアログ閉じるイベント
     */
    private void cancelDownload() {

        // Stops the download loop, keeps a pending extraction from starting, and cancels a running
        // extractor with interruption allowed.
        mNowProcessing = false;

        if ( zipFileExtractor != null ) {
            zipFileExtractor.cancel(true);
        }
    }

    /**
     * ダウンロード・展開で残った作業ファイルを削除する
     */
    private void removeFiles(){

        LogUtil.d("aida", "removeFiles");

        if (mMainActivity != null) {

            // Deletes names containing .txt, .zip, .dldb or .php from the external downloads
            // directory. The match uses contains rather than a suffix check, so a name such as
            // a.zip.bak is also removed.
            File pathExternalDir = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
            if (pathExternalDir != null && ((pathExternalDir == null) || ((pathExternalDir.exists())))) {

                LogUtil.d("minami", "pathExternalDir=" + pathExternalDir);

                FilenameFilter filter = new FilenameFilter(){
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.contains(".txt") || name.contains(".zip") || name.contains(".dldb") || name.contains(".php") ;
                    }
                };
                File[] files = pathExternalDir.listFiles(filter);
                if(files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }

                String databaseDir = mMainActivity.getApplicationInfo().dataDir + "/databases";
                File databasePath = new File(databaseDir);

                // Here .dldb is left out, so the Master and Auction database files in the
                // databases directory are kept while leftover text and archive files are removed.
                FilenameFilter filterDbDir = new FilenameFilter(){

                    @Override
                    public boolean accept(File dir, String name) {
                        return name.contains(".txt") || name.contains(".zip") || name.contains(".php");
                    }
                };

                files = databasePath.listFiles(filterDbDir);

                if(files != null) {
                    for (File file : files) {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * ポップアップウィンドウの非表示
     */
    public void dismissPopupWindow() {

        // Closes the popup only if it is showing; the dismiss listener then cancels any work and,
        // after a success, reloads the top screen.
        if( mUrgentUpdatePopupWindow != null && mUrgentUpdatePopupWindow.isShowing() ) {
            mUrgentUpdatePopupWindow.dismiss();
        }

    }
}
