/*
 * Holds a request's parameter list, starting empty for each new instance.
 */
package com.realsil.android.keepband.network.model.request;

import com.realsil.android.keepband.network.http.Param;

import java.util.ArrayList;
import java.util.List;

public class BaseReq {
    protected List<Param> params;

    public BaseReq() {
        params = new ArrayList<>();
    }

    /**
     * Returns the list itself, not a copy.
     */
    public List<Param> getParams() {
        return params;
    }

}
