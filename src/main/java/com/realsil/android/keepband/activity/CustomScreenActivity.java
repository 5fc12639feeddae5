/*
 * Lets the user pick a watch-face picture from bundled drawables, the gallery or the camera,
 * scales it to 240x240, converts it to RGB565 bytes and streams those bytes to the band. The send
 * button first makes sure the BLE MTU has been raised, then sends a start command, and after a
 * delay pushes the data one chunk at a time on a background HandlerThread. Each reply from the
 * band whose first byte is 0x2D advances the shared index and triggers the next chunk. Progress is
 * mirrored into an SVProgressHUD on the UI thread, and a disconnect or error from the wristband
 * manager closes the screen. The fields index, imgCount and rgbDatas are shared between the click
 * handlers, the receive listener and the sending thread.
 */
package com.realsil.android.keepband.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.config.PictureConfig;
import com.luck.picture.lib.config.PictureMimeType;
import com.luck.picture.lib.entity.LocalMedia;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.adapter.PictureListAdapter;
import com.realsil.android.keepband.fragment.WristbandMineFragment;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.transportlayer.TransportLayer;
import com.realsil.android.keepband.util.BitmapUtils;
import com.realsil.android.keepband.util.ConvertUtils;
import com.realsil.android.keepband.utility.StringByteTrans;
import com.realsil.android.keepband.utility.WristbandManager;
import com.realsil.android.keepband.utility.WristbandManagerCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class CustomScreenActivity extends BaseFragmentActivity {

    @BindView(R.id.ivAlarmBack)
    ImageView      ivAlarmBack;
    @BindView(R.id.recycler)
    RecyclerView   recyclerView;
    @BindView(R.id.preview_top)
    ImageView      prevImgtop;
    @BindView(R.id.cus_from_album)
    RelativeLayout albumBtn;
    @BindView(R.id.cus_from_camera)
    RelativeLayout cameraBtn;
    @BindView(R.id.send_dv_btn)
    Button         sentBtn;

    private WristbandManager mWristbandManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_screen);
        ButterKnife.bind(this);
        // initAdapter must run before register, because it assigns the mWristbandManager that
        // register checks. initListener must also run before register, so that a non-null listener
        // is added to DataRecv. initHandle creates doHandler before any band reply can post to it.
        initAdapter();
        initListener();
        initHandle();
        register();
    }

    /**
     * Asks the transport layer for a 185-byte MTU, then gives the request 4 seconds before
     * btnClickAction checks WristbandMineFragment.isUpdateMTU again. Only checkMTU calls this.
     */
    private void initMtu() {
        TransportLayer.getInstance().rqstBleMtu(185);
        handler.postDelayed(new Runnable() {
            public void run() {
                btnClickAction();
            }
        }, 4000);
    }

    /**
     * Shows the HUD at 0% unless it is already up, so a retry coming back through initMtu does not
     * reset it. Sending starts only once WristbandMineFragment.isUpdateMTU is true. Otherwise the
     * MTU cycle is scheduled and, on API levels above 21, this method runs again about 9 seconds
     * later (5 s in checkMTU plus 4 s in initMtu).
     */
    private void btnClickAction() {
        if (!svProgressHUD.isShowing()) {
            svProgressHUD.getProgressBar().setProgress(0);
            svProgressHUD.showWithProgress(getResources().getString(R.string.please_wat), SVProgressHUD.SVProgressHUDMaskType.Black);
        }

        if (WristbandMineFragment.isUpdateMTU) {
            startSend();
        } else {
            checkMTU();
        }
    }

    /**
     * Waits 5 seconds, then requests the larger MTU only on API levels above 21. On lower levels
     * no retry is scheduled.
     */
    private void checkMTU() {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (Build.VERSION.SDK_INT > 21) {
                    initMtu();
                }

            }
        }, 5000);
    }

    /**
     * Background looper on which every chunk is sent. Any message posted to doHandler, whatever
     * its what value, runs sendPic there, so chunks go out one per message in posting order.
     */
    private HandlerThread myHandlerThread;
    private Handler       doHandler;
    // the screen's own timers, on the main thread
    private final Handler handler = new Handler();

    private void initHandle() {

        myHandlerThread = new HandlerThread("handler-thread");
        myHandlerThread.start();
        // Obtain the associated Looper object
        Looper myLooper = myHandlerThread.getLooper();

         doHandler = new Handler(myLooper) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The message contents are ignored: the start delay and each band reply both just
                // post an empty message.
                sendPic();
            }
        };
    }

    /**
     * Computes index / imgCount as a float before posting to the UI thread, so the value counts
     * chunks already acknowledged, not the one just sent. With imgCount 3 and index 1 the bar is
     * set to 33 and the text to "33.3%". This never reaches 100%; on completion sendPic replaces
     * the text instead.
     */
    private void showProgress() {
        if (svProgressHUD != null) {
            float progress = (float) index / imgCount;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    int progressInt = (int) (progress * 100);
                    svProgressHUD.getProgressBar().setProgress(progressInt);
                    svProgressHUD.setText(String.format("%.1f", progress * 100) + "%");
                }
            });
        }
    }

    /**
     * Resource ids from the screenDrawables array, in array order. A list position matches the
     * adapter position passed to onItemClick.
     */
    private List<Integer> drawableIds;
    private SVProgressHUD svProgressHUD;

    private void initAdapter() {
        mWristbandManager = WristbandManager.getInstance();
        svProgressHUD = new SVProgressHUD(this);
        TypedArray typedArray = this.getResources().obtainTypedArray(R.array.screenDrawables);
        drawableIds = new ArrayList<>();
        for (int i = 0; i < typedArray.length(); i++) {
            // An entry that is not a resource falls back to screen_img_1, so the list keeps one
            // item per array entry.
            drawableIds.add(typedArray.getResourceId(i, R.drawable.screen_img_1));
        }
        // Recycled only after every id has been copied out, since a TypedArray may not be read
        // after recycling.
        typedArray.recycle();

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(linearLayoutManager);
        PictureListAdapter adapter = new PictureListAdapter(drawableIds);
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener(new PictureListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // The preview shows the full-size decoded bitmap, while the bytes to send come
                // from a copy scaled to 240x240. Picking another item simply replaces rgbDatas.
                Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableIds.get(position));
                Bitmap scaleImg = BitmapUtils.scaleImage(bitmap, 240, 240);
                rgbDatas = ConvertUtils.bitmap2RGB565(scaleImg);
                prevImgtop.setImageBitmap(bitmap);
            }
        });
    }

    private void showTextLog(String text) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });


    }

    private void initListener() {
        // Called for every frame the band sends. Only frames whose first byte is 0x2D, the same
        // byte that prefixes each chunk in sendPic, count as an acknowledgement. Each one advances
        // index and posts to doHandler, so the next chunk goes out on the background thread. Null
        // or empty frames are ignored.
        listener = new DataRecv.DataRecvListener() {
            @Override
            public void onDataRecvListener(byte[] resDatas) {
                Log.e("feibing", "" + StringByteTrans.byte2HexStr(resDatas));
                if (resDatas != null && resDatas.length >= 1) {
                    if (resDatas[0] == (byte) 0x2d) {

                        index++;
                        Log.e("feibing", "index:" + index);
                       doHandler.sendEmptyMessage(0);
                    }
                }
            }
        };
    }

    /**
     * Adds the receive listener and the connection callback. The callback registration is skipped
     * if either the manager or the callback is null.
     */
    private void register() {
        DataRecv.getInstance().addRecvListener(listener);
        if (mWristbandManagerCallback != null && mWristbandManager != null) {
            mWristbandManager.registerCallback(mWristbandManagerCallback);
        }
    }

    /**
     * Undoes register; onDestroy calls it.
     */
    private void unRegister() {
        DataRecv.getInstance().removeRecvListener(listener);
        mWristbandManager.unRegisterCallback(mWristbandManagerCallback);


    }

    @OnClick({R.id.ivAlarmBack, R.id.cus_from_album, R.id.cus_from_camera, R.id.send_dv_btn})
    public void onViewClicked(View view) {
        switch (view.getId()) {
            case R.id.ivAlarmBack:
                finish();

                break;
            case R.id.cus_from_album:
                chooseLocal();
                break;
            case R.id.cus_from_camera:
                chooseCamera();
                break;
            case R.id.send_dv_btn:
                // Sending is refused until a picture has produced rgbDatas, whether from the list,
                // the gallery or the camera.
                if (rgbDatas == null) {
                    showToast(R.string.please_chos_pic);
                    return;
                }
                btnClickAction();
                break;
        }
    }

    /**
     * Sends the bundled test asset straight away, skipping the MTU check and the HUD setup done in
     * btnClickAction.
     */
    private void showTest() {
        rgbDatas = readTestImg();

        startSend();
    }

    /**
     * Opens the gallery for one image, cropped to a square 240x240 and compressed. The result is
     * delivered to onActivityResult under CHOOSE_REQUEST.
     */
    private void chooseLocal() {

        PictureSelector.create(CustomScreenActivity.this)
                .openGallery(PictureMimeType.ofImage())
                .imageEngine(GlideEngine.createGlideEngine())
                .maxSelectNum(1)
                .minSelectNum(1)
                .imageSpanCount(4)// 每行显示个数 int
                .selectionMode(PictureConfig.SINGLE)// 多选 or 单选 PictureConfig.MULTIPLE or PictureConfig.SINGLE
                .isPreviewImage(true)// 是否可预览图片 true or false
                .isCamera(false)// 是否显示拍照按钮 true or false
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)// 指定横竖屏 ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 或 ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                .isZoomAnim(true)// 图片点击 放大效果 默认true
                .isEnableCrop(true)
                .isCompress(true)
                .synOrAsy(false) //同步true或异步false 压缩 默认同步
                .withAspectRatio(1, 1)// 裁剪比例 如16:9 3:2 3:4 1:1 可自定义 int
                .cropImageWideHigh(240, 240)
                .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                .showCropFrame(true)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false   true or false
                .showCropGrid(true)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false true or false
                .minimumCompressSize(100)// 小于100kb的图片不压缩  int
                .forResult(PictureConfig.CHOOSE_REQUEST);//结果回调onActivityResult requestCode
    }

    /**
     * Takes the same result path as chooseLocal but captures a new photo. The crop frame and grid
     * are hidden, and the cropper allows rotation and scaling.
     */
    private void chooseCamera() {
        PictureSelector.create(CustomScreenActivity.this)
                .openCamera(PictureMimeType.ofImage())
                .maxSelectNum(1)
                .minSelectNum(1)
                .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)// 指定横竖屏 ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE 或 ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                .selectionMode(PictureConfig.SINGLE)// 多选 or 单选 PictureConfig.MULTIPLE or PictureConfig.SINGLE
                .isPreviewImage(true)// 是否可预览图片 true or false
                .isCamera(true)// 是否显示拍照按钮 true or false
                .isEnableCrop(true)
                .isCompress(true)
                .withAspectRatio(1, 1)// 裁剪比例 如16:9 3:2 3:4 1:1 可自定义 int
                .cropImageWideHigh(240, 240)
                .freeStyleCropEnabled(false)// 裁剪框是否可拖拽 true or false
                .circleDimmedLayer(false)// 是否圆形裁剪 true or false
                .showCropFrame(false)// 是否显示裁剪矩形边框 圆形裁剪时建议设为false   true or false
                .showCropGrid(false)// 是否显示裁剪矩形网格 圆形裁剪时建议设为false true or false
                .minimumCompressSize(100)// 小于100kb的图片不压缩  int
                .rotateEnabled(true)// 裁剪是否可旋转图片 true or false
                .scaleEnabled(true)
                .forResult(PictureConfig.CHOOSE_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful CHOOSE_REQUEST is handled. Both pickers enable cropping, so the first
        // result's crop path is decoded, previewed and converted the same way as a list pick.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PictureConfig.CHOOSE_REQUEST:
                    List<LocalMedia> selectList = PictureSelector.obtainMultipleResult(data);
                    if (selectList != null && selectList.size() != 0) {

                        Bitmap bitmap = BitmapFactory.decodeFile(selectList.get(0).getCutPath());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                prevImgtop.setImageBitmap(bitmap);
                            }
                        });

                        Bitmap scaleImg = BitmapUtils.scaleImage(bitmap, 240, 240);
                        rgbDatas = ConvertUtils.bitmap2RGB565(scaleImg);

                    }
                    break;
            }
        }
    }

    /**
     * Sends the two-byte command that precedes the data, 0x2C followed by 0x01, then waits 5
     * seconds on the main handler before posting the first chunk. That first chunk does not wait
     * for a band reply; every later one does.
     */
    private void sendStartCommand() {
        DataSend.sendData(new byte[]{(byte) 0x2C, 0x01});

        handler.postDelayed(new Runnable() {
            public void run() {
                doHandler.sendEmptyMessage(0);
            }
        }, 5000);
    }

    /**
     * Number of chunks of at most PACKET bytes that rgbDatas splits into; set by startSend.
     */
    private int                                        imgCount;
    /**
     * Payload bytes per chunk. Each write adds one 0x2D header byte, so a full write is 182 bytes.
     */
    private static final int PACKET = 181;

    /**
     * Resets index and rounds the chunk count up: a 400-byte rgbDatas gives 400 / 181 = 2
     * remainder 38, so imgCount is 3. Requires rgbDatas to be non-null; the send button checks
     * this first.
     */
    private void startSend() {
        index = 0;
        if (rgbDatas.length % PACKET == 0) {
            imgCount = rgbDatas.length / PACKET;
        } else {
            imgCount = rgbDatas.length / PACKET + 1;
        }
        Log.e("", "length :" + imgCount);

        sendStartCommand();

    }

    /**
     * Next chunk to send. startSend resets it, the receive listener advances it, and sendPic reads
     * it on the background thread.
     */
    private int          index;
    private byte[]       rgbDatas;
    private DataRecv.DataRecvListener listener;

    /**
     * While index < imgCount, sends chunk index, and the last chunk carries only the remainder:
     * with 400 bytes, index 2 copies 400 - 2*181 = 38 bytes from offset 362. Once index equals
     * imgCount, it sends the closing 0x2C 0x00 command, clears the transporting flag and shows the
     * success text. Any larger index does nothing.
     */
    public void sendPic() {
        Log.e("feibing", "len:" + rgbDatas.length);
        if (index < imgCount) {
            WristbandMainActivity.getInstance().isTransporting = true;
            byte[] buf;
            int length;
            if (index == imgCount - 1) {
                length = rgbDatas.length - index * PACKET;
            } else {
                length = PACKET;
            }

            buf = new byte[length + 1];
            buf[0] = (byte) 0x2D;
            System.arraycopy(rgbDatas, index * PACKET, buf, 1, length);
            Log.e("", "index:" + index + "" + buf.length + StringByteTrans.byte2HexStr(buf));
            DataSend.sendData(buf);
            showProgress();
        } else if (index == imgCount) {
            WristbandMainActivity.getInstance().isTransporting = false;

            DataSend.sendData(new byte[]{(byte) 0x2C, 0x00});
            // The HUD is changed on the UI thread and dismissed two seconds later, so the success
            // text stays on screen for that long.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (svProgressHUD == null) return; // the band dropped and the screen closed
                    svProgressHUD.setText(getResources().getString(R.string.send_suc_tip));
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            svProgressHUD.dismiss();
                        }
                    }, 2000);
                }
            });

            dismissLoading();

        }
    }

    /**
     * Cancels pending main-thread timers so no delayed send or retry fires after the screen
     * closes, and unregisters both listeners. quitSafely lets messages already due on the sending
     * thread run, then stops its looper.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        unRegister();
        myHandlerThread.quitSafely();

    }

    /**
     * Any disconnect or error is forwarded as message 1 to connectionCallBack, so the teardown
     * runs on the main looper whichever thread the manager calls back on.
     */
    WristbandManagerCallback mWristbandManagerCallback = new WristbandManagerCallback() {
        @Override
        public void onConnectionStateChange(boolean isConnected) {
            Log.d("", "onConnectionStateChange, status: " + isConnected);
            if (!isConnected) {
                connectionCallBack.sendEmptyMessage(1);
            }
        }

        @Override
        public void onLoginStateChange(int status) {
            Log.d("", "onLoginStateChange, state: " + status);
        }

        @Override
        public void onNameRead(String name) {

        }

        @Override
        public void onError(int error) {
            Log.d("", "onError, error: " + error);
            connectionCallBack.sendEmptyMessage(1);
        }
    };

    /**
     * On message 1: shows a toast, cancels every pending timer, dismisses and drops the HUD, and
     * closes the screen. It also clears WristbandMineFragment.isUpdateMTU, so the next send
     * requests the MTU again. Returning false lets Handler fall through to its own handleMessage.
     */
    private final Handler connectionCallBack = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {
                showToast(R.string.connect_disconnect);
                handler.removeCallbacksAndMessages(null);
                if (svProgressHUD != null) {
                    svProgressHUD.dismiss();
                }
                WristbandMineFragment.isUpdateMTU = false;
                svProgressHUD = null;
                finish();
            }
            return false;
        }
    });

    /**
     * Reads the testimg.bin asset in blocks of up to 115000 bytes into a growing stream and
     * returns its full contents. If opening or reading throws, the scratch buffer itself is
     * returned.
     */
    public byte[] readTestImg() {
        AssetManager am = getResources().getAssets();
        byte[] b = new byte[115000];
        try {
            InputStream is = am.open("testimg.bin");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int read;
            while (-1 != (read = is.read(b))) {
                baos.write(b, 0, read);
            }

            return baos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return b;
    }
}
