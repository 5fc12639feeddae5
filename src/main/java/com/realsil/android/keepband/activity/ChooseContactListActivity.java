/*
 * Lets the user pick phone contacts from a list grouped by letter and streams the selected ones to
 * the band in chunks. Contacts load on a computation thread in onPostCreate and fill the
 * selectable adapter. The OK button calls btnClickAction, which waits for the MTU flag (on SDK
 * above 21 it requests an MTU of 185 and retries every four seconds) before startSendCont frames
 * the data. Sending is driven by acks: each reply whose first byte is 0x29 bumps index in the
 * receive listener and wakes doHandler on its own thread, which sends the next chunk and updates
 * the progress HUD until a 0x27 0x00 end marker closes the transfer. A disconnect or error from
 * WristbandManager cancels the timers, resets the MTU flag and closes the screen.
 */
package com.realsil.android.keepband.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.bigkoo.svprogresshud.SVProgressHUD;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.adapter.RBaseViewHolder;
import com.realsil.android.keepband.adapter.RModelAdapter;
import com.realsil.android.keepband.fragment.WristbandMineFragment;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.redirect.DataSend;
import com.realsil.android.keepband.transportlayer.TransportLayer;
import com.realsil.android.keepband.util.AndroidUtil;
import com.realsil.android.keepband.util.ContactsPickerHelper;
import com.realsil.android.keepband.util.ConvertUtils;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;
import com.realsil.android.keepband.utility.WristbandManager;
import com.realsil.android.keepband.utility.WristbandManagerCallback;
import com.realsil.android.keepband.view.RGroupItemDecoration;
import com.realsil.android.keepband.view.RRecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class ChooseContactListActivity extends BaseFragmentActivity {
    private SVProgressHUD svProgressHUD;
    private TextView tvSim;
    /**
     * Background looper for doHandler, so ack-driven packet sends run off the main thread; it is
     * started in initHandle and quit in onDestroy.
     */
    private HandlerThread myHandlerThread;
    private Handler doHandler;
    // the screen's own timers, on the main thread
    private final Handler handler = new Handler();
    private RRecyclerView mRecyclerView;
    private TextView tvSelectAll;
    private TextView tvCancelAll;
    private WristbandManager mWristbandManager;
    /**
     * Serialized selected contacts, filled by startSendCont and sliced into PACKET-sized chunks by
     * sendContact.
     */
    private byte contactDatas[];
    private RModelAdapter<ContactsPickerHelper.ContactsInfo> mModelAdapter;
    // payload bytes per packet sent to the band
    private static final int PACKET = 181;
    /**
     * index counts acked packets and also names the next chunk to send; it is written in the
     * receive listener and read on doHandler's thread and the main thread. packetCount is the
     * ceiling of contactDatas.length / PACKET.
     */
    private int index, packetCount;
    private final int MAX_COUNT = 1000;

    /**
     * Ack listener built in initListener and added to DataRecv in register.
     */
    private DataRecv.DataRecvListener listener;

    /**
     * Watches the band link: a lost connection or any error posts message 1 to connectionCallBack,
     * which tears the screen down on the main thread.
     */
    WristbandManagerCallback mWristbandManagerCallback = new WristbandManagerCallback() {

        @Override
        public void onNameRead(String name) {

        }

        @Override
        public void onConnectionStateChange(boolean isConnected) {
            Log.d("", "onConnectionStateChange, status: " + isConnected);
            if (!isConnected) {
                connectionCallBack.sendEmptyMessage(1);
            }
        }

        @Override
        public void onLoginStateChange(int loginState) {
            Log.d("", "onLoginStateChange, state: " + loginState);
        }

        @Override
        public void onError(int errorCode) {
            Log.d("", "onError, error: " + errorCode);
            connectionCallBack.sendEmptyMessage(1);
        }
    };

    /**
     * Created on the main thread, so message 1 is handled there whichever thread the callback
     * fired on. It cancels pending MTU and send timers, clears WristbandMineFragment.isUpdateMTU
     * so the next transfer requests the MTU again, dismisses the HUD and finishes.
     */
    private final Handler connectionCallBack = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == 1) {
                showToast(R.string.connect_disconnect);
                handler.removeCallbacksAndMessages(null);
                WristbandMineFragment.isUpdateMTU = false;
                if (svProgressHUD != null) svProgressHUD.dismiss();
                svProgressHUD = null;
                finish();
            }
            return false;
        }

    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_list);
        initView();
        initHandle();
        // initListener must run before register, which adds the listener field to DataRecv.
        initListener();
        register();
    }

    /**
     * Asks the transport for an MTU of 185, which under BLE leaves 182 bytes per write: the 0x29
     * marker plus PACKET bytes. After two seconds it re-enters btnClickAction, which starts
     * sending if isUpdateMTU has been set by then and otherwise goes through checkMTU again.
     */
    private void initMtu() {
        TransportLayer.getInstance().rqstBleMtu(185);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btnClickAction();
            }
        }, 2000);
    }

    private void initListener() {
        listener = new DataRecv.DataRecvListener() {
            @Override
            public void onDataRecvListener(byte[] value) {
                // Only replies starting with 0x29, the same marker sendContact puts on each chunk,
                // count as an ack. Each ack advances index and asks doHandler to send the next
                // chunk, or the end marker once index reaches packetCount.
                if (value != null && value.length >= 1 && (value[0] == 0x29)) {
                    index++;
                    doHandler.sendEmptyMessage(0);
                    Log.e("feibing", "index:" + index);
                }
            }
        };
    }

    private void initHandle() {
        mWristbandManager = WristbandManager.getInstance();
        myHandlerThread = new HandlerThread("handler-thread");
        myHandlerThread.start();
        // Every message, whatever its what, updates the progress text and runs sendContact on the
        // handler thread.
        doHandler = new Handler(myHandlerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                showProgress();
                sendContact();
            }
        };
    }

    /**
     * Shared entry point for the OK button and the MTU retry loop; the isShowing check keeps a
     * retry from resetting the bar to zero while the HUD is already up.
     */
    private void btnClickAction() {
        if (!svProgressHUD.isShowing()) {
            svProgressHUD.getProgressBar().setProgress(0);
            svProgressHUD.showWithProgress(getResources().getString(R.string.please_wat), SVProgressHUD.SVProgressHUDMaskType.Black);
        }
        if (WristbandMineFragment.isUpdateMTU) {
            startSendCont();
        } else {
            checkMTU();
        }
    }


    private void initView() {
        svProgressHUD = new SVProgressHUD(this);
        tvSim = findViewById(R.id.tv_sim);
        tvSelectAll = findViewById(R.id.tv_select_all);
        tvSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mModelAdapter.select(true);
                mModelAdapter.notifyDataSetChanged();
            }
        });

        tvCancelAll = findViewById(R.id.tv_cancel_all);
        tvCancelAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mModelAdapter.select(false);
                mModelAdapter.notifyDataSetChanged();
            }
        });

        // The SIM chooser is only offered on phones with more than one SIM.
        tvSim.setVisibility(AndroidUtil.isMultiSim(this) ? View.VISIBLE : View.GONE);
        tvSim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChooseSim();
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending needs at least one checked contact; otherwise only a toast is shown.
                List lt = mModelAdapter.getSelectorData();
                if (lt == null || lt.size() <= 0) {
                    makeToast(getResources().getString(R.string.please_chos_cnt));
                } else {
                    btnClickAction();
                }
            }
        });


        mRecyclerView = findViewById(R.id.recycler_view);
        mModelAdapter = new RModelAdapter<ContactsPickerHelper.ContactsInfo>(this) {
            @Override
            protected void onBindCommonView(final RBaseViewHolder holder, final int position, ContactsPickerHelper.ContactsInfo item) {
                holder.fillView(item);
                holder.v(R.id.item_layout).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CompoundButton cb = holder.v(R.id.checkbox);
                        setSelectorPosition(position, cb);
                    }
                });
                holder.cV(R.id.checkbox).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        setSelectorPosition(position);
                    }
                });
            }

            @Override
            protected void onBindNormalView(RBaseViewHolder holder, int position, ContactsPickerHelper.ContactsInfo item) {

            }

            @Override
            protected void onBindModelView(int position, boolean isChecked, RBaseViewHolder holder, int payload, ContactsPickerHelper.ContactsInfo item) {
                CompoundButton cb = holder.v(R.id.checkbox);
                cb.setChecked(isChecked);
            }

            @Override
            protected int getItemLayoutId(int viewType) {
                return R.layout.item_contacts_layout;
            }
        };
        mModelAdapter.setModel(4);

        mRecyclerView.setAdapter(mModelAdapter);


        // One paint, RectF and Rect are reused by every header draw rather than allocated per
        // frame; the text size is 20 scaled by scaledDensity.
        final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 20);
        final RectF rectF = new RectF();

        final Rect rect = new Rect();
        mRecyclerView.addItemDecoration(new RGroupItemDecoration(new RGroupItemDecoration.GroupCallBack() {
            @Override
            public void onGroupDraw(Canvas c, View itemView, int position) {
                paint.setColor(Color.parseColor("#999999"));
                if (isHorizontal()) {
                    rectF.set(itemView.getLeft() - getGroupHeight(), itemView.getTop(), itemView.getLeft(), itemView.getBottom());
                } else {
                    rectF.set(itemView.getLeft(), itemView.getTop() - getGroupHeight(), itemView.getRight(), itemView.getTop());
                }
                c.drawRoundRect(rectF, dp2px(2), dp2px(2), paint);
                paint.setColor(Color.WHITE);
                String groupText = mModelAdapter.getAllDatas().get(position).letter;
                paint.getTextBounds(groupText, 0, groupText.length(), rect);
                if (isHorizontal()) {
                    c.drawText(groupText,
                            itemView.getLeft() - getGroupHeight() / 2 - rect.width() / 2,
                            itemView.getBottom() - dp2px(10),
                            paint);
                } else {
                    c.drawText(groupText,
                            itemView.getLeft() + dp2px(10),
                            itemView.getTop() - (getGroupHeight() - rect.height()) / 2,
                            paint);
                }
            }

            @Override
            public void onGroupOverDraw(Canvas c, View itemView, int position, int groupBottom) {
                paint.setColor(Color.parseColor("#999999"));
                if (isHorizontal()) {
                    rectF.set(-groupBottom, itemView.getTop(), getGroupHeight() - groupBottom, itemView.getBottom());
                } else {
                    rectF.set(itemView.getLeft(), -groupBottom, itemView.getRight(), getGroupHeight() - groupBottom);
                }
                c.drawRoundRect(rectF, dp2px(2), dp2px(2), paint);
                paint.setColor(Color.WHITE);
                String groupText = mModelAdapter.getAllDatas().get(position).letter;
                paint.getTextBounds(groupText, 0, groupText.length(), rect);
                if (isHorizontal()) {
                    c.drawText(groupText,
                            (getGroupHeight() - rect.width()) / 2 - groupBottom,
                            itemView.getBottom() - dp2px(10),
                            paint);
                } else {
                    c.drawText(groupText,
                            itemView.getLeft() + dp2px(10),
                            (getGroupHeight() + rect.height()) / 2 - groupBottom,
                            paint);
                }


            }

            @Override
            public int getGroupHeight() {
                return dp2px(20);
            }

            @Override
            public String getGroupText(int position) {
                // Grouping uses each contact's letter field, the same text drawn in the header.
                return mModelAdapter.getAllDatas().get(position).letter;
            }
        }));


    }

    /**
     * Casts the layout manager, so the list must use a LinearLayoutManager or header drawing
     * throws ClassCastException.
     */
    private boolean isHorizontal() {
        return ((LinearLayoutManager) mRecyclerView.getLayoutManager()).getOrientation() == LinearLayoutManager.HORIZONTAL;
    }

    /**
     * Truncates rather than rounds: 20 dp at density 2.625 gives 52 px.
     */
    private int dp2px(int dp) {
        return (int) (getResources().getDisplayMetrics().density * dp);
    }

    @Override
    protected void onPostCreate(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Loading starts only after onCreate has built the adapter, because the result goes
        // straight into mModelAdapter.
        startLoading();
    }

    // 开启读取通讯录
    private void startLoading() {
        // Reads contacts on a computation thread and replaces the adapter data on the main thread.
        ContactsPickerHelper.getContactsListObservable(this)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<ContactsPickerHelper.ContactsInfo>>() {
                    @Override
                    public void accept(List<ContactsPickerHelper.ContactsInfo> list) throws Exception {
                        mModelAdapter.resetData(list);
                    }
                });
    }

    /**
     * Posts to the UI thread so it can be called from doHandler's thread as well as the main one.
     */
    private void makeToast(final String str) {
        ChooseContactListActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ChooseContactListActivity.this, str, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Only SDK levels above 21 request the MTU; on 21 and below nothing further is scheduled.
     */
    private void checkMTU() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT > 21) {
                    initMtu();
                }
            }
        }, 2000);
    }

    /**
     * Begins a transfer: 0x27 0x01 announces the start, packetCount is the ceiling of the byte
     * length over PACKET, and the first chunk goes out after four seconds, while later chunks wait
     * for acks. For 400 bytes, 400 % 181 = 38, so packetCount = 2 + 1 = 3. Any exception while
     * converting or sending shows an error toast and dismisses the HUD.
     */
    private void startSendCont() {
        try {
            contactDatas = ConvertUtils.contact2byte(mModelAdapter.getSelectorData());
            DataSend.sendData(new byte[]{(byte) 0x27, 0x01});
            if (contactDatas.length % PACKET == 0) {
                packetCount = contactDatas.length / PACKET;
            } else {
                packetCount = contactDatas.length / PACKET + 1;
            }
            index = 0;

            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendContact();
                }
            }, 4000);
        } catch (Exception e) {
            makeToast(getResources().getString(R.string.something_error));
            svProgressHUD.dismiss();
        }
    }

    /**
     * Ratio of acked packets to the total: index 1 of 3 gives 0.333, so the bar shows 33 and the
     * text reads "33.3%". The value is computed on the caller's thread and applied on the UI
     * thread.
     */
    private void showProgress() {
        if (svProgressHUD != null) {
            final float progress = (float) index / packetCount;
            ChooseContactListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    svProgressHUD.getProgressBar().setProgress((int) (progress * 100));
                    svProgressHUD.setText(String.format("%.1f", progress * 100) + "%");
                }
            });
        }
    }

    /**
     * Chooses by index: below packetCount it sends chunk index; equal to it, it sends the end
     * marker; above it, it does nothing. isTransporting on the main activity is held true while
     * chunks are going out.
     */
    private void sendContact() {
        if (index < packetCount) {
            WristbandMainActivity.getInstance().isTransporting = true;
            int length = PACKET;
            // The last chunk carries the remainder; with 400 bytes and index 2 that is 400 - 362 =
            // 38 bytes, making a 39-byte packet.
            if (index == packetCount - 1) {
                length = contactDatas.length - index * PACKET;
            }
            // Byte 0 is the 0x29 chunk marker, followed by the slice that starts at index *
            // PACKET.
            byte userData[] = new byte[length + 1];
            userData[0] = 0x29;
            System.arraycopy(contactDatas, index * PACKET, userData, 1, length);
            DataSend.sendData(userData);
            showProgress();
        } else if (index == packetCount) {
            // 0x27 0x00 closes the transfer opened by 0x27 0x01 in startSendCont; the success text
            // stays up for 1.5 s before the HUD is dismissed.
            WristbandMainActivity.getInstance().isTransporting = false;
            DataSend.sendData(new byte[]{(byte) 0x27, 0x00});
            ChooseContactListActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    svProgressHUD.setText(getResources().getString(R.string.send_suc_tip));
                }
            });
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    svProgressHUD.dismiss();
                }
            }, 1500);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the transfer flag in case the screen closes mid-transfer and drops pending timers
        // so no send or dismiss runs after destruction; quitSafely lets messages already due
        // finish before the looper stops.
        WristbandMainActivity.getInstance().isTransporting = false;
        handler.removeCallbacksAndMessages(null);
        unRegister();
        myHandlerThread.quitSafely();
    }

    /**
     * The WristbandManager callback is registered only when both the callback and the manager
     * exist.
     */
    private void register() {
        DataRecv.getInstance().addRecvListener(listener);
        if (mWristbandManagerCallback != null && mWristbandManager != null) {
            mWristbandManager.registerCallback(mWristbandManagerCallback);
        }
    }

    private void unRegister() {
        DataRecv.getInstance().removeRecvListener(listener);
        mWristbandManager.unRegisterCallback(mWristbandManagerCallback);
    }

    /**
     * Stores the tapped row, 0 for SIM1 and 1 for SIM2, under SP_SIM_KEY.
     */
    private void showChooseSim() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setItems(new String[]{"SIM1", "SIM2"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick (DialogInterface dialog,int which){
                SPWristbandConfigInfo.saveIntValue(SPWristbandConfigInfo.SP_SIM_KEY, which);
            }
        });
        builder.show();
    }

}
