/*
 * Builds and enqueues a DownloadManager request whose file lands in the app's external Downloads
 * folder, and cancels such a request by id. The file name is the last path element of the source
 * URL, replaced by a fixed database archive name when the URL carries a dldb parameter. The
 * returned id is the one DownloadManager later reports in its completion broadcast and the one
 * cancelDownloadTask takes.
 */
package jp.co.calvadex.datalinepro.downloder;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.net.URL;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.util.LogUtil;

public class FileDownloader {

	/**
	 * ダウンロードタスク登録
	 * @param context
	 * @param src_url
	 * @param title
	 * @param desc
	 * @param wifiOnly
	 * @return
	 */
	public static long registDownloadTask(
			Context context,
			String src_url,
			String title,
			String desc,
			boolean wifiOnly) {

		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(src_url);

		LogUtil.d("minami", "url=" + src_url);

		DownloadManager.Request request = new DownloadManager.Request(uri);

		// Fallback name that stays in place when new URL throws, since the catch leaves fname
		// untouched.
		String fname = "temp.zip";

		// src_url for download-file name
		try {
			URL url = new URL(src_url);
			fname = url.getFile();
			// パスの最後の要素をファイル名とする
			if (fname.contains("/")) {
				LogUtil.d("aida", String.format("download file name contains \"/\" : %s", fname));
				String[] pathArray = fname.split("/");
				// "/" alone splits into no element and keeps the default name.
				fname = pathArray.length > 0 ? pathArray[pathArray.length - 1] : "temp.zip";
			}
			// データベースのパラメータ判定
			if (fname.contains("dldb=1")) {
				fname = "Auction.dldb.zip";
			} else if (fname.contains("dldb=2")) {
				fname = "Master.dldb.zip";
			}
			LogUtil.d("aida", String.format("file name : %s", fname));
		} catch (Throwable tr) {

		}
		// The destination is relative to the app-specific external Downloads directory; that
		// folder is created below if it does not exist yet.
		request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, fname);

		File pathExternalDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
		LogUtil.d("minami", "pathExternalDir=" + pathExternalDir);

		if (pathExternalDir.exists()) {
			LogUtil.d("minami", "pathExternalDir exists!");
		}
		else {
			pathExternalDir.mkdirs();
		}

		// A null or empty title falls back to the default title resource, while a null or empty
		// description is simply not set.
		if (title != null && title.length() > 0) {
			request.setTitle(title);
		}
		else {
			request.setTitle(context.getText(R.string.title_download_default));
		}
		if (desc != null && desc.length() > 0) {
			request.setDescription(desc);
		}
		// Wi-Fi only restricts the request to NETWORK_WIFI; otherwise both mobile and Wi-Fi
		// networks are allowed.
		if (wifiOnly) {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		}
		else {
			request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);
		}

		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

		request.setVisibleInDownloadsUi(false);

		// add request
		long enqueueId = dm.enqueue(request);

		LogUtil.d("minami", "download task id=" + enqueueId);

		return enqueueId;
	}

	/**
	 * ダウンロードタスク中止
	 * @param context
	 * @param downloadId
	 */
	public static void cancelDownloadTask(Context context, long downloadId) {
		DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// remove cancels the download if it is still running and deletes any file it has written.
		dm.remove(downloadId);
	}
}
