/*
 * Extracts a zip archive on a background thread and reports the outcome to a listener together
 * with the download id it was started for. execute takes three strings: the archive path, the
 * destination folder and the download id as a decimal number. unzip walks every entry and writes
 * regular files under the destination. It refuses entries that resolve outside the destination and
 * extracts any nested .zip entry into the folder it was written to. A result of 0 means success
 * and -1 means an exception or cancellation; onPostExecute turns this into the success or error
 * callback with the download id.
 */
package jp.co.calvadex.datalinepro.downloder;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.calvadex.datalinepro.util.LogUtil;

/**
 * Zipファイルの非同期解凍処理
 * @category Downloader
 *
 */
public class ZipFileExtractor extends AsyncTask<String, Integer, Integer> {

	/**
	 * Zipファイル解凍リスナ
	 * @category イベントリスナ
	 *
	 */
	public interface ZipFileExtractorListener {
		public void onZipFileExtractSuccess();
		public void onZipFileExtractError();
		public void onZipFileExtractSuccess(int enqueueId);
		public void onZipFileExtractError(int enqueueId);
	}

	private ZipFileExtractorListener mListener = null;

	private Context mContext;
	/**
	 * Set from params[2] in doInBackground and read in onPostExecute, which runs after it.
	 */
	private Integer mDownloadId;

	/**
	 * Created in onPreExecute and dismissed in onPostExecute; it is shown only when a progress
	 * value of -1 arrives in onProgressUpdate.
	 */
	private ProgressDialog mProgressDialog;

	private static final int OUT_BUFF_SIZE = 8192;

	/**
	 * コンストラクタ
	 * @access public
	 * @category コンストラクタ
	 * @param context コンテキスト
	 * @param listener リスナ
	 */
	public ZipFileExtractor(Context context, ZipFileExtractorListener listener) {
		mContext = context;
		mListener = listener;
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPreExecute()
	 */
	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mContext);
		mProgressDialog.setTitle("お待ちください");
		mProgressDialog.setMessage("ファイルを展開中です...");
		mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgressDialog.setCancelable(false);
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#doInBackground(java.lang.Object[])
	 */
	@Override
	protected Integer doInBackground(String... params) {
		LogUtil.d("minami", "params[0]=" + params[0]);
		LogUtil.d("minami", "params[1]=" + params[1]);

		// set download-id
		mDownloadId = Integer.parseInt(params[2]);

		// unzip-process
		return unzip(params[0], params[1]);
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onProgressUpdate(java.lang.Object[])
	 */
	@Override
	protected void onProgressUpdate(Integer... values) {
		if (values[0] == (-1)) {
			mProgressDialog.show();
		}
	}

	/**
	 * (non-Javadoc)
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Integer result) {

		// ダイアログを消す
		mProgressDialog.dismiss();

		if (mListener != null) {
			// unzip returns only 0 or -1, so any nonzero result is reported as an error.
			if (result == 0) {
				mListener.onZipFileExtractSuccess(mDownloadId);
			}
			else {
				mListener.onZipFileExtractError(mDownloadId);
			}
		}
	}

	private Integer unzip(String src, String dest) {

		// Stays 0 until an exception or cancellation sets it to -1, and is returned as is.
		Integer res = 0;
		ZipFile zipFile = null;

		try {

			File oDirDest = new File(dest);
			if (!oDirDest.exists()) {
				LogUtil.d("aida", String.format("%s not found", dest));
				boolean isSuccess = oDirDest.mkdirs();
				LogUtil.d("aida", String.format("make %s %s", dest, (isSuccess ? "success" : "failed")));
			}

			// Zipファイルを開きます
			zipFile = new ZipFile(src);

			// エントリ分の展開をします
			Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

			while( zipEntries.hasMoreElements() )
			{
				// 1つのエントリを取り出します
				ZipEntry zipEntry = zipEntries.nextElement();
				LogUtil.d("aida", "zipEntry = " + zipEntry.toString());
				// The entry name may contain folders, so file can sit several levels below dest;
				// for example data/a.csv becomes dest/data/a.csv.
				File file = new File( dest + "/" + zipEntry.getName());
				LogUtil.d("aida", "file = " + dest + "/" + zipEntry.getName());
				LogUtil.d("aida", "file name = " + file.getName());
				String curEntry = zipEntry.getName();
				LogUtil.d("aida", "current entry=" + curEntry);

				// 1つのエントリを展開します
				// "/"で終了しているディレクトリと"."で始まるファイルは展開しません。
				if( zipEntry.toString().endsWith( "/" ) || file.getName().startsWith(".") )
				{
				}
				// ディレクトリ以外の場合は、ファイルを構築します。
				else
				{
					// An entry whose name climbs out, such as ../x, resolves outside oDirDest.
					// Throwing sends control to the catch, which sets -1 and stops the whole
					// extraction.
					if (!isInsideDir(oDirDest, file)) {
						throw new IOException("zip entry outside of destination: " + curEntry);
					}
					// Folder entries are skipped above, so an entry's folder is made here.
					file.getParentFile().mkdirs();
					BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(zipEntry));
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream( file ) );
					try {
						byte[] buff = new byte[OUT_BUFF_SIZE];
						int len = 0;
						while( (len = bis.read( buff )) != -1 )
						{
							bos.write( buff, 0, len );

							// Cancellation is checked after each buffer is written, so at most one
							// more buffer of up to 8192 bytes reaches the file, and the partial
							// file is kept.
							if (isCancelled()) {
								res = -1;
								LogUtil.d("minami", "ZipFileExtractor canceled!!!!");
								break;
							}
						}
					} finally {
						bis.close();
						bos.close();
					}

					// 中断された場合
					if (res != 0) {
						break;
					}
				}

				// A nested archive is extracted into the folder it was written to, so inner/b.zip
				// goes into dest/inner. Names starting with _ or . are left packed, and the result
				// of the recursive call does not change res.
				if (!curEntry.startsWith("_") && !curEntry.startsWith(".") && curEntry.endsWith(".zip") && file.isFile()) {
					unzip(file.getPath(), file.getParent());
				}
			}
		}
		catch( Exception e )
		{
			res = -1;
			e.printStackTrace();
		}
		finally
		{
			if( null != zipFile )
			{
				try {
					zipFile.close();
				} catch (Exception e) {
					// A failure to close also counts as an error, even after a complete
					// extraction.
					res = -1;
					e.printStackTrace();
				}
			}
		}

		return res;
	}

	private static boolean isInsideDir(File dir, File file) throws IOException {
		String dirPath = dir.getCanonicalPath();
		// The trailing separator keeps a sibling folder such as /data/out2 from passing as inside
		// /data/out.
		if (!dirPath.endsWith(File.separator)) {
			dirPath = dirPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(dirPath);
	}

}
