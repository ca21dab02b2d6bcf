/*
 * Runs the full data refresh inside a full-screen popup: it checks the login ticket and free
 * storage, downloads two archives through DownloadManager, extracts them into the app's databases
 * directory, and records completion. showPopUp starts the chain with a ticket check, and
 * onCheckTicketSuccess then calls startDownload, which registers both downloads and starts one
 * polling thread per download to drive the progress bar. DownloadReceiver completion events start
 * a ZipFileExtractor, and once both extractions report success, completeProcess saves timestamps
 * and flags. On failure, checkResponse reads the server's error header to choose between a forced
 * logout and a retry button. The instance and its UI fields are shared by the UI thread and the
 * polling threads; init has to run before showPopUp, because dismissing the popup unregisters the
 * receiver.
 */
package jp.co.calvadex.datalinepro.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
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
import jp.co.calvadex.datalinepro.favoritecond.SearchParam;
import jp.co.calvadex.datalinepro.favoritecond.SearchParamManager;
import jp.co.calvadex.datalinepro.login.LoginManager;
import jp.co.calvadex.datalinepro.util.DateUtil;
import jp.co.calvadex.datalinepro.util.LogUtil;
import jp.co.calvadex.datalinepro.util.StorageUtils;

/**
 * 全件更新ポップアップ
 *         <p>
 *         全件更新DL、解凍、データ置き換えモジュール
 *         </p>
 */
