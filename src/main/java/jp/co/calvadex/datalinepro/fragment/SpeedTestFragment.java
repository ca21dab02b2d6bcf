/*
 * Measures and displays how long it takes to download, unzip and load auction data files, in
 * seconds. The initial run fetches the auction file and then the master file through the download
 * manager, with a polling thread feeding a progress dialog. Each completion broadcast starts a zip
 * extraction, and the extraction callback records that stage. The daily run downloads and unzips
 * 1, 7 or 14 daily files in sequence, summing both times. It then bulk-inserts their rows into
 * Auction.dldb and deletes rows older than a cutoff, timing each step. mInitialFiles decides which
 * branch the shared callbacks take, and mMeasureStartTime is reset at the start of every timed
 * stage.
 */
package jp.co.calvadex.datalinepro.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.database.DbOpenHelper;
import jp.co.calvadex.datalinepro.downloder.DownloadReceiver;
import jp.co.calvadex.datalinepro.downloder.DownloadReceiver.DownloadReceiverListener;
import jp.co.calvadex.datalinepro.downloder.FileDownloader;
import jp.co.calvadex.datalinepro.downloder.ZipFileExtractor;
import jp.co.calvadex.datalinepro.downloder.ZipFileExtractor.ZipFileExtractorListener;
import jp.co.calvadex.datalinepro.util.LogUtil;

/**
 * 時間計測用
 */
