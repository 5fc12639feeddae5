/*
 * Ties a back-camera preview to the band. onCreate registers the packet listener, switches the
 * band into camera mode and asks for the camera permission; onResume or the permission result then
 * opens the camera. A preview needs both an open camera and a ready surface, so openCamera and
 * surfaceCreated each call startPreview, and whichever comes last starts it. mPreviewing gates
 * takePicture: it is cleared while a shot is in flight and set again when the JPEG callback
 * restarts the preview. onPause gives the camera back, while the listener and camera mode last
 * until onDestroy.
 */
package com.realsil.android.keepband.camera;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.redirect.DataSend;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Camera preview that the band works as a remote shutter. The band is put in camera mode while
 * this screen exists; its key press arrives as the one-byte packet [06], and each one takes a
 * picture into the app's Pictures folder. The on-screen button takes one too.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {
    private static final String TAG = "CameraActivity";
    private static final boolean D = true;

    private static final int REQUEST_CAMERA_PERMISSION = 1;

    private Camera mCamera = null;
    private SurfaceHolder mHolder;
    private boolean mSurfaceReady = false;
    /** True while the preview runs; a picture can only be taken then. */
    private boolean mPreviewing = false;

    private final DataRecv.DataRecvListener mShutterListener = new DataRecv.DataRecvListener() {
        @Override
        public void onDataRecvListener(byte[] data) {
            // Only a packet of exactly one byte equal to 06 counts; longer packets starting with
            // 06 are ignored. The shot is posted to the UI thread, so takePicture and its flag
            // checks run on the same thread as the lifecycle and surface callbacks.
            if (data.length == 1 && data[0] == (byte) 0x06) {
                if (D) Log.d(TAG, "shutter from band");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        takePicture();
                    }
                });
            }
        }
    };

    private final Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // The name carries the capture time to the second, in a fixed US-locale pattern.
            String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
            File file = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), name);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
                Toast.makeText(CameraActivity.this, file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                Log.e(TAG, "save picture failed", e);
            }
            // The preview stops after each picture.
            startPreview();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed so that the 90-degree display rotation set in openCamera always
        // matches the screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_camera);
        mHolder = ((SurfaceView) findViewById(R.id.sv_camera)).getHolder();
        mHolder.addCallback(this);
        findViewById(R.id.iv_camera_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.btn_camera_shutter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // Registered here and undone in onDestroy, so the band stays in camera mode and keeps
        // sending shutter packets while this screen is paused. takePicture then returns early,
        // because onPause releases the camera.
        DataRecv.getInstance().addRecvListener(mShutterListener);
        DataSend.setCamera(true);
        // Without the permission nothing opens now; onRequestPermissionsResult opens the camera
        // once it is granted.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA_PERMISSION) {
            // An empty result, as when the request is interrupted, counts as a refusal and closes
            // the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openCamera();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Another app may use the camera while this screen is hidden.
        if (mCamera != null) {
            // Clearing mCamera and mPreviewing lets onResume open a fresh camera and makes
            // takePicture return early in the meantime.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            mPreviewing = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        DataRecv.getInstance().removeRecvListener(mShutterListener);
        DataSend.setCamera(false);
    }

    private void openCamera() {
        // Both onResume and onRequestPermissionsResult call this, so it may run with the camera
        // already open; this check keeps it from opening twice.
        if (mCamera != null) {
            return;
        }
        mCamera = Camera.open();
        if (mCamera == null) {
            // no back camera: the band's shutter has nothing to work
            finish();
            return;
        }
        mCamera.setDisplayOrientation(90);
        startPreview();
    }

    private void startPreview() {
        // Without a surface this returns quietly; surfaceCreated calls it again once the surface
        // exists.
        if (mCamera == null || !mSurfaceReady) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
            // Set only after startPreview succeeds, so after an IOException takePicture stays
            // disabled until a later call works.
            mPreviewing = true;
        } catch (IOException e) {
            Log.e(TAG, "start preview failed", e);
        }
    }

    private void takePicture() {
        if (mCamera == null || !mPreviewing) {
            return;
        }
        // Cleared before the shot, so a second trigger from the band or the button before the JPEG
        // arrives returns early; the JPEG callback's startPreview sets it again.
        mPreviewing = false;
        mCamera.takePicture(null, null, mJpegCallback);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        startPreview();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The camera is kept open with its preview stopped, and the next surfaceCreated restarts
        // the preview.
        mSurfaceReady = false;
        if (mCamera != null) {
            mCamera.stopPreview();
            mPreviewing = false;
        }
    }
}