@SuppressLint("DefaultLocale")
public class AllUpdatePopupManager implements ZipFileExtractor.ZipFileExtractorListener,
		LoginManager.CheckTicketListener {
	/**
	 * Eagerly created single instance; its fields keep the state of one refresh run and are
	 * overwritten on each showPopUp and startDownload.
	 */
	private static AllUpdatePopupManager sInstance = new AllUpdatePopupManager();
	
	// インデックス(初期データダウンロード)
	/** オークションデータ */
    private static final int INDEX_AUCTION = 0;
    /** マスタデータ */
    private static final int INDEX_MASTER = 1;
	
	/** DL完了イベントのレシーバ */
	private	DownloadReceiver	mReceiver	=	new DownloadReceiver();
	/** ポップアップウィンドウ */
	private PopupWindow mPopupAllUpdate;
	/** ビュー */
	private View mView;
	/** UI */
	private TextView mTvAuctionDownload;
	/** 解凍・置き換えUI */ 
	private TextView mTvAuctionDecompress;
	/** 解凍・置き換えメッセージ */
	private TextView mTvMessage;
	/** DLUI */
	private ProgressBar mProgressAuctionDownload;
	/** 現在の状態を表すメッセージ */
	private	TextView	mTvAllUpdateMain;
	/** DLid */
	private long[] mDownloadIds = { -1, -1 };	//DL中のファイルのID
	/**
	 * Extra percentage points added on top of the download share: 10 when the second file finishes
	 * downloading, 20 when the first is extracted and 10 when the second is extracted, 40 in all,
	 * so 60 for downloads plus 40 reaches 100.
	 */
	private int totalDownUnZip;
	/**
	 * Last kilobyte counts shown for the first download, reused by the extraction callbacks to
	 * redraw the same "done/total KB (n%)" text.
	 */
	private int KBDownloaded;
	private int KBTotal;
	private MainActivity mMainActivity;
	private Button mBtnFinish;
	private Button mBtnRetry;
	private	ZipFileExtractor	zipFileExtractor	=	null;			//解凍処理
	/**
	 * Set true by onZipFileExtractSuccess(int) when the matching download id is extracted;
	 * completion needs both this and mMasterUnZip.
	 */
	private Boolean mAuctionUnZip;
	private Boolean mMasterUnZip;
    //現在DLしているファイル
    private int mCurInitialIndex;
    /**
     * URL of the most recently registered download, which is the second file after startDownload;
     * checkResponse re-requests it to read the error header.
     */
    private String mUrl;
    /**
     * Fraction of the total already passed as a time-estimate checkpoint, raised by
     * CALC_RATE_STEPS one step at a time per poll.
     */
    private double mAucCalcedRate;
    private double mMasterCalcedRate;
    /**
     * Start time shared by both polling threads; each thread copies its own per-index start time
     * into it before computing elapsed time.
     */
    private long mMeasureStartTime;
    private long mAuctionMeasureStartTime;
    private long mMasterMeasureStartTime;
    /**
     * Download share of the bar (0 to 60) from the latest progress update of the first file.
     */
    private int mIntProgressAuctionDownload;
    /**
     * With 0.025 the estimate is refreshed 40 times over a download, for example at 25,000-byte
     * intervals of a 1,000,000-byte file.
     */
    private static final double CALC_RATE_STEPS = 0.025d;	//残り時間算出バーの伸び
    /**
     * Written on the UI thread and read by the polling threads, hence volatile; setting it false
     * ends every polling loop, and it also decides whether the close button asks for confirmation.
     */
    private volatile boolean mNowProcessing; //DL中フラグ
    //リロードリスナ
    private ReLoadTopListener mReLoadTopListener;
    //過ぎた時間
    private long mPastTimeAuction = 0;
    /**
     * Download durations in milliseconds, set when each completion event arrives and turned into
     * seconds in regPastTime.
     */
    private long mPastTimeMaster = 0;
    //終了フラグ
    private boolean mFinishFlg = false;
    
	private AllUpdatePopupManager() {
	}

	/**
	 * Returns the shared instance; callers must still call init with the activity before
	 * showPopUp.
	 */
	public static AllUpdatePopupManager getInstance() {
		if (sInstance == null) {
			sInstance = new AllUpdatePopupManager();
		}
		return sInstance;
	}

	/**
	 * 初期化処理
	 * 
	 * @param mainActivity
	 * @param v
	 */
	public void init(MainActivity mainActivity, View v, ReLoadTopListener reLoadTopListener) {
		// The activity and anchor view are kept for inflating the popup, running code on the UI
		// thread, and reaching system services.
		mMainActivity = mainActivity;
		mView = v;
		mReLoadTopListener = reLoadTopListener;
		
		//DL完了イベントの受け取りのレシーバを登録
		mReceiver.setListener(mDownloadReceiverListener);
        // The receiver stays registered until the popup is dismissed; onDismiss unregisters it, so
        // init must run again before the next showPopUp.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
        mMainActivity.registerReceiver(mReceiver, filter);
	}

	/**
	 * ポップアップウィンドウの表示
	 */
	public void showPopUp() {

		if (mMainActivity != null) {
		    TrackEvent.trackEvent("ALLUPDATE_OPEN");
			LayoutInflater inflater = LayoutInflater.from(mMainActivity);
			View contentView = inflater.inflate(R.layout.fragment_all_update, null);
			
			// Keeps the screen on while the popup is shown, so a long download is not interrupted
			// by the display sleeping.
			contentView.setKeepScreenOn(true);

			// 画面サイズを取得
			Display d = mMainActivity.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            d.getSize(size);
            int width = size.x;
            // The popup is built at the full display size, so it covers the whole screen.
            int height = size.y;

			// ポップアップ閉じるボタンクリック処理
			TextView closeButton = (TextView) contentView
					.findViewById(R.id.popup_close_button);
			closeButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// While a refresh is running, closing asks for confirmation first; either way
					// the dismiss goes through onDismiss, which cancels everything.
					if (mPopupAllUpdate.isShowing()) {
						if(mNowProcessing) {
							AlertDialog.Builder ad = new AlertDialog.Builder(mMainActivity);
							ad.setTitle(R.string.allupdate_stop);
							ad.setMessage(R.string.allupdate_stop_message);
							ad.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									mPopupAllUpdate.dismiss();
								}
							});
							
							ad.setNegativeButton(R.string.no, null);
							ad.show();
						}
						else {
							mPopupAllUpdate.dismiss();
						}
					}
				}
			});
			// The last argument makes the popup focusable, so it takes key and touch input ahead
			// of the activity.
			mPopupAllUpdate = new PopupWindow(contentView, width, height, true);
			// 背景をアルファ指定する
			contentView.getBackground().setAlpha(180);

			// タップ時に他のViewでキャッチされないように背景をnullとして設定する（背景透明指定ではなく）。
			mPopupAllUpdate.setBackgroundDrawable(null);

			// 他をタップしてもタップ処理が無効にする
			mPopupAllUpdate.setOutsideTouchable(false);

            //ダイアログが閉じられた時のイベント処理
            mPopupAllUpdate.setOnDismissListener(new PopupWindow.OnDismissListener() {
                // Every way of closing ends here: downloads and extraction are cancelled, files
                // are removed, and the receiver is released; the top screen is reloaded only after
                // a successful finish.
                @Override
                public void onDismiss() {
					//キャンセル処理
					cancelDownload();
					mReceiver.setListener(null);
                    mMainActivity.unregisterReceiver(mReceiver);
                    //終了対応時はリロードさせる
                    if(mFinishFlg) {
	                    if(mReLoadTopListener != null) {
	                    	mReLoadTopListener.reLoadTop();
	                    }
	                    // The flag is reset so that a later popup closed without finishing does
	                    // not trigger a reload.
	                    mFinishFlg	=	false;
                    }

                }
            });

			// The UI fields below are looked up only after the popup is shown; the download chain
			// starts when the ticket check that follows calls back.
			mPopupAllUpdate.showAtLocation(mView, Gravity.CENTER, 0, 20);

			// プログレスバーｖ取得
			this.getProgressBarAndMessageView(contentView);
			
			//リトライボタンの設定
			setRetryButton(contentView);
			
			//チケットを確認
			LoginManager loginManager = LoginManager.getInstance();
			// The manager calls back onCheckTicketSuccess or onCheckTicketError on this instance.
			loginManager.setCheckTicketListener(this);
	        loginManager.checkTicket();
		}

	}

	/**
	 * プログレスバーを取得する
	 * @param contentView
	 */
	private void getProgressBarAndMessageView(View contentView) {

		// These views belong to the newly inflated content, so every showPopUp replaces the
		// references held in the fields.
		mProgressAuctionDownload = (ProgressBar) contentView.findViewById(R.id.pg_auction_download);
		mTvAuctionDecompress = (TextView) contentView.findViewById(R.id.tv_auction_unzip_message);
		mTvAuctionDownload = (TextView) contentView.findViewById(R.id.tv_auction_download_message);
		mTvAllUpdateMain = (TextView)contentView.findViewById(R.id.tv_alldown_main);
		mTvMessage = (TextView) contentView.findViewById(R.id.total_message);
		mBtnFinish = (Button) contentView.findViewById(R.id.button_allupdate_finish);
		
		mBtnFinish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mPopupAllUpdate.dismiss();
			}
		});
	}
	
	/**
	 * リトライボタンの設定
	 * @param contentView
	 */
	private void setRetryButton(View contentView) {
		// Hidden until checkResponse finds an error code other than "1".
		mBtnRetry = (Button)contentView.findViewById(R.id.btn_retry);
		mBtnRetry.setVisibility(View.GONE);
		mBtnRetry.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The old tasks and files are cleared first, because startDownload overwrites
				// mDownloadIds without cancelling anything.
				cancelDownload();
				startDownload();
				mBtnRetry.setVisibility(View.GONE);
			}
		});
	}

	/**
	 * 初期データダウンロード処理
	 */
	private void startDownload() {
		// Resets every counter and flag so that a retry starts from a 0% bar and from the first
		// file.
		LogUtil.d("touma", String.format("startDownload"));
		//開始時に必ず0からスタート
		mCurInitialIndex	=	INDEX_AUCTION;
		
		mNowProcessing = true;
		mProgressAuctionDownload.setProgress(0);
		mIntProgressAuctionDownload = 0;
		KBDownloaded = 0;
		KBTotal = 0;
		totalDownUnZip = 0;
		mAuctionUnZip = false;
		mMasterUnZip = false;
		mTvAuctionDownload.setText(R.string.now_preparing);
		mTvAuctionDecompress.setText(R.string.now_preparing);
		mTvAllUpdateMain.setText(R.string.now_down_file);
		mTvMessage.setText(R.string.please_wait_message);
        
		//オークションデータとマスタデータはここでD/Lにまとめてぶっこむようにしました。
		doDownloadInitialFiles(INDEX_AUCTION);
		// Both downloads run at the same time; each call registers its own task and its own
		// polling thread.
		doDownloadInitialFiles(INDEX_MASTER);
        
        
	}
    
    /**
     * 指定したインデックスの初期データのダウンロードを開始し、進捗を監視する
     */
    @SuppressLint("DefaultLocale")
	private void doDownloadInitialFiles(final int index) {
        // Both checkpoints are cleared on every call, so after startDownload both time estimates
        // start from 0%.
        mAucCalcedRate = 0;
        mMasterCalcedRate = 0;
        
        //開始時間を記録
        mMeasureStartTime = System.currentTimeMillis();
        
        if( index == INDEX_AUCTION ) {
            mAuctionMeasureStartTime = System.currentTimeMillis();
        }
        else {
            mMasterMeasureStartTime = System.currentTimeMillis();
        }
        
        //ダウンロードURL本体
		final String api = "https://data-api.example/dlpapi/webapp/initialDataDownloadApi.php";
        
		//チケットを取得
		String ticket = AppConfig.getInstance().getTicket();
		String ticketEnc = null;
		// Without an encodable ticket, no task is registered for this index and only the retry
		// message is shown.
		if(ticket != null) {
			try {
				ticketEnc = URLEncoder.encode(ticket, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		if(ticketEnc == null) {
			this.showError();
			return;
		}
		
		//UDIDを取得
		String udid = Settings.Secure.getString(mMainActivity.getContentResolver(),
				Settings.Secure.ANDROID_ID); 
		String udidEnc = null;
		try {
			udidEnc = URLEncoder.encode(udid, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			}
		if(udidEnc == null) {
			this.showError();
			return;
		}
		
		// Auctionのダウンロードへ
		String extension = String.format(Locale.getDefault(),
				"?dldb=%d&ticketId=%s&udid=%s", index+1,
				ticketEnc, udidEnc);
		
		//DLURLを作成
		mUrl = api + extension;
        
        //ダウンロードマネージャ
        final DownloadManager manager = (DownloadManager)mMainActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        //ダウンロードタスクを設定
        mDownloadIds[index] = FileDownloader.registDownloadTask(mMainActivity, mUrl, "データダウンロード", "", false);
        
        //非同期でダウンロード進捗を取得する
        new Thread(new Runnable() {
			
			@SuppressLint("DefaultLocale")
			@Override
			public void run() {
				// The text stays on this placeholder until the first 2.5% checkpoint is crossed.
				String restText = "残り時間計算中...";
				// Each pass queries the download row by id; the loop stops when the bytes received
				// reach the total or when mNowProcessing is cleared.
				while(mNowProcessing) {
					int intSoFar = 0;
		            int intTotal = 0;
		            Cursor cur = null;
		            try {
		                DownloadManager.Query query = new DownloadManager.Query();
		                query.setFilterById(mDownloadIds[index]);
		                cur = manager.query(query);
		                cur.moveToFirst();
		                intSoFar = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
		                intTotal = cur.getInt(cur.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
		                // Percentage of the file received, for example 250,000 of 1,000,000 bytes
		                // gives 25.0.
		                final double progress = (double)intSoFar / (double)intTotal * 100;
		                
		                //開始時間を取得
		                if( index == INDEX_AUCTION ) {
		                    mMeasureStartTime = mAuctionMeasureStartTime;
		                }
		                else {
		                    mMeasureStartTime = mMasterMeasureStartTime;
		                }
		                
		                //現時点の経過時間を算出
		                long stepTime = System.currentTimeMillis() - mMeasureStartTime;
		                //秒速(ダウンロードサイズ/[経過時間(msec/1000)])
		                double bytesPerSec = intSoFar / (stepTime/1000D);
		                
		                //残り時間の計算
		                //最初の時点では0%なので除算前に判定
		                if (intSoFar > 0 && intTotal > 0) {
		                    //各々の後回ごとに残り時間を計算
		                    //後回に超えるタイミングで経過時間、秒速を再計算
		                    if( index == INDEX_AUCTION ) {
		                    	//+2.5%を超えた時
		                    	if(intSoFar > (int)(intTotal*(mAucCalcedRate + CALC_RATE_STEPS))) {
		                    		// Only one step is added per poll, so a jump over several
		                    		// checkpoints is caught up over the following passes.
		                    		mAucCalcedRate += CALC_RATE_STEPS;
		                    		//残り時間表示テキストを作成
			                    	double bytesRemain = intTotal - intSoFar;
			                    	// Continuing the example, 970,000 remaining bytes at 10,000
			                    	// bytes per second gives 97 seconds, shown as 1 minute 37
			                    	// seconds.
			                    	double restSec = bytesRemain / bytesPerSec; 
			                    	//残りバイトから算出した秒数がゼロより大きい場合のみ更新
			                    	if(restSec > 0) {
			                    		if(restSec > (60D*60D)) {
			                    			// The cast applies to restSec before the division, so
			                    			// 5,000 seconds is shown as 1 hour 23 minutes.
			                    			restText = String.format("残り時間 約%d時間%d分", (int)restSec/(60*60), (int)restSec%(60*60)/60);
			                    		}
			                    		else if(restSec > 60D) {
			                    			restText = String.format("残り時間 約%d分%d秒", (int)restSec/60, (int)restSec%60);
			                    		}
			                    		else {
			                    			restText = String.format("残り時間 約%d秒", (int)restSec);
			                    		}
			                    		LogUtil.d("touma", String.format("restText:%s", restText));
			                    	}
		                    	}
		                    }
		                    else {
		                    	//+2.5%を超えた時
		                    	if(intSoFar > (int)(intTotal*(mMasterCalcedRate + CALC_RATE_STEPS))) {
		                    		// The second file's checkpoints advance, but no estimate text
		                    		// is built for it and the placeholder is passed on.
		                    		mMasterCalcedRate += CALC_RATE_STEPS;
		                    	}
		                    }
		                }
		                
		                //画面表示スレッドへ
		                showDownloadProgress(index, (int)progress, restText, intTotal, intSoFar);
		            }
		            catch(Throwable t){
		                // Any failure in a pass, including a missing row after cancellation, is
		                // logged and the loop polls again.
		                t.printStackTrace();
		            }
		            finally {
		                if(cur != null ){
		                    cur.close();
		                }
		            }
		            // 終了だったら抜ける
		            if (intTotal > 0 && intSoFar > 0 && intSoFar >= intTotal) {
		                break;
		            }
				}
			}
		}).start();
    }
    
    /**
     * ダウンロード進捗表示
     * @param index	コンテンツライン
     * @param progress	ダウンロードの進捗(パーセンテージで表記)
     * @param restMsg	残り時間を示すメッセージ
     * @param intTotal ファイル総容量(byte)
     * @param intSoFar ダウンロードしたファイルサイズ(byte)
     * */
    private void showDownloadProgress(final int index, final int progress, final String restMsg, final int intTotal, final int intSoFar) {
        // Called from the polling threads, so the view updates are posted to the UI thread.
        mMainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	//ダウンロードが終わった段階で60%、そこから解凍・データ置き換えで40%
            	mIntProgressAuctionDownload = (int) (progress * 0.6);
                // Only the first file's progress is drawn; the second file only contributes
                // through totalDownUnZip.
                if( index == INDEX_AUCTION ) {
                    mProgressAuctionDownload.setProgress(mIntProgressAuctionDownload + totalDownUnZip);
                    mTvAuctionDownload.setText(restMsg);
                    if (intTotal > 0 && intSoFar > 0 && intSoFar <= intTotal) {
						int kbTotal = intTotal / 1024;
						int kbDownloaded = intSoFar / 1024;
						KBTotal = kbTotal;
						KBDownloaded = kbDownloaded;
						mTvAuctionDecompress.setText(kbDownloaded + "/" + kbTotal + "KB" + " ("
								+ (mIntProgressAuctionDownload + totalDownUnZip)+ "%)");
					}
                }
            }
        });
    }

	/**
	 * Single-file variant of the extractor callback: the first success moves to the second index
	 * and adds 10 to the displayed kilobyte total, and the next one finishes the run.
	 */
	@Override
	public void onZipFileExtractSuccess() {
		//解凍処理のインスタンスを破棄
		zipFileExtractor	=	null;
		if (mCurInitialIndex == INDEX_AUCTION) {
			// AuctionをDLした場合
			mCurInitialIndex = INDEX_MASTER;
			KBTotal += 10;
			mTvAuctionDecompress.setText(KBDownloaded + "/" + KBTotal
					+ "KB" + " ("
					+ (mIntProgressAuctionDownload + totalDownUnZip)
					+ "%)");

		} else {
			// 全てのDLが完了
			completeProcess();
		}
	}
	
	@Override
	public void onZipFileExtractSuccess(int id) {
		LogUtil.d("aida", String.format("extract zip file success. download id : %d", id));
		LogUtil.d("aida", String.format("Auction data download id : %d", mDownloadIds[INDEX_AUCTION]));
		LogUtil.d("aida", String.format("Master data download id : %d", mDownloadIds[INDEX_MASTER]));
		// The extractor hands back the download id passed as the third parameter in onComplete,
		// which tells the two archives apart.
		if (mDownloadIds[INDEX_AUCTION] == id) {
			// Auctionだった場合
			mAuctionUnZip = true;
			totalDownUnZip += 20;
		} else if (mDownloadIds[INDEX_MASTER] == id) {
			// Masterだった場合
			mMasterUnZip = true;
			totalDownUnZip += 10;
		}
		mTvAuctionDecompress.setText(KBDownloaded + "/" + KBTotal
				+ "KB" + " ("
				+ (mIntProgressAuctionDownload + totalDownUnZip)
				+ "%)");
		
		// Finishing needs both flags, whichever order the two extractions end in.
		if(mMasterUnZip && mAuctionUnZip) {
			completeProcess();
			removeFiles();
		}
		
	}
	
	/**
	 * 地点732の緯度経度を地点731の値で置き換えるSQLを実行する
	 *  */
	private void updatePlaceMaster(){
		// Copies the longitude and latitude of place_cd '731' onto the row with place_cd '732' in
		// the placemaster table of Master.dldb, the database that was just replaced.
		DbOpenHelper master = new DbOpenHelper(mMainActivity, "Master.dldb", null, DbOpenHelper.DB_VERSION);
		SQLiteDatabase mdb = master.getWritableDatabase();
		SQLiteStatement s = mdb.compileStatement("UPDATE placemaster SET longitude=(SELECT p1.longitude FROM placemaster p1 WHERE p1.place_cd='731'), latitude=(SELECT p2.latitude FROM placemaster p2 WHERE p2.place_cd='731') WHERE place_cd='732';");
		// SQL errors are only logged, so a failed update does not stop completion; the statement
		// and the database are closed in every case.
		try {
			s.execute();
			s.clearBindings();
		}catch (SQLiteException e){
			e.printStackTrace();
		}catch (SQLException e) {
			e.printStackTrace();
		}finally{
			if(s != null){
				s.close();
			}
			if(mdb != null){
				mdb.close();
			}
		}
		if(master != null){
			master.close();
		}
	}
	
	/** 終了処理 */
	private void completeProcess() {

        // 地点を更新
        updatePlaceMaster();
        
		// Runs on the thread that delivers the extractor callback and touches views directly, so
		// that callback must arrive on the UI thread.
		mBtnFinish.setVisibility(View.VISIBLE);
		mTvAuctionDecompress.setText("");
		mTvAuctionDownload.setText("");
		// Clearing the flag stops any polling loop still running and lets the close button dismiss
		// without confirmation.
		mNowProcessing = false;
		mTvMessage.setText(R.string.update_urgent_finished);
		mProgressAuctionDownload.setProgress(100);

		// 更新日時登録
		regDateTime();
		// タイムトラック登録
		regPastTime();
		// 全件更新(マスター)完了フラグを保存
		regVer2_1UpdateMaster();
	    mPopupAllUpdate.setBackgroundDrawable(mMainActivity.getResources()
                .getDrawable(R.drawable.popup_all_update));
        // After completion the popup gets a real background and accepts outside touches, so
        // tapping outside can close it.
        mPopupAllUpdate.setFocusable(true);
        mPopupAllUpdate.setOutsideTouchable(true);
        
		//終了フラグをセット
        mFinishFlg = true;
	}

	@Override
	public void onZipFileExtractError() {
		zipFileExtractor	=	null;
		mNowProcessing = false;
		LogUtil.d("touma", String.format("onError:download"));
		//ダイアログを閉じて警告を出す
		showError();

		//リトライ用URLをチェック
		checkResponse(mUrl);

		cancelDownload();
		removeFiles();
	}
	
	@Override
	public void onZipFileExtractError(int id) {
		zipFileExtractor	=	null;
		mNowProcessing = false;
		//ダイアログを閉じて警告を出す
		showError();

		//リトライ用URLをチェック
		checkResponse(mUrl);

		cancelDownload();
		removeFiles();
	}
	
	private void showError() {
		mTvMessage.setText(R.string.please_retry_message);
		mBtnFinish.setVisibility(View.GONE);
	}
	
	/** 全件データを置き換えたフラグを保存 */
    private void regVer2_1UpdateMaster() {
    	// 初期化処理したかのHelper取得
		SharedPreferences settings = mMainActivity.getSharedPreferences("downloaded_datetime", Activity.MODE_PRIVATE);
		// The flag is written with commit, synchronously, into the same preferences file that
		// regDateTime uses.
		SharedPreferences.Editor editor = settings.edit();
		
		editor.putBoolean("ver_2_1_update_master", true);
	    editor.commit();
    }
    
	/**
	 * 更新日時を登録する
	 */
	private void regDateTime() {
		// Both keys get the same value, the current date after DateUtil.clearTime.
		Date today = DateUtil.clearTime(new Date());
		long now = today.getTime();

		// 初期化処理したかのHelper取得
		SharedPreferences settings = mMainActivity.getSharedPreferences("downloaded_datetime", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
	    editor.putLong("auction_update_datetime", now);
	    editor.putLong("master_update_datetime", now);
	    editor.commit();
	}
	
	/**
	 * DL完了時の時間を登録(Count)
	 */
	private void regPastTime() {
    	// ミリセコンドから秒に変更
    	mPastTimeAuction /= 1000;
    	// Integer division in place, for example 95,400 ms becomes 95; the fields are not reset
    	// here, so only one call per run keeps the values correct.
    	mPastTimeMaster /= 1000;
		//DL完了した時間のカウント
		Map<String, String> params = new HashMap<String, String>();
		params.put("Auction.dldb.zip", String.valueOf(mPastTimeAuction));
		params.put("Master.dldb.zip", String.valueOf(mPastTimeMaster));
		LogUtil.d("minami", "auction=" + mPastTimeAuction + " master=" + mPastTimeMaster);
		// Event keys are the archive names, each mapped to its duration in seconds.
		TrackEvent.trackEvent("ALLUPDATE_DLTIME", params);
	}
    
	/**
	 * DLキャンセル （ポップアップ閉じたときに呼ばれるので注意）
	 */
	private void cancelDownload() {
        
        // Also runs from onDismiss, so it must work with no active download: ids equal to -1 are
        // skipped and reset ids stay at -1.
        mNowProcessing = false;
		for( int i = 0; i <= 1; i++ ) {
			if(mDownloadIds[i] != -1) {
	            FileDownloader.cancelDownloadTask(mMainActivity, mDownloadIds[i]);
	            mDownloadIds[i] = -1;
			}
		}
		//解凍処理が動いていた場合はキャンセルかける
		if( zipFileExtractor != null ) {
			// Extraction started by onComplete is cancelled here, because the popup may be closed
			// while it runs.
			zipFileExtractor.cancel(true);
		}
		removeFiles();
	}
	/**
	 * ファイルの削除
	 */
	private void removeFiles() {
        // Deletes leftovers by name in two places; the activity may be gone, so the method returns
        // early when it is null.
        LogUtil.d("aida", "removeFiles");
        
        if(mMainActivity == null) {
        	return;
        }
        
		// 外部のディレクトリを削除
		File file_path_ex = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		if(file_path_ex != null) {
			if (file_path_ex == null || file_path_ex.exists()) {
				LogUtil.d("minami", "pathExternalDir=" + file_path_ex);
		        // フィルタ
		        FilenameFilter filter = new FilenameFilter() {
		
		            @Override
		            public boolean accept(File dir, String filename) {
		                // contains is used rather than endsWith, so names such as "a.zip.part" are
		                // deleted as well.
		                return filename.contains(".txt")||
		                		filename.contains(".zip")||
		                		filename.contains(".dldb")||
		                		filename.contains(".php");
		            }
		        };
		        File[] files = file_path_ex.listFiles(filter);
		        if (files != null) {
		            for (File f : files) {
		            	f.delete();
		            }
		        }
		         
		        // 内臓メモリのディレクトリを削除
				String pathInternalDir = mMainActivity.getApplicationInfo().dataDir + "/databases";
		        File file_path_in = new File(pathInternalDir);
		        
		        // フィルタ
		        FilenameFilter filterDbDir = new FilenameFilter() {
		
		            @Override
		            public boolean accept(File dir, String filename) {
		                return filename.contains(".txt")||
		                		filename.contains(".zip")||
		                		filename.contains(".php");
		            }
		        };
		        files = file_path_in.listFiles(filterDbDir);
		        if (files != null) {
		            for (File f : files) {
		            	f.delete();
		            }
		        }
			}
		}
	}
	
	/**
	 * ダウンロード完了・エラーを受け取るリスナ
	 */
	private DownloadReceiver.DownloadReceiverListener mDownloadReceiverListener = new DownloadReceiver.DownloadReceiverListener() {
		// Completion events for either id start extraction into the databases directory; the third
		// parameter carries the download id back to the extractor callbacks.
		@Override
		public void onComplete(long id, String localFileName) {
			LogUtil.d("aida", String.format("id:%s, file:%s", id, localFileName));
			if( mDownloadIds[INDEX_AUCTION] == id ) {
				mTvAuctionDecompress.setText(R.string.now_processing);
	            mTvAllUpdateMain.setText(R.string.now_unzip_file);
				mTvAuctionDownload.setText("残り時間計算中...");
				// The first file's download time is measured from its own start time.
				mPastTimeAuction = System.currentTimeMillis() - mAuctionMeasureStartTime;
				
			}
            else if( mDownloadIds[INDEX_MASTER] == id ) {
            	// The second file's finished download adds 10 points to the bar right away.
            	totalDownUnZip += 10;
            	mPastTimeMaster = System.currentTimeMillis() - mMasterMeasureStartTime;
			}
			
			zipFileExtractor = new ZipFileExtractor(mMainActivity, AllUpdatePopupManager.this);
			String path = mMainActivity.getApplication().getApplicationInfo().dataDir + "/databases";
			File dataDir = new File(path);
			// The databases directory may not exist yet on a fresh install, so it is created
			// before extraction.
			if(!dataDir.exists()) {
				boolean result = dataDir.mkdirs();
				LogUtil.d("aida", String.valueOf(result));
			}
			LogUtil.d("minami", "dataDir=" + dataDir);
			String[] params = { localFileName, dataDir.getPath(), String.valueOf(id) };
			zipFileExtractor.execute(params);
		}

		@Override
		public void onComplete(String localFileName) {
			LogUtil.d("minami", "onComplete fileName="+localFileName);
		}
		
		@Override
		public void onError(long id, int status, int reason ) {
			// A failed download shows the error, asks the server for its error code, and cancels
			// both tasks.
			mTvAuctionDownload.setText(R.string.now_error);
			//ダイアログを閉じて警告を出す
			LogUtil.d("touma", String.format("onError:download"));
			showError();

			//リトライ用URLをチェック
			checkResponse(mUrl);

			cancelDownload();
		}
		
		@Override
		public void onError(int status,int reason) {
			LogUtil.d("minami", "onError status=" + status + " reason=" + reason);
		}
	};
	
	/**
	 * チケット確認成功時の処理
	 */
	@Override
	public void onCheckTicketSuccess(LoginManager manager) {
		// Reached after showPopUp's ticket check.
		if(mMainActivity == null) {
			this.showError();
			return;
		}
		
		// If getExternalFilesDir returns null, getPath throws, and the catch below reports that no
		// external storage is available.
		try {
			// 利用可能な外部ストレージがあるか判定
			String extDir = mMainActivity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)
					.getPath();
			float availableSize = StorageUtils.getFreeDiskSpace(extDir);
			// 空き容量が足りる場合のみダウンロード開始
			if (StorageUtils.checkFreeDiskSpace(availableSize, 2)){
				startDownload();
			} else {
				showStorageAlert(StorageUtils.buildAlertMessage(availableSize, 2));
			}
		} catch (Throwable e) {
			e.printStackTrace();
			showStorageAlert("利用できる外部ストレージがありません");
		}
	}

	/**
	 * 空き容量不足・外部ストレージ無しを知らせ、閉じたらポップアップを閉じる
	 */
	private void showStorageAlert(String message) {
		// Closing this alert dismisses the popup, and onDismiss releases the receiver.
		new AlertDialog.Builder(mMainActivity)
		.setTitle(R.string.confirm)
		.setMessage(message)
		.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 終了する
				if (mPopupAllUpdate != null) {
					if (mPopupAllUpdate.isShowing()) {
						mPopupAllUpdate.dismiss();
					}
				}
			}
		})
		.show();
	}

	@Override
	public void onCheckTicketError(int errorCode) {
		LogUtil.d("aida", String.format("onCheckTicketError errorCode=%d", errorCode));
		
		// The popup is closed first, so the error dialog is shown over the activity.
		if (mPopupAllUpdate != null) {
			if (mPopupAllUpdate.isShowing()) {
				mPopupAllUpdate.dismiss();
			}
		}
		
		// エラーダイアログを表示する
		new AlertDialog.Builder(mMainActivity)
        .setMessage(R.string.ticket_error_message)
		.setPositiveButton(R.string.close,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LoginManager manager = LoginManager.getInstance();
						
						// ログアウト
						manager.logout();
						
						// 絞り込みもクリア
						SearchParam sp = SearchParamManager.sharedManager().nowParam;
						// The shared search conditions are cleared in place, so other screens see
						// them empty after logout.
						sp.clear();
						
						android.app.FragmentManager fm = mMainActivity.getFragmentManager();
						if(fm != null) {
							if(fm.getBackStackEntryCount() > 0) {
								// Popping up to and including the first entry empties the whole
								// back stack.
								android.app.FragmentManager.BackStackEntry first = fm.getBackStackEntryAt(0);
								fm.popBackStack(first.getId(), android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
							}
						}
					}
		})
		.show();
	}
	
	/**
	 * ポップアップを閉じる
	 */
	public void dismissPopupWindow() {
		// Lets other code close the popup safely when it is not shown or was never created; the
		// dismiss still goes through onDismiss.
		if (mPopupAllUpdate != null) {
			if (mPopupAllUpdate.isShowing()) {
				mPopupAllUpdate.dismiss();
			}
		}
	}
	
	/**
	 * 指定したURLにリクエストし、レスポンスヘッダのエラーコードを確認する
	 * 
	 * @param urlString
	 */
	private void checkResponse(final String urlString) {
		// The request runs on a new thread, and its result is handed back to the UI thread.
		LogUtil.d("aida", "AllUpdatePopupManager#checkResponse");
		if (urlString != null) {
			// ログ(チケットは伏せる)
			LogUtil.d("aida", "url=" + urlString.replaceAll("ticketId=[^&]*", "ticketId=***"));

			new Thread(new Runnable() {
				
				@Override
				public void run() {
					// エラーコードを取得
					String errorCd = "";
					
					// 指定したURLへ接続
					
					URL url = null;
					try {
						url = new URL(urlString);
					} catch (MalformedURLException e) {
						e.printStackTrace();
					}
					HttpURLConnection httpUrlConnection = null;
					
					try {
						httpUrlConnection = (HttpURLConnection) url
								.openConnection();
						httpUrlConnection.setRequestMethod("GET");
						httpUrlConnection.setDoOutput(true);
						httpUrlConnection.setDoInput(true);
						httpUrlConnection.setUseCaches(false);

						// Connect and read waits are each limited to 60,000 ms.
						httpUrlConnection.setConnectTimeout(60000);
						httpUrlConnection.setReadTimeout(60000);

						httpUrlConnection.connect();

						// レスポンスヘッダからerror_cdを取得
						Map<String, List<String>> maps = httpUrlConnection.getHeaderFields();
						for (Map.Entry<String, List<String>> entry : maps.entrySet()) {
							if (entry.getKey() != null ) {
								// Only the first value of the error_cd header is used, and only
								// when it is not blank.
								if(entry.getKey().equals("error_cd")){
	                                List<String> list = entry.getValue();
	                                if(!list.isEmpty()){
	                                	if (!list.get(0).trim().equals("")) {
	                                		errorCd = list.get(0);
											// ログ
											LogUtil.d("aida", "error_cd=" + errorCd);
										}
	                                }
	                            }
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (httpUrlConnection != null)
							httpUrlConnection.disconnect();
						/*
						 * エラーコードが1の場合はログアウトして画面に戻る エラーコードが1以外の場合は再度リトライボタン表示
						 */
						if(errorCd.equals("1")){
							if(mMainActivity == null) {
								return;
							}
							mMainActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									cancelDownload();
									mMainActivity.onCheckTicketError(1);
								}
							});
						} 
						else {
							if(mMainActivity == null) {
								return;
							}
							mMainActivity.runOnUiThread(new Runnable() {
								
								@Override
								public void run() {
									mBtnRetry.setVisibility(View.VISIBLE);
								}
							});
						}
					}
				}
			}).start();
		}
	}
}
