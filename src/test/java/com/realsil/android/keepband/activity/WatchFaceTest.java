/*
 * Sends watch-face pictures from the theme screen to the band and checks them pixel by pixel. The
 * test opens the screen from the mine tab, taps send with nothing chosen, then sends the first
 * preset and compares every pixel the band holds with the drawable's PNG converted to RGB565. The
 * camera and album buttons must start PictureSelector's activities, and a cropped picture returned
 * from the album is sent the same way and checked at its first and last pixels. The send helper
 * taps Send, tracks the progress bar until the band holds a new picture and the status says
 * success, and then waits for the bar to go.
 */
package com.realsil.android.keepband.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.luck.picture.lib.PictureSelector;
import com.luck.picture.lib.PictureSelectorActivity;
import com.luck.picture.lib.PictureSelectorCameraEmptyActivity;
import com.luck.picture.lib.entity.LocalMedia;
import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.host.BandStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics mode gives real Bitmap pixels and real PNG encoding, which the pixel comparisons
 * below depend on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void presetAndPickedPicturesReachTheBand() throws Exception {
        // As Android does, an activity missing from the manifest cannot be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        BandStandIn band = AppDriver.band();
        WristbandMainActivity main = AppDriver.connectedMain(band);
        ((RadioButton) main.findViewById(R.id.mine)).setChecked(true);
        View theme = main.findViewById(R.id.theme);
        assertEquals(View.VISIBLE, theme.getVisibility());
        theme.performClick();
        CustomScreenActivity screen = AppDriver.nextScreen(main, CustomScreenActivity.class);

        // Send with no picture chosen.
        screen.findViewById(R.id.send_dv_btn).performClick();
        // With no picture chosen, the tap only shows this toast and sends nothing.
        assertEquals(screen.getString(R.string.please_chos_pic), ShadowToast.getTextOfLatestToast());

        // The preset: its pixels, as the drawable's file holds them, reach the band.
        RecyclerView presets = screen.findViewById(R.id.recycler);
        presets.findViewHolderForAdapterPosition(0).itemView.performClick();
        int[] progress = send(screen, band);
        // A value strictly between 0 and 100 proves the bar moved during the send and did not jump
        // straight to done.
        assertTrue(progress[0] > 0 && progress[0] < 100);
        // The picture is 240 × 240 pixels at two bytes each, 115200 bytes in all; 115200 / 181 + 1
        // is 636 full chunks plus one partial chunk of 84 bytes.
        assertEquals(115200 / 181 + 1, band.pictureChunks());
        // The expected pixels are read straight from the source PNG with ImageIO, independent of
        // how Android decodes the drawable.
        BufferedImage preset = ImageIO.read(new File("src/main/res/drawable/screen_img_1.png"));
        byte[] picture = band.picture();
        for (int i = 0; i < 240 * 240; i++) {
            // Pixels run row by row: i = 241 is x 1, y 1, and sits at bytes 482 and 483, high byte
            // first.
            assertEquals(rgb565(preset.getRGB(i % 240, i / 240)), (picture[2 * i] & 0xff) << 8 | picture[2 * i + 1] & 0xff);
        }

        // The camera and album buttons open PictureSelector's screens; the album's pick is sent the same way.
        screen.findViewById(R.id.cus_from_camera).performClick();
        // The camera button is only checked for the activity it starts; no result is returned to
        // it.
        assertEquals(PictureSelectorCameraEmptyActivity.class.getName(),
                shadowOf(screen).getNextStartedActivityForResult().intent.getComponent().getClassName());
        AppDriver.idle(1000);
        screen.findViewById(R.id.cus_from_album).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(PictureSelectorActivity.class.getName(), picker.intent.getComponent().getClassName());
        // The bitmap starts fully red, then a zero-filled 120-pixel-wide block with stride 120 is
        // written at x 120 over all 240 rows, replacing the right half.
        Bitmap halves = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        halves.eraseColor(Color.RED);
        halves.setPixels(new int[120 * 240], 0, 120, 120, 0, 120, 240); // right half black
        File cut = new File(screen.getCacheDir(), "cut.png");
        try (FileOutputStream out = new FileOutputStream(cut)) {
            halves.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LocalMedia media = new LocalMedia();
        // Marking the media as cut makes the screen take the file at the cut path, which is the
        // PNG just written.
        media.setCut(true);
        media.setCutPath(cut.getPath());
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK,
                PictureSelector.putIntentResult(new ArrayList<>(Collections.singletonList(media))));
        send(screen, band);
        picture = band.picture();
        // The first pixel is red: rgb565(0xFFFF0000) gives 0xF800 from the red bits, and the green
        // and blue masks keep nothing.
        assertEquals(0xF800, (picture[0] & 0xff) << 8 | picture[1] & 0xff);
        // The last pixel lies in the zeroed right half, so every mask in rgb565 yields 0.
        assertEquals(0x0000, (picture[picture.length - 2] & 0xff) << 8 | picture[picture.length - 1] & 0xff);

        // The band walks off and back; then off again while the screen waits to ask for the larger MTU.
        AppDriver.walkOffAndBack(band, screen);
        theme.performClick();
        CustomScreenActivity again = AppDriver.nextScreen(main, CustomScreenActivity.class);
        ((RecyclerView) again.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(0).itemView.performClick();
        again.findViewById(R.id.send_dv_btn).performClick();
        // The band leaves range just after the tap, and within five seconds the screen must finish
        // rather than keep waiting.
        band.setInRange(false);
        AppDriver.idle(5000);
        assertTrue(again.isFinishing());
    }

    /** Taps Send and waits for the band to hold the picture; returns the progress seen on the way. */
    private static int[] send(CustomScreenActivity screen, BandStandIn band) throws InterruptedException {
        // The earlier array is kept so that a new send is recognised by a different array object,
        // not by changed contents.
        byte[] before = band.picture();
        AppDriver.idle(100); // ButterKnife takes one click per frame
        screen.findViewById(R.id.send_dv_btn).performClick();
        // The bar is found by searching the whole window, since the progress view is added at send
        // time rather than being looked up by id.
        ProgressBar bar = find((ViewGroup) screen.getWindow().getDecorView(), ProgressBar.class);
        int[] seen = {0};
        // The status text is taken to be the second child beside the bar in the same parent.
        TextView status = (TextView) ((ViewGroup) bar.getParent()).getChildAt(1);
        AppDriver.waitFor(() -> {
            // Only readings below 100 are kept, so the returned maximum shows an intermediate
            // step.
            if (bar.getProgress() < 100) seen[0] = Math.max(seen[0], bar.getProgress());
            return band.picture() != before && status.getText().toString().equals(screen.getString(R.string.send_suc_tip));
        });
        // The bar must still be showing the success text when the band has the picture, and only
        // then go away.
        assertTrue(bar.isShown()); // says so while the screen stays live, then goes
        AppDriver.waitFor(() -> !bar.isShown());
        return seen;
    }

    /**
     * The search is depth-first in child order and returns the first match, or null if no view of
     * that type exists.
     */
    private static <T extends View> T find(ViewGroup group, Class<T> type) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) return type.cast(child);
            T found = child instanceof ViewGroup ? find((ViewGroup) child, type) : null;
            if (found != null) return found;
        }
        return null;
    }

    private static int rgb565(int argb) {
        // Each mask keeps the top bits of one channel: 5 of red at 15–11, 6 of green at 10–5, and
        // 5 of blue at 4–0; the alpha bits always fall outside the masks.
        return (argb >> 8 & 0xF800) | (argb >> 5 & 0x07E0) | (argb >> 3 & 0x001F);
    }
}
