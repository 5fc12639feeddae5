package com.realsil.android.keepband.network.http;

import android.util.Log;

import com.realsil.android.keepband.network.model.request.BaseReq;
import com.realsil.android.keepband.network.model.response.BaseRsp;
import com.realsil.android.keepband.util.GsonUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;

import java.util.ArrayList;

import okhttp3.Response;

public class ObservableProvider {

    public static Observable<BaseRsp> sendMac(String mac) {
        return Observable.create(new ObservableOnSubscribe<BaseRsp>() {
            @Override
            public void subscribe(ObservableEmitter<BaseRsp> e) throws Exception {
                BaseReq req = new BaseReq();
                req.getParams().add(new Param("mac", mac));
                // Any exception thrown before rsp is assigned, including a parse failure, is
                // logged and leaves rsp null. A null rsp is then replaced by a BaseRsp with
                // errcode -1, so a subscriber always receives exactly one item. onComplete is
                // never called.
                BaseRsp rsp = null;
                try {
                    Response response = HttpHelper.post("ltwx", new ArrayList<Header>(), req.getParams());
                    if (response != null) {
                        rsp = GsonUtil.GsonToBean(response.body().string(), BaseRsp.class);
                    } else {
                        rsp.errcode = -1;
                    }
                } catch (Exception t) {
                    Log.e("mactest", Log.getStackTraceString(t));
                }
                if (rsp == null) {
                    rsp = new BaseRsp();
                    rsp.errcode = -1;
                }
                e.onNext(rsp);
            }
        });
    }

}
