package jp.co.calvadex.datalinepro.car_inspection_certificate_reading;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultMetadataType;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.calvadex.datalinepro.R;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera.CameraManager;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture.CaptureBase;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture.CaptureLight;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture.CaptureStandard;
import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.front.FrontViewBase;
import jp.co.calvadex.datalinepro.login.LoginManager;

/**
 * 車検証の二次元コードをカメラで読み取る。
 * Extra "KB": 1 = 普通 (standard certificate, five codes), 2 = 軽 (light vehicle, two codes).
 * Results: RESULT_OK with MAKE, CLASSIFICATION, MODEL_YEAR (int) and MODEL_NAME; 10 with the
 * other KB (switch); 20 when the ticket check, made once the codes are read, refuses the ticket;
 * RESULT_CANCELED on cancel or back.
 *
 * The certificate's two records are "/"-separated fields.
 * Sub record (standard: text1+text2+text3, light: text1), 18 or 19 fields (the last may be empty):
 *   [0] record kind, [1] registration number, [2] chassis number,
 *   [3] 型式指定番号 (type designation number, catalogmaster.shitei_no before "-"),
 *   [4] 類別区分番号 (category number, after "-"),
 *   [5] expiry date, [6] 初度登録年月 as era digit + year + month ("42105" = 平成21年5月;
 *   1 明治, 2 大正, 3 昭和, 4 平成, 5 令和), [7] 型式 (model, e.g. "DAA-ZVW30"),
 *   [8]-[18] axle weights, noise and exhaust values.
 * Main record (standard: text4+text5, 6 fields; light: text2, 7 fields): record kind, engine
 *   model, form number and the like; nothing in it is returned.
 * A standard certificate splits each record over adjacent codes joined by QR structured append;
 * the append position tells which text a code fills. A light certificate has one code per record.
 */
