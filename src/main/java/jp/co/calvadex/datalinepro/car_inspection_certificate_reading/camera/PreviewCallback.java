/*
 * Passes camera preview frames to the handlers registered through addHandler, with one delivery
 * for each registration. On each frame, every registered handler gets its message code, the camera
 * resolution and the raw frame bytes. After that, all registrations are dropped, so a caller must
 * call addHandler again to receive the next frame. When the camera was set up with a repeating
 * callback, the first frame also detaches this callback from the camera.
 */
package jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * 呼び出し元にプレビューフレームデータを転送するカメラ・プレビュー・フレーム・コールバック。
 * 登録されたハンドラーすべてにフレームを送信した後、登録を解除する。
 */
final class PreviewCallback implements Camera.PreviewCallback {

  private static final String TAG = PreviewCallback.class.getSimpleName();

  private final CameraConfigurationManager configManager;
  private final boolean useOneShotPreviewCallback;
  private List<Handler> previewHandlers;
  /**
   * Kept parallel to previewHandlers: entry i is the message code sent to handler i. addHandler
   * appends to both lists, and clear empties both, so the indexes stay aligned.
   */
  private List<Integer> previewMessages;

  /**
   * コンストラクタ
   */
  PreviewCallback(CameraConfigurationManager configManager, boolean useOneShotPreviewCallback) {
    this.configManager = configManager;
    this.useOneShotPreviewCallback = useOneShotPreviewCallback;

    this.previewHandlers = new ArrayList<Handler>();
    this.previewMessages = new ArrayList<Integer>();
  }

  /**
   * プレビューフレームのコールバックパラメータの設定。
   * @param previewHandler プレビューを受信するハンドラー
   * @param previewMessage プレビューが受信されたハンドラに送信されるメッセージ
   */
  void addHandler(Handler previewHandler, int previewMessage) {
    previewHandlers.add(previewHandler);
    previewMessages.add(Integer.valueOf(previewMessage));
  }

  /* (非 Javadoc)
   * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], android.hardware.Camera)
   */
  @Override
  public void onPreviewFrame(byte[] data, Camera camera) {
    Point cameraResolution = configManager.getCameraResolution();
    if (!useOneShotPreviewCallback) {
      // With a repeating callback, removing it here means the camera stops calling back after this
      // frame.
      camera.setPreviewCallback(null);
    }

    if (previewHandlers.size() != 0) {
      for (int i = 0; i < previewHandlers.size(); i++) {
        // arg1 carries the resolution width, arg2 its height and obj the frame bytes; the message
        // goes to the handler that created it.
        Message message = previewHandlers.get(i).obtainMessage(
            previewMessages.get(i).intValue(), cameraResolution.x,
            cameraResolution.y, data);
        message.sendToTarget();
      }
      // Frames after this one reach no handler until addHandler is called again.
      clear();
    } else {
      Log.d(TAG, "Got preview callback, but no handler for it");
    }
  }

  public void clear() {
    previewHandlers.clear();
    previewMessages.clear();
  }
}
