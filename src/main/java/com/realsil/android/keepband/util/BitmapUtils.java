/*
 * Produces bitmaps for display. scaleImage stretches an image to an exact target size with
 * separate x and y factors. createBitmap draws an icon, a line of text, or both side by side,
 * centred on a new RGB_565 canvas. The two private helpers measure the text bounds that
 * createBitmap uses to place them.
 */
package com.realsil.android.keepband.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;

/**
 * 图片压缩
 *
 */
public class BitmapUtils {

    //缩放图片
    public static Bitmap scaleImage(Bitmap bitmap, int displayW, int displayH) {
        // A null input gives null.
        if (bitmap == null) {
            return null;
        }
        Bitmap bm = null;
        // 1.获取原始图片的宽高
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 2.获取画布要显示的宽高
        int newWidth = displayW;
        int newHeigth = displayH;
        // 3.指定图片缩放比 定义矩阵对象
        float scaleWidth = (float) newWidth / width;
        float scaleHeigth = (float) newHeigth / height;
        // When both factors are 1 the input object itself is returned. For example, 100x50 scaled
        // to 200x50 gives factors 2.0 and 1.0, so only the width is stretched.
        if (scaleWidth != 1 || scaleHeigth != 1) {
            Matrix matrix = new Matrix();
            // 缩放Bitmap
            matrix.postScale(scaleWidth, scaleHeigth);
            bm = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
            return bm;
        }
        return bitmap;
    }


    public static Bitmap createBitmap(Bitmap bit, String text, Typeface typeFace, int textColor, int width, int height) {
        // Returns null only when the icon and the text are both absent.
        if (bit == null && TextUtils.isEmpty(text)) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(textColor);
        // The text size is fixed at 60 px whatever the target size.
        paint.setTextSize(60);
        paint.setTypeface(typeFace);
        if (bit == null) {
            paint.setTextAlign(Align.CENTER);
            // CENTER alignment puts the text's middle at width/2; the baseline sits half the text
            // height below the centre, raised by 10 px.
            canvas.drawText(text, width / 2, height / 2 + getTextHeight(paint, text) / 2 - 10, paint);
        } else if (TextUtils.isEmpty(text)) {
            int bitW = bit.getWidth();
            int bitH = bit.getHeight();
            int bitLeft = width / 2 - bitW / 2;
            canvas.drawBitmap(bit, bitLeft, height / 2 - bitH / 2, paint);
        } else {
            int bitW = bit.getWidth();
            int bitH = bit.getHeight();
            int textW = getTextWidth(paint, text);
            int textH = getTextHeight(paint, text);
            // Centres the icon and text as one block; e.g. width 200, icon 40, text 100 gives
            // bitLeft 30 and text starting at 70, with the text drawn from its left edge under the
            // default alignment.
            int bitLeft = (width - bitW - textW) / 2;
            int bitTop = height / 2 - bitH / 2;
            canvas.drawBitmap(bit, bitLeft, bitTop, paint);
            int textLeft = bitLeft + bitW;
            int textBottom = height / 2 + textH / 2 - 10;
            canvas.drawText(text, textLeft, textBottom, paint);
        }
        return bitmap;
    }

    //获取文本高度
    private static int getTextHeight(Paint textPaint, String text) {
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        return rect.height();
    }

    //获取文本宽度
    private static int getTextWidth(Paint textPaint, String text) {
        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, text.length(), rect);
        return rect.width();
    }
}
