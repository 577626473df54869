package ru.ralvirix.cheapmedicine;

import android.content.Context;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Окно предпросмотра камеры: когда поверхность готова, выводит на неё изображение камеры,
 * передаёт кадры в previewCb и запускает автофокус. Без камеры (null) ничего не показывает.
 */
public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private Camera mCamera;
    private Camera.PreviewCallback previewCallback;
    private Camera.AutoFocusCallback autoFocusCallback;

    public CameraPreview(Context context, Camera camera, Camera.PreviewCallback previewCb,
                         Camera.AutoFocusCallback autoFocusCb)
    {
        super(context);
        mCamera = camera;
        previewCallback = previewCb;
        autoFocusCallback = autoFocusCb;
        // Without registering, surfaceChanged never fires and the camera preview never starts.
        getHolder().addCallback(this);
    }

    public void surfaceCreated(SurfaceHolder holder)
    {
    }

    //Поверхность готова или изменилась: (пере)запускаем предпросмотр
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        if (mCamera == null)
            return;
        try {
            // surfaceChanged can fire more than once, so any running preview is stopped before the
            // holder is rebound; the holder must be set before startPreview.
            mCamera.stopPreview();
            mCamera.setPreviewDisplay(holder);
            mCamera.setPreviewCallback(previewCallback);
            mCamera.startPreview();
            // Each (re)start of the preview asks for one focus pass; its result goes to
            // autoFocusCallback.
            mCamera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            // камера уже освобождена активити (onPause)
            e.printStackTrace();
        }
    }

    //Камеру освобождает BarCodeActivity
    public void surfaceDestroyed(SurfaceHolder holder)
    {
    }
}
