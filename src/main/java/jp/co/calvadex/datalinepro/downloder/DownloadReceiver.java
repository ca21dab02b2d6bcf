/*
 * Handles DownloadManager broadcasts: on a completion broadcast it looks up the finished download
 * by the id carried in the intent and reports the outcome to the registered listener. A successful
 * status leads to onComplete with the id and local file path. Every other outcome leads to onError
 * with the id and whatever status and reason were read, or -1; this includes a missing id, an
 * empty query result and missing columns. Notification-click and view-downloads broadcasts are
 * only logged. The listener must be set with setListener before the broadcast arrives to receive
 * anything.
 */
package jp.co.calvadex.datalinepro.downloder;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import jp.co.calvadex.datalinepro.util.LogUtil;

public class DownloadReceiver extends BroadcastReceiver {

	/**
	 * インタフェースイベント
	 * @category イベントリスナ
	 *
	 */
	public interface DownloadReceiverListener {
		public void onComplete(long enqueueId, String localFileName);
		public void onComplete(String localFileName);
		public void onError(int errorCode, int errorReason);
        public void onError(long enqueueId, int errorCode, int errorReason);
	}

	/**
	 * Null until setListener is called; while null, results are logged but nothing is delivered.
	 */
	private DownloadReceiverListener mDownloadReceiverListener = null;

	/**
	 * Listener設定
	 * @access public
	 * @category listener
	 * @param listener DownloadReceiverListenerを実装したクラス
	 */
	public void setListener(DownloadReceiverListener listener) {
		mDownloadReceiverListener = listener;
	}

	/**
	 * (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {


		if(intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {

			// Set only on STATUS_SUCCESSFUL; it decides whether onError is sent at the end, even
			// when no listener was there to receive onComplete.
			boolean isComplete = false;

			// -1 marks a broadcast without a download id; the query is then skipped and onError
			// receives -1 for id, status and reason.
			long enqueueId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
			int statusCode = -1;
			int reasonCode = -1;
			
			LogUtil.d("minami", "Download Complete ID : " + enqueueId);

			if (enqueueId != -1) {

			    DownloadManager dm = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
	            DownloadManager.Query query = new DownloadManager.Query();
	            // Filtering by id leaves at most the one row for this download in the cursor; it
	            // is empty if the download was already removed.
	            query.setFilterById(enqueueId);

	            Cursor cursor = dm.query(query);
	            int count = cursor.getCount();

	            if (count > 0) {
	                cursor.moveToFirst();

	                int statusIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
	                int reasonIndex = cursor.getColumnIndex(DownloadManager.COLUMN_REASON);

	                LogUtil.d("minami", "statusIndex=" + statusIndex);
	                LogUtil.d("minami", "reasonIndex=" + reasonIndex);
	                LogUtil.d("minami", "columnCount=" + cursor.getColumnCount());

	                // Both columns must be present before reading; otherwise status and reason
	                // stay -1 for the error callback.
	                if (statusIndex != -1 && reasonIndex != -1) {
    	                statusCode = cursor.getInt(statusIndex);
    	                reasonCode = cursor.getInt(reasonIndex);

    	                LogUtil.d("minami", "status=" + Integer.toString(statusCode));
    	                LogUtil.d("minami", "reason=" + Integer.toString(reasonCode));

        				if (statusCode == DownloadManager.STATUS_SUCCESSFUL) {

        					if (mDownloadReceiverListener != null) {

        					    // The local file name is read only when a listener exists, because
        					    // only the callback needs it.
        					    int localFnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME);
        					    String localFn = cursor.getString(localFnIndex);

        						mDownloadReceiverListener.onComplete(enqueueId, localFn);
        					}
        					isComplete = true;
        				} else if (statusCode == DownloadManager.STATUS_PAUSED) {
        					LogUtil.d("minami", "status=STATUS_PAUSED");
        				} else if (statusCode == DownloadManager.STATUS_FAILED) {
        					LogUtil.d("minami", "status=STATUS_FAILED");
        				} else if (statusCode == DownloadManager.STATUS_PENDING) {
        					LogUtil.d("minami", "status=STATUS_PENDING");
        				} else if (statusCode == DownloadManager.STATUS_RUNNING) {
        					LogUtil.d("minami", "status=STATUS_RUNNING");
        				}
	                }
	                else {
	                    LogUtil.d("minami", "index=-1");
	                }
	            }
	            else {
	                LogUtil.d("minami", "cursor count=0");
	            }
	            // Closed after all reads on every path that opened the cursor.
	            cursor.close();
			}

			// Paused, failed, pending and running all end here; for example STATUS_FAILED with its
			// reason code is passed on as onError(id, status, reason).
			if (!isComplete && mDownloadReceiverListener != null) {
				mDownloadReceiverListener.onError(enqueueId, statusCode, reasonCode);
			}
		} else if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {

			LogUtil.d("minami", "ACTION_NOTIFICATION_CLICKED");

		} else if (intent.getAction().equals(DownloadManager.ACTION_VIEW_DOWNLOADS)) {

			LogUtil.d("minami", "ACTION_VIEW_DOWNLOAD");


		}

	}

}
