package jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera;

import java.util.List;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;

import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture.CaptureBase;

/**
 * カメラと読み取り枠を管理する
 */
public final class CameraManager {

  private static CameraManager cameraManager;

  private final CameraConfigurationManager configManager;
  private CaptureBase capture;

  private CameraManager(Context context) {
    configManager = new CameraConfigurationManager(context);
  }

  public static void init(Context context) {
    if (cameraManager == null) {
      cameraManager = new CameraManager(context);
    }
  }

  public static CameraManager get() {
    return cameraManager;
  }

  /** 読み取り枠を決めるレイアウト */
  public void set(CaptureBase capture) {
    this.capture = capture;
  }

  public Point getScreenResolution() {
    return configManager.getScreenResolution();
  }

  public List<Rect> getFramingRect() {
    return capture == null ? null : capture.getFramingRect();
  }
}
