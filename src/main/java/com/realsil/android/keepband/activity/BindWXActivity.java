/*
 * Screen that guides the user through binding the connected band with a seven-page image banner
 * and a matching hint line, then sends the band's colon-free Bluetooth address to the server. On
 * creation it checks Realm for a stored BindWxBean with that address to decide whether the button
 * is enabled. A tap on the button posts the address. On a success response a record is stored and
 * the button switches to its bound state, so later openings of the screen start disabled. hasBind
 * is shared by the query, the click path and the response callback.
 */
package com.realsil.android.keepband.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.bigkoo.convenientbanner.ConvenientBanner;
import com.bigkoo.convenientbanner.holder.CBViewHolderCreator;
import com.realsil.android.keepband.BindWxBean;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.adapter.LocalImageHolderView;
import com.realsil.android.keepband.network.http.ObservableProvider;
import com.realsil.android.keepband.network.model.response.BaseRsp;
import com.realsil.android.keepband.utility.WristbandManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;
import java.util.List;

public class BindWXActivity extends Activity implements View.OnClickListener {

    private ImageView ivback;
    private ProgressDialog progressDialog;

    private ConvenientBanner convenientBanner;

    /**
     * True once a record for this band exists or the server has accepted the address. While true,
     * sendMac returns without a request.
     */
    private boolean hasBind;

    private TextView hint;
    private Button ok;

    /**
     * Hint texts indexed by banner page, so the resource array needs one entry for each of the
     * seven pages.
     */
    private String array[];

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_wx);
        array = getResources().getStringArray(R.array.wx_hint);
        initView();
        queryBind();
    }

    private void queryBind() {
        Realm defaultInstance = Realm.getDefaultInstance();
        // The lookup runs inside a write transaction that writes nothing. It is committed and the
        // instance closed before returning, so no Realm result is used after this method.
        defaultInstance.beginTransaction();
        String mac = getFilterMac();
        RealmResults<BindWxBean> bindWxBeans = defaultInstance.where(BindWxBean.class).equalTo("mac", mac).findAll();
        // Any matching row counts as bound. The button then shows the bound label and is disabled.
        hasBind = bindWxBeans != null && bindWxBeans.size() > 0;
        ok.setText(hasBind ? "已绑定" : "绑定微信");
        ok.setEnabled(!hasBind);
        defaultInstance.commitTransaction();
        defaultInstance.close();
    }

    /**
     * Adds a new row without looking for an existing one. It is called from the success callback
     * in sendMac.
     */
    private void insertBind() {
        Realm defaultInstance = Realm.getDefaultInstance();
        defaultInstance.beginTransaction();
        BindWxBean bindWxBean = new BindWxBean();
        bindWxBean.setMac(getFilterMac());
        // copyToRealm stores a managed copy, and the local bindWxBean object is not tracked
        // afterwards.
        defaultInstance.copyToRealm(bindWxBean);
        defaultInstance.commitTransaction();
        defaultInstance.close();
    }

    @Override public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ivback:
                finish();
                break;
            case R.id.ok:
                sendMac();
                break;
        }
    }

    private void sendMac() {
        if (hasBind) return;
        showDialog();
        // The request runs on an io thread and the result is delivered on the main thread, where
        // the dialog and button may be touched.
        ObservableProvider.sendMac(getFilterMac())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<BaseRsp>() {
                    @Override public void accept(BaseRsp baseRsp) throws Exception {
                        dismissDialog();
                        // The dialog closes for every delivered response, but the record, flag and
                        // button change only when isSuccess is true.
                        if (baseRsp.isSuccess()) {
                            insertBind();
                            hasBind = true;
                            ok.setText(hasBind ? "已绑定" : "绑定微信");
                            ok.setEnabled(!hasBind);
                        }
                    }
                });
    }

    /**
     * A new ProgressDialog is created for each request unless one is already on screen, so double
     * taps do not stack dialogs.
     */
    private void showDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.show();
    }

    private void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void initView() {
        ivback = (ImageView) findViewById(R.id.ivback);
        convenientBanner = (ConvenientBanner) findViewById(R.id.convenientBanner);
        hint = (TextView) findViewById(R.id.hint);
        ok = (Button) findViewById(R.id.ok);
        initBanner();
        ivback.setOnClickListener(this);
        ok.setOnClickListener(this);
        hint.setText(array[0]);
    }

    /**
     * Strips colons so Realm lookups, stored rows and the request all use the same form; for
     * example, AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF.
     */
    private String getFilterMac() {
        String mac = WristbandManager.getInstance().getBluetoothAddress();
        return mac.replace(":", "");
    }

    /**
     * Seven local images at positions 0 to 6, which the touch guard's page numbers and the hint
     * lookup depend on.
     */
    private void initBanner() {
        //本地图片
        List<Integer> localImages = new ArrayList<>();
        localImages.add(R.drawable.wx1);
        localImages.add(R.drawable.wx2);
        localImages.add(R.drawable.wx3);
        localImages.add(R.drawable.wx4);
        localImages.add(R.drawable.wx5);
        localImages.add(R.drawable.wx6);
        localImages.add(R.drawable.wx7);

        convenientBanner.setPages(
                new CBViewHolderCreator<LocalImageHolderView>() {
                    @Override
                    public LocalImageHolderView createHolder() {
                        return new LocalImageHolderView();
                    }
                }, localImages)
                //设置两个点图片作为翻页指示器
                .setPageIndicator(new int[] {R.drawable.round_gray_dot, R.drawable.round_blue_dot_main})
                .setPageIndicatorAlign(ConvenientBanner.PageIndicatorAlign.CENTER_HORIZONTAL);

        // 在第一页和最后一页时阻止继续向外滑动
        convenientBanner.getViewPager().setOnTouchListener(new View.OnTouchListener() {
            // Records the finger's x on down. On move, a leftward drag on the last page (6) or a
            // rightward drag on the first page (0) is consumed so the pager cannot scroll past
            // either end. For example, down at x=300 then a move to x=250 on page 6 gives off=-50,
            // and the event is swallowed.
            @Override public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        beforeX = event.getX();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float curX = event.getX();
                        float off = curX - beforeX;
                        if (curPos == 6 && off < 0) return true;
                        if (curPos == 0 && off > 0) return true;
                        break;
                }
                // All other events go on to the ViewPager.
                return false;
            }
        });
        convenientBanner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override public void onPageScrolled(int i, float v, int i1) {

            }

            // Keeps the hint text and the touch guard's curPos in step with the selected page.
            @Override public void onPageSelected(int i) {
                hint.setText(array[i]);
                curPos = i;
            }

            @Override public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Finger x at the last ACTION_DOWN, compared on each move to get the drag direction.
     */
    private float beforeX;

    /**
     * Selected banner page, starting at 0 to match the banner's first page.
     */
    private int curPos = 0;
}