public class CarRegistrationReadingChildActivity extends Activity
		implements SurfaceHolder.Callback, LoginManager.CheckTicketListener {

	public static final int KB_STANDARD = 1;
	public static final int KB_LIGHT = 2;
	public static final int RESULT_SWITCH = 10;
	public static final int RESULT_TICKET_ERROR = 20;

	private static final int SUB_MAKE = 3;
	private static final int SUB_CLASSIFICATION = 4;
	private static final int SUB_FIRST_REGISTRATION = 6;
	private static final int SUB_MODEL = 7;
	/** First western year of each era, by era digit. */
	private static final int[] ERA_FIRST_YEAR = { 0, 1868, 1912, 1926, 1989, 2019 };

	private static final int DECODED = 1;

	private int kb;
	private CaptureBase capture;
	private final List<TextView> textviews = new ArrayList<TextView>();
	private final List<ViewfinderView> viewfinderViews = new ArrayList<ViewfinderView>();
	private FrontViewBase front;
	/** Per frame: the first frame of its record and the record's number of codes. */
	private int[] groupFirst;
	private int[] groupSize;
	/** Per frame: structured-append parity of the code read there, -1 when none. */
	private int[] parity;

	private boolean hasSurface;
	private boolean running;
	private boolean submitting;
	/** Frames of the current preview frame not decoded yet. */
	private int pending;
	/** The frame touched to be read again, -1 when none. */
	private int touched = -1;
	private HandlerThread decodeThread;
	private Handler decodeHandler;

	private final Handler mainHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message message) {
			if (message.what == DECODED) {
				onDecoded(message.arg1, (Result) message.obj);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		kb = getIntent().getIntExtra("KB", KB_STANDARD);

		CameraManager.init(getApplicationContext());
		if (kb == KB_LIGHT) {
			capture = new CaptureLight(this, textviews, viewfinderViews);
			groupFirst = new int[] { 0, 1 };
			groupSize = new int[] { 1, 1 };
		} else {
			capture = new CaptureStandard(this, textviews, viewfinderViews);
			groupFirst = new int[] { 0, 0, 0, 3, 3 };
			groupSize = new int[] { 3, 3, 3, 2, 2 };
		}
		setContentView(capture.getContentView());
		capture.setTextViews();
		capture.setViewfinderViews();
		capture.initialization(new FrontOnTouchListener());
		front = (FrontViewBase) findViewById(R.id.front);
		parity = new int[textviews.size()];
		Arrays.fill(parity, -1);

		findViewById(R.id.button_switch).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent data = new Intent();
				data.putExtra("KB", kb == KB_LIGHT ? KB_STANDARD : KB_LIGHT);
				setResult(RESULT_SWITCH, data);
				finish();
			}
		});
		findViewById(R.id.button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		decodeThread = new HandlerThread("decode");
		decodeThread.start();
		decodeHandler = new DecodeHandler(decodeThread.getLooper(), mainHandler);

		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		running = false;
		CameraManager.get().stopPreview();
		CameraManager.get().closeDriver();
		decodeThread.quit();
		try {
			decodeThread.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		mainHandler.removeMessages(DECODED);
		pending = 0;
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	private void initCamera(SurfaceHolder holder) {
		try {
			CameraManager.get().openDriver(holder);
		} catch (IOException | RuntimeException e) {
			Toast.makeText(this, "カメラを起動できません。", Toast.LENGTH_LONG).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// The frames exist once the camera knows the screen; the overlays draw them from now on.
		List<Rect> frames = capture.getFramingRect();
		for (int i = 0; i < viewfinderViews.size(); i++) {
			viewfinderViews.get(i).setFrame(frames.get(i));
		}
		front.invalidate();
		CameraManager.get().startPreview();
		CameraManager.get().requestAutoFocus();
		running = true;
		if (!submitting) {
			requestFrames();
		}
	}

	/** Asks the next preview frame for every frame whose code is not read yet. */
	private void requestFrames() {
		pending = 0;
		for (int i = 0; i < textviews.size(); i++) {
			if (textviews.get(i).length() == 0) {
				CameraManager.get().requestPreviewFrame(decodeHandler, i);
				pending++;
			}
		}
	}

	private void onDecoded(int index, Result result) {
		if (!running) {
			return;
		}
		if (result != null) {
			place(index, result);
		}
		if (--pending > 0) {
			return;
		}
		if (capture.isSubmit()) {
			submit();
		} else {
			requestFrames();
		}
	}

	/**
	 * Puts a code read in frame index into the text of its part of the record. A split record's
	 * code goes to its structured-append position when its part count is the record's; a part
	 * whose parity differs from the parts already read (another certificate) clears those.
	 */
	private void place(int index, Result result) {
		Map<ResultMetadataType, Object> metadata = result.getResultMetadata();
		Object sequence = metadata == null ? null : metadata.get(ResultMetadataType.STRUCTURED_APPEND_SEQUENCE);
		int slot = index;
		int codeParity = -1;
		if (sequence == null) {
			if (groupSize[index] != 1) {
				return;
			}
		} else {
			int position = ((Integer) sequence) >> 4;
			int total = (((Integer) sequence) & 0x0F) + 1;
			if (total != groupSize[index] || position >= total) {
				return;
			}
			slot = groupFirst[index] + position;
			codeParity = (Integer) metadata.get(ResultMetadataType.STRUCTURED_APPEND_PARITY);
			for (int j = groupFirst[index]; j < groupFirst[index] + total; j++) {
				if (j != slot && parity[j] != -1 && parity[j] != codeParity) {
					show(j, "", -1);
				}
			}
		}
		show(slot, result.getText(), codeParity);
		if (slot == touched) {
			touched = -1;
			front.setRect(null);
		}
	}

	private void show(int slot, String text, int codeParity) {
		textviews.get(slot).setText(text);
		viewfinderViews.get(slot).setRead(text.length() > 0);
		parity[slot] = codeParity;
	}

	/** All codes read: the ticket is checked before the result goes back. */
	private void submit() {
		submitting = true;
		LoginManager loginManager = LoginManager.getInstance();
		loginManager.setCheckTicketListener(this);
		loginManager.checkTicket();
	}

	@Override
	public void onCheckTicketSuccess(LoginManager loginManager) {
		if (isFinishing()) {
			return;
		}
		String[] fields = capture.getInformationSub().split("/");
		Intent data = new Intent();
		data.putExtra("MAKE", fields[SUB_MAKE]);
		data.putExtra("CLASSIFICATION", fields[SUB_CLASSIFICATION]);
		data.putExtra("MODEL_YEAR", westernYear(fields[SUB_FIRST_REGISTRATION]));
		data.putExtra("MODEL_NAME", fields[SUB_MODEL]);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onCheckTicketError(int errorCode) {
		if (isFinishing()) {
			return;
		}
		setResult(RESULT_TICKET_ERROR);
		finish();
	}

	/** "42105" (era digit, year of the era, month) to 2009; 0 when the field is not such a date. */
	private static int westernYear(String firstRegistration) {
		if (firstRegistration.length() < 3) {
			return 0;
		}
		int era = Character.digit(firstRegistration.charAt(0), 10);
		int year = Character.digit(firstRegistration.charAt(1), 10) * 10 + Character.digit(firstRegistration.charAt(2), 10);
		if (era < 1 || era >= ERA_FIRST_YEAR.length || year < 1) {
			return 0;
		}
		return ERA_FIRST_YEAR[era] + year - 1;
	}

	/** 読み取り枠に触れた時: the touched frame is highlighted and its code read again. */
	public class FrontOnTouchListener implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			List<Rect> frames = capture.getFramingRect();
			if (event.getAction() != MotionEvent.ACTION_DOWN || frames == null || submitting) {
				return true;
			}
			for (int i = 0; capture.isCheck(i); i++) {
				if (frames.get(i).contains((int) event.getX(), (int) event.getY())) {
					touched = i;
					front.setRect(frames.get(i));
					show(i, "", -1);
					CameraManager.get().requestAutoFocus();
					if (running) {
						CameraManager.get().requestPreviewFrame(decodeHandler, i);
						pending++;
					}
					break;
				}
			}
			return true;
		}
	}

	/** Decodes one frame's part of a preview frame (message what = frame index) on its own thread. */
	private static final class DecodeHandler extends Handler {
		private final QRCodeReader reader = new QRCodeReader();
		private final Handler target;

		DecodeHandler(Looper looper, Handler target) {
			super(looper);
			this.target = target;
		}

		@Override
		public void handleMessage(Message message) {
			Result result = null;
			try {
				result = reader.decode(new BinaryBitmap(new HybridBinarizer(CameraManager.get()
						.buildLuminanceSource((byte[]) message.obj, message.arg1, message.arg2, message.what))));
			} catch (ReaderException e) {
				// no readable code in this frame
			} finally {
				reader.reset();
			}
			target.obtainMessage(DECODED, message.what, 0, result).sendToTarget();
		}
	}
}