public class SpeedTestFragment extends BaseFragment
	implements ZipFileExtractorListener {
	// ファイル種類番号
	private static final int INDEX_AUCTION = 0;
	/**
	 * mCurInitialIndex holds one of these two values; every callback treats any value other than
	 * INDEX_AUCTION as the master file.
	 */
	private static final int INDEX_MASTER = 1;

	/**
	 * Registered in onCreate and unregistered in onDestroy, so download broadcasts reach this
	 * fragment only while it exists.
	 */
	private DownloadReceiver mReceiver = new DownloadReceiver();
	/**
	 * Each view shows a measured time as seconds with three decimals, or a status text such as an
	 * error.
	 */
	private TextView mTvAuctionDownload;
	private TextView mTvAuctionDecompress;
	private TextView mTvMasterDownload;
	private TextView mTvMasterDecompress;
	private TextView mTvDailyDownload;
	private TextView mTvDailyDecompress;
	private TextView mTvDailyInsert;
	private TextView mTvDailyDelete;
	private TextView mTvZipTime;

	/**
	 * True during the initial two-file run and false during a daily run; the download and
	 * extraction callbacks branch on it.
	 */
	private boolean mInitialFiles;
	private int mCurInitialIndex;
	/**
	 * Blocks a second initial start and keeps the progress polling thread alive; completion, error,
	 * cancel and onDestroy all clear it.
	 */
	private volatile boolean mDownloading;
	private ProgressDialog mProgressDialog;
	/**
	 * Index in mDailyFileNames of the file being fetched; after each extraction it also equals the
	 * number of files finished.
	 */
	private int mCurDailyIndex;
	// The daily file being downloaded, which the dialog's cancel button removes
	private long mDailyDownloadId;
	// 期間指定のダウンロードファイル名リスト
	private List<String> mDailyFileNames;
	/**
	 * Set to 1, 7 or 14 by startDailyFiles; it bounds both the download chain and the files read
	 * by doInsertDB.
	 */
	private int mFileCount;
	private long mMeasureStartTime;	// 測定開始時刻
	/**
	 * Both sums are reset to zero by startDailyFiles and only grow during a daily run.
	 */
	private long mDownloadInterval; // ダウンロード時間
	private long mDecompressInterval; // 解凍時間

	@SuppressLint("DefaultLocale")
	private DownloadReceiverListener mDownloadReceiverListener = new DownloadReceiverListener() {
		// Receives a finished download's local path and starts unzipping it into the same
		// directory.
		@Override
		public void onComplete(String localFileName) {
			LogUtil.d("tester", "onComplete fileName=" + localFileName);
			// Clearing mDownloading ends the polling thread before extraction starts, so the
			// progress bar stops updating once the file is complete.
			if (mInitialFiles) {
				mDownloading = false;
				mProgressDialog.dismiss();
				// Elapsed milliseconds become seconds, so 1234 ms prints as "1.234".
				long time = System.currentTimeMillis() - mMeasureStartTime;
				String text = String.format("%.3f", time/1000.0f);
				if (mCurInitialIndex == INDEX_AUCTION) {
					mTvAuctionDownload.setText(text);
				} else {
					mTvMasterDownload.setText(text);
				}
				// Extraction is timed from here, and onZipFileExtractSuccess reads the difference.
				mMeasureStartTime = System.currentTimeMillis();
				ZipFileExtractor extractor = new ZipFileExtractor(getActivity(),
						SpeedTestFragment.this);
				File zipFile = new File(localFileName);
				// Extractor arguments: the zip path, its own directory as the output directory, and an id.
				String[] params = new String[]{ localFileName, zipFile.getParent(), "0" };
				extractor.execute(params);
			} else {
				// Each daily download adds to a running total; downloads of 1200, 900 and 1100 ms
				// sum to 3200 ms, shown as "3.200".
				long time = System.currentTimeMillis() - mMeasureStartTime;
				mDownloadInterval += time;
				mMeasureStartTime = System.currentTimeMillis();
				ZipFileExtractor extractor = new ZipFileExtractor(getActivity(),
						SpeedTestFragment.this);
				File zipFile = new File(localFileName);
				String[] params = new String[]{ localFileName, zipFile.getParent(), "0" };
				extractor.execute(params);
			}
		}

		@Override
		public void onError(int status, int reason) {
			// Stops the polling thread, closes the dialog and drops the screen-on flag. The error
			// text goes to the auction or master view chosen by mCurInitialIndex.
			LogUtil.d("tester", "onError status=" + status + " reason=" + reason);
			//エラーを表示
			mDownloading = false;
			mProgressDialog.dismiss();
			String text = "error";
			if (mCurInitialIndex == INDEX_AUCTION) {
				mTvAuctionDownload.setText(text);
			} else {
				mTvMasterDownload.setText(text);
			}
			getActivity().getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}

		// DownloadReceiver calls only these id-bearing forms.
		@Override
		public void onComplete(long downloadId, String localFileName) {
			onComplete(localFileName);
		}
		@Override
		public void onError(long downloadId, int status, int reason) {
			onError(status, reason);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The listener is attached before registration, so no broadcast can arrive at a receiver
		// without it.
		mReceiver.setListener(mDownloadReceiverListener);
		IntentFilter filter = new IntentFilter();
		filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
		getActivity().registerReceiver(mReceiver, filter);

		// 日別のオークションファイル名のリストを作成する
		String fnames[] = {
				"MV_DL_AUCTION_20130301",
				"MV_DL_AUCTION_20130302",
				"MV_DL_AUCTION_20130303",
				"MV_DL_AUCTION_20130304",
				"MV_DL_AUCTION_20130305",
				"MV_DL_AUCTION_20130306",
				"MV_DL_AUCTION_20130307",
				"MV_DL_AUCTION_20130308",
				"MV_DL_AUCTION_20130309",
				"MV_DL_AUCTION_20130310",
				"MV_DL_AUCTION_20130311",
				"MV_DL_AUCTION_20130312",
				"MV_DL_AUCTION_20130313",
				"MV_DL_AUCTION_20130314",
				"MV_DL_AUCTION_20130315",
				"MV_DL_AUCTION_20130316",
				"MV_DL_AUCTION_20130317",
				"MV_DL_AUCTION_20130318",
				"MV_DL_AUCTION_20130319",
				"MV_DL_AUCTION_20130320",
				"MV_DL_AUCTION_20130321",
				"MV_DL_AUCTION_20130322",
				"MV_DL_AUCTION_20130323",
				"MV_DL_AUCTION_20130324",
				"MV_DL_AUCTION_20130325",
				"MV_DL_AUCTION_20130326",
				"MV_DL_AUCTION_20130327",
				"MV_DL_AUCTION_20130328",
				"MV_DL_AUCTION_20130329",
				"MV_DL_AUCTION_20130330",
				"MV_DL_AUCTION_20130331",
		};
		// Names are kept in date order; a daily run uses only the first mFileCount of them, at
		// most 14 of the 31.
		mDailyFileNames = new ArrayList<String>();
		for (String fname : fnames) {
			mDailyFileNames.add(fname);
		}

		// SQLiteのバージョンを取得する
		SQLiteDatabase sqLiteDB = SQLiteDatabase.openOrCreateDatabase(":memory:", null);
		Cursor cur = sqLiteDB.rawQuery("select sqlite_version() AS sqlite_version", null);
		String sqliteVer = "";
		// The query yields a single row, so the loop appends the version string once.
		while(cur.moveToNext()){
		  // version の出力
		  sqliteVer += cur.getString(0);
		}
		LogUtil.d("tester", "SQLite ver=" + sqliteVer);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Ends the initial download's polling thread.
		mDownloading = false;
		// Detaching the listener before unregistering means the receiver stops handing results to
		// this fragment.
		mReceiver.setListener(null);
		getActivity().unregisterReceiver(mReceiver);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		final View view = inflater.inflate(
				R.layout.fragment_speed_test, null);

		// TextViewの設定
		setTextViews(view);

		// イベントセット
		setButtonEvent(view);

		return view;
	}

	@Override
	public void onCurrentFragment() {
	}

	/**
	 * TextViewの設定
	 */
	private void setTextViews(View view) {
		mTvAuctionDownload = (TextView) view.findViewById(R.id.time_auction_download);
		mTvAuctionDecompress = (TextView) view.findViewById(R.id.time_auction_decompress);
		mTvMasterDownload = (TextView) view.findViewById(R.id.time_master_download);
		mTvMasterDecompress = (TextView) view.findViewById(R.id.time_master_decompress);
		mTvDailyDownload = (TextView) view.findViewById(R.id.time_daily_download);
		mTvDailyDecompress = (TextView) view.findViewById(R.id.time_daily_decompress);
		mTvDailyInsert = (TextView) view.findViewById(R.id.time_daily_insert);
		mTvDailyDelete = (TextView) view.findViewById(R.id.time_daily_delete);
		mTvZipTime = (TextView) view.findViewById(R.id.time_unzip);
	}

	/**
	 * ボタンイベントセット
	 */
	private void setButtonEvent(View view) {
		Button btnInitial = (Button) view.findViewById(R.id.btn_start_initial_measure_time);
		btnInitial.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A second tap while the initial run is active is ignored.
				if (!mDownloading) {
					// The initial run always starts with the auction file; onZipFileExtractSuccess
					// moves on to the master file.
					mCurInitialIndex = INDEX_AUCTION;
					doDownloadInitialFiles();
				}
			}
		});
		Button btnClear = (Button) view.findViewById(R.id.btn_clear_all_files);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 確認ダイアログ
				AlertDialog.Builder dlg = new AlertDialog.Builder(mActivity);
				dlg.setTitle(getString(R.string.confirm))
					.setMessage("ファイルを全て削除します。\nよろしいですか？")
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Files are removed only after the user confirms.
									removeAllFiles();
								}
							})
					.setNegativeButton(R.string.no, null)
					.show();
			}
		});
		Button btnPeriod = (Button) view.findViewById(R.id.btn_start_days_measure_time);
		btnPeriod.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDailyFiles();
			}
		});
		Button btnUnzip = (Button) view.findViewById(R.id.btn_unzip_test);
		btnUnzip.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unzipFile();
			}
		});
	}

	private void startDailyFiles() {
		RadioGroup rg = (RadioGroup) getView().findViewById(R.id.period_radio_group);
		int checkedId = rg.getCheckedRadioButtonId();
		// A value of -1 means no period button is checked, so nothing starts.
		if (checkedId == -1) {
			LogUtil.d("tester", "checkedId=-1");
		} else {
			if (checkedId == R.id.rb_1d) {
				mFileCount = 1;
			} else if (checkedId == R.id.rb_1w) {
				mFileCount = 7;
			} else {
				// Any checked button other than rb_1d and rb_1w selects 14 files.
				mFileCount = 14;
			}

			mInitialFiles = false;
			mDownloadInterval = 0;
			mDecompressInterval = 0;
			mCurDailyIndex = 0;
			// Resetting the dialog makes doDownloadDailyFiles build a new one for this run, and
			// later files reuse it.
			mProgressDialog = null;
			doDownloadDailyFiles();
		}
	}

	/**
	 * ファイル全削除
	 */
	private void removeAllFiles() {
		// All downloaded, extracted and database files live in this app-specific downloads
		// directory.
		File pathExternalDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		LogUtil.d("tester", "pathExternalDir=" + pathExternalDir);
		String fileNames[] = {
			"initialDataDownloadApi.php",
			"Auction.dldb",
			"Master.dldb",
		};
		for (String fname : fileNames) {
			File targetPath = new File(pathExternalDir, fname);
			if (targetPath.exists()) {
				boolean ret = targetPath.delete();
				if (!ret) {
					LogUtil.d("tester", "ファイル削除失敗 fname=" + fname);
				}
			}
		}

		//*.txt, *.zip, *.dldb, *.phpを削除する
		FilenameFilter filterText = new FilenameFilter() {
			@Override
			public boolean accept(File dir, String filename) {
				// Matching uses contains rather than an ending, so a name like "x.txt.zip" or
				// "a.dldb-journal" is also removed.
				return (filename.contains(".txt")
						|| filename.contains(".zip")
						|| filename.contains(".dldb")
						|| filename.contains(".php"));
			}
		};
		File[] zipOrTextFiles = pathExternalDir.listFiles(filterText);
		for (File removeTargetFile : zipOrTextFiles) {
			removeTargetFile.delete();
		}
	}

	/**
	 * 初期ファイルダウンロード
	 */
	private void doDownloadInitialFiles() {
		// The screen stays on while downloading; the flag is cleared when extraction ends or a
		// download fails.
		getActivity().getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mMeasureStartTime = System.currentTimeMillis();
		String url;
		if (mCurInitialIndex == INDEX_AUCTION) {
			url = "http://staging.example/initialDataDownloadApi.php";
		} else {
			url = "http://staging.example/Master.dldb.zip";
		}
		// Both flags are set before the download is registered, so the polling loop and callbacks
		// see the initial-run state.
		mInitialFiles = true;
		mDownloading = true;
		final DownloadManager manager = (DownloadManager) getActivity().getSystemService(
				Context.DOWNLOAD_SERVICE);
		// The returned id is final so that the cancel button and the polling thread can both use
		// it.
		final long downloadId = FileDownloader.registDownloadTask(getActivity(), url,
				"データダウンロード", "", false);
		// ダイアログ生成
        mProgressDialog = new ProgressDialog(getActivity());
        // 進捗ダイアログ
        mProgressDialog.setTitle("ファイルダウンロード");
        mProgressDialog.setMessage("しばらくお待ちください...");
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル",
                new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						LogUtil.d("tester", "BUTTON_CANCEL clicked");
						mDownloading = false;
						dialog.cancel();
						FileDownloader.cancelDownloadTask(getActivity(), downloadId);
                	}
                });
	    // The dialog can be closed only with its cancel button, which also cancels the download.
	    mProgressDialog.setCancelable(false);
        mProgressDialog.show();
        // Progress is shown as a percentage, so the maximum is 100.
        mProgressDialog.setMax(100);

        // Polls the download manager until mDownloading is cleared by completion, error, cancel or
        // onDestroy.
        new Thread(new Runnable(){
    		@Override
    		public void run() {
    			while (mDownloading) {
    			    Cursor cursor = null;
    			    try {
    			        DownloadManager.Query query = new DownloadManager.Query();
    			        query.setFilterById(downloadId);
    			        cursor = manager.query(query);
    			        // If the cursor is empty, for example after the download is cancelled, the
    			        // reads below throw; the catch ignores the error and the loop polls again.
    			        cursor.moveToFirst();

    			        // バイト数
    			        int bytes_downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
    			        int bytes_total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

    			        // For example, 2,500,000 of 10,000,000 bytes gives 25.0, shown as 25 on
    			        // the 0–100 bar.
    			        final double dl_progress = (double) bytes_downloaded / (double) bytes_total * 100;

    					// Dialog updates must run on the UI thread, so each reading is posted
    					// there.
    					getActivity().runOnUiThread(new Runnable() {
    		    			    @Override
    		    			    public void run() {
    		    		        	mProgressDialog.setProgress((int)dl_progress);
    		    			    }
    					});
    			    } catch (Throwable t) {
    			    } finally {
    			        // The cursor is closed on every pass, including after a failed read.
    			        if (cursor != null) {
    			            cursor.close();
    			        }
    			    }
    			}
    		}

    	}).start();
	}

	/**
	 * 期間指定のファイルダウンロード
	 */
	private void doDownloadDailyFiles() {
		mMeasureStartTime = System.currentTimeMillis();

		// The current daily name fills the %s, so index 2 requests the third name with a .txt.zip
		// suffix.
		String url = String.format("http://staging.example/%s.txt.zip", mDailyFileNames.get(mCurDailyIndex));
		mDailyDownloadId = FileDownloader.registDownloadTask(getActivity(), url,
				"データダウンロード", "", false);
		// ダイアログ生成
		if (mProgressDialog == null) {
			// Only the first file of a run builds the dialog; later files leave it open and only
			// advance its progress.
			mProgressDialog = new ProgressDialog(getActivity());
	        // 進捗ダイアログ
	        mProgressDialog.setTitle("ファイルダウンロード");
	        mProgressDialog.setMessage("しばらくお待ちください...");
	        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
	        mProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "キャンセル",
	                new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							LogUtil.d("tester", "BUTTON_CANCEL clicked");
							mDownloading = false;
							dialog.cancel();
							// This reads the field when the button is clicked, so it cancels
							// whichever daily file is downloading at that moment.
							FileDownloader.cancelDownloadTask(getActivity(), mDailyDownloadId);
	                	}
	                });
		    mProgressDialog.setCancelable(false);
	        mProgressDialog.show();
	        // During a daily run the bar counts files, not bytes.
	        mProgressDialog.setMax(mFileCount);
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	public void onZipFileExtractSuccess() {
		// Runs after each extraction in either mode; the initial chain sets the flag again when it
		// starts the master download.
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		long time = System.currentTimeMillis() - mMeasureStartTime;
		if (mInitialFiles) {
			String text = String.format("%.3f", time/1000.0f);
			if (mCurInitialIndex == INDEX_AUCTION) {
				mTvAuctionDecompress.setText(text);
				// When the auction file is finished, the master download starts. When the master
				// file finishes, the initial run ends.
				mCurInitialIndex = INDEX_MASTER;
				doDownloadInitialFiles();
			} else {
				mTvMasterDecompress.setText(text);
			}
		} else {
			mDecompressInterval += time;
			// Advancing the index both selects the next file and counts the finished one for the
			// bar.
			mCurDailyIndex++;
			mProgressDialog.setProgress(mCurDailyIndex);
			// With mFileCount 7, the seventh extraction brings the index to 7 and ends the chain;
			// earlier ones download the next file.
			if (mCurDailyIndex >= mFileCount) {
				// ダウンロードと解凍時間を表示
				mProgressDialog.dismiss();
				// The totals are posted so the views update on the handler's looper after this
				// callback returns.
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						mTvDailyDownload.setText(String.format("%.3f", mDownloadInterval / 1000.f));
						mTvDailyDecompress.setText(String.format("%.3f", mDecompressInterval / 1000.f));
					}
				});

				// データベースにインサート
				doInsertDB();
				// 1年1ヶ月前のデータを削除
				doDeleteDB();
			} else {
				// Each daily file starts only after the previous one has been unzipped, so
				// downloads never overlap.
				doDownloadDailyFiles();
			}
		}
	}
	@Override
	public void onZipFileExtractError() {
		// Only the screen-on flag is cleared here; no view shows the extraction error.
		getActivity().getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	// ZipFileExtractor calls only these id-bearing forms.
	@Override
	public void onZipFileExtractSuccess(int downloadId) {
		// Both id forms pass to the plain callbacks, and the id is ignored.
		onZipFileExtractSuccess();
	}
	@Override
	public void onZipFileExtractError(int downloadId) {
		onZipFileExtractError();
	}

	@SuppressLint("DefaultLocale")
	private void doInsertDB() {
		final File pathExternalDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// Rows go into the auction database in the downloads directory, the same file
		// removeAllFiles deletes.
		File dbFile = new File(pathExternalDir, "Auction.dldb");
		LogUtil.d("tester", "doInsertDB");

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mTvDailyInsert.setText("計測中");
			}
		});
		// Insert time covers opening the database, all inserts and the commit.
		mMeasureStartTime = System.currentTimeMillis();
		// 指定したDBファイルを開く
		DbOpenHelper dboHelper = new DbOpenHelper(getAppContext(), dbFile.getPath(), null, DbOpenHelper.DB_VERSION);
		SQLiteDatabase db = dboHelper.getWritableDatabase();
		// All rows from all files go in one transaction, so they are committed or rolled back
		// together.
		db.beginTransaction();

		// プリペアードステートメントを生成
		SQLiteStatement statement = null;

		try {
			// Inside the try: a test DB without the auction table (no initial run yet) fails here.
			statement = db.compileStatement(
				"INSERT INTO auction ("
				+ "auc_id,place_cd,open_date,car_cd,door_nm,type_nm,exhaust_nm,grade_cd,option_s,comnt2_nm,"
				+ "color_nm,k_color_cd,inspect_nm,distance_num,syear_num,tyear_num,dealer_cd,a_value_nm,price_num,"
				+ "start_price_num,left_hand,yonku,roof,kawa,navi,alumi_num,full_aero,diesel,a_ryusatsu_flg,i_value,tokki"
				+ ") VALUES (?,?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,?,?,"
				+ "?,?,?,?,?,?,?,?,?,?,?,?);"
			);
			// Reads the extracted text file of each daily name used in this run, in download
			// order.
			for (int i = 0; i < mFileCount; i++) {
				File file = new File(pathExternalDir, String.format("%s.txt", mDailyFileNames.get(i)));
				// A missing or unreadable file is logged and skipped; the other files still load
				// and the transaction still commits.
				try {
					FileReader fileReader = new FileReader(file);
					BufferedReader bufferedReader = new BufferedReader(fileReader);
					String line;
		            // 1行ずつ読み込み
					while((line = bufferedReader.readLine()) != null) {
						// A limit of -1 keeps trailing empty fields, so "a|b|" splits into three
						// fields instead of two.
						String[] sep = line.split("\\|", -1);
						// Only lines with exactly 31 fields are inserted, one for each
						// placeholder; other lines are skipped silently.
						if(sep != null && sep.length == 31){
							// プリペアードステートメントに値をバインド
							statement.bindAllArgsAsStrings(sep);
							// 登録を実行
							statement.execute();
							// 設定した値をクリア
							statement.clearBindings();
						}
					}
					bufferedReader.close();
		            fileReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reached only if no SQLException occurred. Otherwise endTransaction rolls back every
			// insert.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			// The statement is null if compiling it failed, so only a compiled one is closed.
			if (statement != null) {
				statement.close();
			}
			db.endTransaction();
			db.close();
		}
		long time = System.currentTimeMillis() - mMeasureStartTime;
		final String text = String.format("%.3f", time/1000.0f);
		// 計測時間を表示
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mTvDailyInsert.setText(text);
			}
		});
	}

	@SuppressLint("DefaultLocale")
	private void doDeleteDB() {
		LogUtil.d("tester", "In doDeleteDB");
		File pathExternalDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		File dbFile = new File(pathExternalDir, "Auction.dldb");

		Calendar cal = Calendar.getInstance();
		// The time of day stays that of now.
		cal.set(2013, Calendar.MARCH, 1);
		Date base = cal.getTime();
		// The cutoff is 13 months before the base day.
		Date agoDate = date13MonthAgoOfDate(base);
		LogUtil.d("tester", "agoDate=" + agoDate.getTime());

		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mTvDailyDelete.setText("計測中");
			}
		});

		mMeasureStartTime = System.currentTimeMillis();
		// 指定したDBファイルを開く
		DbOpenHelper dboHelper = new DbOpenHelper(getAppContext(), dbFile.getPath(), null, DbOpenHelper.DB_VERSION);
		SQLiteDatabase db = dboHelper.getWritableDatabase();
		db.beginTransaction();

		// 削除SQLを生成
		String sql = String.format("DELETE FROM auction WHERE open_date <= %d;", agoDate.getTime() / 1000);
		// open_date is compared in seconds since the epoch, so the cutoff's milliseconds are
		// divided by 1000.
		try {
			db.execSQL(sql);
			// On failure the delete is rolled back and the elapsed time is still shown.
			db.setTransactionSuccessful();
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
			db.close();
		}

		long time = System.currentTimeMillis() - mMeasureStartTime;
		final String text = String.format("%.3f", time/1000.0f);
		// 計測時間を表示
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				mTvDailyDelete.setText(text);
			}
		});

		LogUtil.d("tester", "delete complete!");
	}

	private Date date13MonthAgoOfDate(Date date) {
		// Calendar.add moves the year as needed. If the target month is shorter, the day is
		// clamped to that month's last day, so the 31st can become the 30th.
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.MONTH, -13);
		return cal.getTime();
	}

	/**
	 * zipファイル解凍時間の計測テスト
	 */
	private void unzipFile() {
		// The label is set directly because this runs from a button click on the UI thread.
		mTvZipTime.setText("計測中...");

		File pathExternalDir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		// The downloaded auction file is unzipped under its stored name.
		File zipFile = new File(pathExternalDir, "initialDataDownloadApi.php");

		// This uses its own listener, so the fragment's download-chain callbacks are not
		// triggered; it does share mMeasureStartTime.
		ZipFileExtractor task = new ZipFileExtractor(mActivity,
				new ZipFileExtractorListener() {
					@Override
					public void onZipFileExtractSuccess() {
						long time = System.currentTimeMillis() - mMeasureStartTime;
						final String text = String.format("%.3f", time/1000.0f);
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								mTvZipTime.setText(text);
							}
						});
					}
					@Override
					public void onZipFileExtractError() {
						// Unlike the success path, the error text is set directly instead of being
						// posted.
						mTvZipTime.setText("Error!!");
					}
					@Override
					public void onZipFileExtractSuccess(int downloadId) {
						onZipFileExtractSuccess();
					}
					@Override
					public void onZipFileExtractError(int downloadId) {
						onZipFileExtractError();
					}
				});

		// Same arguments as the download callbacks: the archive path, its directory as output, and
		// "0" as the id.
		String[] params = new String[]{zipFile.getPath(), zipFile.getParent(), "0"};
		// The clock starts after the task is built, so only the extraction is timed.
		mMeasureStartTime = System.currentTimeMillis();
		task.execute(params);
	}
}
