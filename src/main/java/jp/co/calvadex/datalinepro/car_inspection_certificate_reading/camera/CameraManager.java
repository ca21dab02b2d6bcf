package jp.co.calvadex.datalinepro.car_inspection_certificate_reading.camera;

import java.io.IOException;
import java.util.List;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.google.zxing.PlanarYUVLuminanceSource;

import jp.co.calvadex.datalinepro.car_inspection_certificate_reading.capture.CaptureBase;

/**
 * カメラと読み取り枠を管理する。
 * The framing rects come from the registered capture in screen pixels; the preview fills the
 * screen, so a rect in the preview frame is the screen rect scaled by preview / screen size.
 */
public final class CameraManager {

  private static CameraManager cameraManager;

  private final CameraConfigurationManager configManager;
  private final PreviewCallback previewCallback;
  private Camera camera;
  private boolean previewing;
  private CaptureBase capture;

  private CameraManager(Context context) {
    configManager = new CameraConfigurationManager(context);
    previewCallback = new PreviewCallback(configManager, true);
  }

  /** Keeps the given context for the screen size: pass the application context. */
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

  /** Opens the back camera on the given surface and sizes its preview to the screen. */
  public void openDriver(SurfaceHolder holder) throws IOException {
    if (camera == null) {
      camera = Camera.open();
      if (camera == null) {
        throw new IOException("no camera");
      }
      camera.setPreviewDisplay(holder);
      configManager.initFromCameraParameters(camera);
      configManager.setDesiredCameraParameters(camera);
    }
  }

  public void closeDriver() {
    if (camera != null) {
      camera.release();
      camera = null;
    }
  }

  public void startPreview() {
    if (camera != null && !previewing) {
      camera.startPreview();
      previewing = true;
    }
  }

  /** Stops the preview; frames requested and not yet delivered are dropped. */
  public void stopPreview() {
    if (camera != null && previewing) {
      camera.setOneShotPreviewCallback(null);
      camera.stopPreview();
      previewCallback.clear();
      previewing = false;
    }
  }

  /**
   * The next preview frame goes to handler as message what (arg1, arg2 = preview width, height;
   * obj = the NV21 bytes). Each call asks for one frame; several calls before it comes share it.
   */
  public void requestPreviewFrame(Handler handler, int what) {
    if (camera != null && previewing) {
      previewCallback.addHandler(handler, what);
      camera.setOneShotPreviewCallback(previewCallback);
    }
  }

  /** Focuses once more, e.g. after the user touched a frame. */
  public void requestAutoFocus() {
    if (camera != null && previewing) {
      try {
        camera.autoFocus(null);
      } catch (RuntimeException e) {
        // a camera that is busy focusing refuses; the running focus serves as well
      }
    }
  }

  public Point getScreenResolution() {
    return configManager.getScreenResolution();
  }

  public List<Rect> getFramingRect() {
    return capture == null ? null : capture.getFramingRect();
  }

  /** The luminance of framing rect index, cut out of a preview frame of width x height. */
  public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height, int index) {
    Rect frame = getFramingRect().get(index);
    Point screen = getScreenResolution();
    int left = Math.max(0, frame.left * width / screen.x);
    int top = Math.max(0, frame.top * height / screen.y);
    int right = Math.min(width, frame.right * width / screen.x);
    int bottom = Math.min(height, frame.bottom * height / screen.y);
    return new PlanarYUVLuminanceSource(data, width, height, left, top, right - left, bottom - top, false);
  }
}
