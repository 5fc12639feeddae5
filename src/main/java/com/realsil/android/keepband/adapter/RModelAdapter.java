/*
 * Abstract adapter that keeps its own copy of the data and the selected positions. In MODEL_NORMAL
 * a row is bound with onBindCommonView and onBindNormalView. In the other models the common bind
 * is followed by onBindModelView with the row's selected state. A selection change calls
 * notifyItemChanged with PAYLOAD_SELECT, and the payload overload then only reruns
 * onBindModelView. resetData and setModel clear the selection, so stored positions always refer to
 * the current list.
 */
package com.realsil.android.keepband.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A RecyclerView adapter whose rows can be selected. In MODEL_NORMAL rows are bound by
 * onBindNormalView; in MODEL_SINGLE and MODEL_MULTI by onBindModelView with the row's selection
 * state. onBindCommonView runs for every row in every model.
 */
public abstract class RModelAdapter<T> extends RecyclerView.Adapter<RBaseViewHolder> {
    /**
     * setModel takes these values as a plain int. Any value other than MODEL_NORMAL, MODEL_SINGLE
     * or MODEL_MULTI behaves as a selection model without the single-choice limit.
     */
    private static final int MODEL_NORMAL = 1;
    private static final int MODEL_SINGLE = 2;
    private static final int MODEL_MULTI = 4;

    /** Payload of a rebind caused by a selection change: only onBindModelView runs. */
    private static final int PAYLOAD_SELECT = 1;

    protected final Context mContext;
    private final List<T> mAllDatas = new ArrayList<>();
    /**
     * Positions, kept sorted and unique, so getSelectorData returns items in list order and a
     * position is never counted twice.
     */
    private final TreeSet<Integer> mSelector = new TreeSet<>();
    private int mModel = MODEL_NORMAL;

    public RModelAdapter(Context context) {
        mContext = context;
    }

    protected abstract void onBindCommonView(RBaseViewHolder holder, int position, T item);

    protected abstract void onBindNormalView(RBaseViewHolder holder, int position, T item);

    protected abstract void onBindModelView(int position, boolean isChecked, RBaseViewHolder holder, int payload, T item);

    protected abstract int getItemLayoutId(int viewType);

    /**
     * Clears the selection and rebinds every row.
     */
    public void setModel(int model) {
        mModel = model;
        mSelector.clear();
        notifyDataSetChanged();
    }

    /**
     * Copies the items, so later changes to the caller's list do not reach the adapter. Null gives
     * an empty list.
     */
    public void resetData(List<T> datas) {
        mAllDatas.clear();
        if (datas != null) {
            mAllDatas.addAll(datas);
        }
        mSelector.clear();
        notifyDataSetChanged();
    }

    public List<T> getAllDatas() {
        return mAllDatas;
    }

    /** Selects every row (MODEL_MULTI only) or clears the selection. */
    public void select(boolean all) {
        // No notify happens here, so the caller must refresh the rows. In MODEL_SINGLE,
        // select(true) only clears.
        mSelector.clear();
        if (all && mModel == MODEL_MULTI) {
            for (int i = 0; i < mAllDatas.size(); i++) {
                mSelector.add(i);
            }
        }
    }

    /** The selected items, in list order. */
    public List<T> getSelectorData() {
        List<T> list = new ArrayList<>();
        for (int position : mSelector) {
            // Only valid while the positions match mAllDatas, which is why resetData clears the
            // selection.
            list.add(mAllDatas.get(position));
        }
        return list;
    }

    /** Toggles the selection of a row and rebinds the rows whose state changed. */
    public void setSelectorPosition(int position) {
        toggle(position);
    }

    /** As setSelectorPosition(int), and shows the new state in the given button at once. */
    public void setSelectorPosition(int position, CompoundButton button) {
        boolean checked = toggle(position);
        if (button != null) {
            button.setChecked(checked);
        }
    }

    /**
     * Returns the row's new selected state, always false in MODEL_NORMAL. For example, in
     * MODEL_SINGLE with row 2 selected, toggling 5 unselects and rebinds 2, then selects and
     * rebinds 5. Toggling 5 again just unselects it.
     */
    private boolean toggle(int position) {
        if (mModel == MODEL_NORMAL) {
            return false;
        }
        // remove returns true only if the position was selected, so this branch is the unselect
        // case.
        if (mSelector.remove(position)) {
            notifyItemChanged(position, PAYLOAD_SELECT);
            return false;
        }
        if (mModel == MODEL_SINGLE && !mSelector.isEmpty()) {
            int old = mSelector.first();
            mSelector.clear();
            notifyItemChanged(old, PAYLOAD_SELECT);
        }
        mSelector.add(position);
        notifyItemChanged(position, PAYLOAD_SELECT);
        return true;
    }

    @NonNull
    @Override
    public RBaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RBaseViewHolder(LayoutInflater.from(mContext).inflate(getItemLayoutId(viewType), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RBaseViewHolder holder, int position) {
        T item = mAllDatas.get(position);
        onBindCommonView(holder, position, item);
        if (mModel == MODEL_NORMAL) {
            onBindNormalView(holder, position, item);
        } else {
            // A full bind passes payload 0, so onBindModelView can tell it from a selection-only
            // rebind.
            onBindModelView(position, mSelector.contains(position), holder, 0, item);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RBaseViewHolder holder, int position, @NonNull List<Object> payloads) {
        // The payload list may be empty or hold other payloads. Anything without PAYLOAD_SELECT,
        // or any bind in MODEL_NORMAL, falls back to the full bind.
        if (payloads.contains(PAYLOAD_SELECT) && mModel != MODEL_NORMAL) {
            onBindModelView(position, mSelector.contains(position), holder, PAYLOAD_SELECT, mAllDatas.get(position));
        } else {
            onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        return mAllDatas.size();
    }
}
