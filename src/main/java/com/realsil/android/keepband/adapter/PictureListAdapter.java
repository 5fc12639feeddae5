/*
 * RecyclerView adapter that inflates item_picture for every row and sets its image from a list of
 * drawable ids. A tap is reported to the listener as the row's current adapter position.
 */
package com.realsil.android.keepband.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.realsil.android.keepband.R;

import java.util.List;

/**
 * Shows one drawable per row and reports the tapped row's position.
 */
public class PictureListAdapter extends RecyclerView.Adapter<PictureListAdapter.PictureHolder> {
    /**
     * The caller's list itself, not a copy. Changes to it show once the adapter is notified.
     */
    private final List<Integer> mDrawableIds;
    private OnItemClickListener mListener;

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public PictureListAdapter(List<Integer> drawableIds) {
        mDrawableIds = drawableIds;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public PictureHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_picture, parent, false);
        return new PictureHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final PictureHolder holder, int position) {
        holder.image.setImageResource(mDrawableIds.get(position));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    // The position is read at tap time, since the row may have moved since it was
                    // bound. It is RecyclerView.NO_POSITION (-1) while an update is pending.
                    mListener.onItemClick(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return mDrawableIds.size();
    }

    static class PictureHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        PictureHolder(View itemView) {
            super(itemView);
            // Looked up once per holder, not on every bind.
            image = itemView.findViewById(R.id.iv_picture);
        }
    }
}
