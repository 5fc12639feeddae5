/*
 * Supplies the picture selector's image loading through Glide, as one shared instance returned by
 * createGlideEngine. Full-size loads decode a Bitmap. When MediaUtils reports a long image, the
 * bitmap is shown in the zoomable SubsamplingScaleImageView instead of the plain ImageView, and
 * the visibility of the two views is toggled. Folder covers and grid cells load at fixed small
 * sizes with placeholders, and GIFs go through Glide's GIF decoder. CustomScreenActivity passes
 * this engine to the gallery picker.
 */
package com.realsil.android.keepband.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.BitmapImageViewTarget;
import com.bumptech.glide.request.target.ImageViewTarget;
import com.luck.picture.lib.engine.ImageEngine;
import com.luck.picture.lib.listener.OnImageCompleteCallback;
import com.luck.picture.lib.tools.MediaUtils;
import com.luck.picture.lib.widget.longimage.ImageSource;
import com.luck.picture.lib.widget.longimage.ImageViewState;
import com.luck.picture.lib.widget.longimage.SubsamplingScaleImageView;
import com.realsil.android.keepband.R;

public class GlideEngine implements ImageEngine {

    /**
     * 单例模式
     */
    private static GlideEngine instance = null;
    /**
     * 加载图片
     */
    @Override
    public void loadImage(Context context, String url, ImageView imageView) {
        // Loads straight into the ImageView with Glide's default sizing and no long-image
        // handling.
        Glide.with(context).load(url).into(imageView);
    }

    /**
     * 加载图片
     */
    @Override
    public void loadImage(final Context context, String url, final ImageView imageView, final SubsamplingScaleImageView longImageView, final OnImageCompleteCallback callback) {
        // Loads as a Bitmap so its width and height can be checked before choosing which view
        // shows it. The callback, if given, brackets the load with show-loading and hide-loading
        // calls.
        Glide.with(context).asBitmap()
                .load(url)
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    public void onLoadStarted(Drawable placeholder) {
                        super.onLoadStarted(placeholder);
                        if (callback != null) {
                            callback.onShowLoading();
                        }
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        super.onLoadFailed(errorDrawable);
                        if (callback != null) {
                            callback.onHideLoading();
                        }
                    }

                    @Override
                    protected void setResource(@Nullable Bitmap resource) {
                        // Loading is hidden before the null check, so the indicator also goes away
                        // when Glide delivers a null resource.
                        if (callback != null) {
                            callback.onHideLoading();
                        }

                        if (resource != null) {
                            // Exactly one of the two views is left visible: the long-image view
                            // for long images, the ImageView otherwise.
                            boolean eqLongImage = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                            longImageView.setVisibility(eqLongImage ? View.VISIBLE : View.GONE);
                            imageView.setVisibility(eqLongImage ? View.GONE : View.VISIBLE);
                            // 加载长图
                            if (eqLongImage) {
                                // The long view allows quick scale and zoom, animates double-tap
                                // zoom over 100 ms, and uses centre-crop at minimum scale. It
                                // receives the decoded bitmap together with a fixed starting view
                                // state.
                                longImageView.setQuickScaleEnabled(true);
                                longImageView.setZoomEnabled(true);
                                longImageView.setDoubleTapZoomDuration(100);
                                longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                longImageView.setDoubleTapZoomDpi(2);
                                longImageView.setImage(ImageSource.bitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
                            } else {
                                imageView.setImageBitmap(resource);
                            }
                        }
                    }
                });
    }

    /**
     * 加载图片
     */
    @Override
    public void loadImage(final Context context, String url, final ImageView imageView, final SubsamplingScaleImageView longImageView) {
        // Same long-image switch as the previous overload, without loading callbacks.
        Glide.with(context).asBitmap()
                .load(url)
                .into(new ImageViewTarget<Bitmap>(imageView) {
                    @Override
                    protected void setResource(@Nullable Bitmap resource) {
                        if (resource != null) {
                            boolean eqLongImage = MediaUtils.isLongImg(resource.getWidth(), resource.getHeight());
                            longImageView.setVisibility(eqLongImage ? View.VISIBLE : View.GONE);
                            imageView.setVisibility(eqLongImage ? View.GONE : View.VISIBLE);
                            // 加载长图
                            if (eqLongImage) {
                                longImageView.setQuickScaleEnabled(true);
                                longImageView.setZoomEnabled(true);
                                longImageView.setDoubleTapZoomDuration(100);
                                longImageView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_CROP);
                                longImageView.setDoubleTapZoomDpi(2);
                                longImageView.setImage(ImageSource.bitmap(resource), new ImageViewState(0, new PointF(0, 0), 0));
                            } else {
                                imageView.setImageBitmap(resource);
                            }
                        }
                    }
                });
    }

    /**
     * 加载相册目录
     */
    @Override
    public void loadFolderImage(Context context, String url, final ImageView imageView) {
        // Requests 180x180 scaled by sizeMultiplier 0.5, so Glide decodes about 90x90 pixels,
        // centre-cropped, with a system placeholder until the image arrives. The result is wrapped
        // in a RoundedBitmapDrawable with an 8-pixel corner radius.
        Glide.with(context).asBitmap()
                .load(url)
                .override(180, 180)
                .centerCrop()
                .sizeMultiplier(0.5f)
                .apply(new RequestOptions().placeholder(android.R.drawable.ic_media_ff))
                .into(new BitmapImageViewTarget(imageView) {
                    @Override
                    protected void setResource(Bitmap resource) {
                        RoundedBitmapDrawable circularBitmapDrawable =
                                RoundedBitmapDrawableFactory.create(context.getResources(), resource);
                        circularBitmapDrawable.setCornerRadius(8);
                        imageView.setImageDrawable(circularBitmapDrawable);
                    }
                });
    }

    /**
     * 加载Gif
     */
    @Override
    public void loadAsGifImage(Context context, String url, ImageView imageView) {
        // Decodes the URL as an animated GIF rather than a still Bitmap.
        Glide.with(context).asGif().load(url).into(imageView);
    }

    /**
     * 加载网格图片
     */
    @Override
    public void loadGridImage(Context context, String url, ImageView imageView) {
        // Grid cells are 200x200 and centre-cropped, showing the arrow drawable until the image
        // arrives.
        Glide.with(context).load(url).override(200, 200).centerCrop()
                .apply(new RequestOptions().placeholder(R.drawable.arrow)).into(imageView);
    }

    /**
     * Private, so instances only come from createGlideEngine.
     */
    private GlideEngine() {
    }

    /**
     * 初始化该类，保证只有一个
     */
    public static GlideEngine createGlideEngine() {
        // Checks instance outside and again inside the class lock, so concurrent first calls
        // create only one engine and later calls skip locking.
        if (null == instance) {
            synchronized (GlideEngine.class) {
                if (null == instance) {
                    instance = new GlideEngine();
                }
            }
        }
        return instance;
    }
}
