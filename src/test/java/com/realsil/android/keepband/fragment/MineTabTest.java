/*
 * Robolectric tests of the mine tab of the main screen: each test builds the main screen
 * (connected to an AppDriver band through connectedMineTab when rows need one), selects the tab,
 * taps rows and checks what the band receives, what is stored in SPWristbandConfigInfo and what
 * the header shows. The field main holds the main screen's controller and is shared by all
 * helpers. open() and back() mimic Android's screen stack: open drains earlier started intents,
 * taps the row, checks the started screen's class, pauses main and builds that screen, and back
 * resumes main so it refreshes. offline() takes the band out of range, and refused() then checks
 * that a tap opens nothing and shows the connect toast. tearDown resets the locale, AppDriver and
 * the stored syncs.
 */
package com.realsil.android.keepband.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.android.rcc.customView.SettingItemView;
import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.activity.BindWXActivity;
import com.realsil.android.keepband.activity.HelpAcvitity;
import com.realsil.android.keepband.activity.MyTimePicker;
import com.realsil.android.keepband.activity.MyTimePickerActivity;
import com.realsil.android.keepband.activity.ScreenLockSettingActivity;
import com.realsil.android.keepband.activity.WristbandMainActivity;
import com.realsil.android.keepband.activity.WristbandSettingAlarmActivity;
import com.realsil.android.keepband.activity.WristbandSettingPersonalActivity;
import com.realsil.android.keepband.activity.XinLvAlarmValueSettingActivity;
import com.realsil.android.keepband.activity.XinLvSettingActivity;
import com.realsil.android.keepband.camera.CameraActivity;
import com.realsil.android.keepband.host.BandStandIn;
import com.realsil.android.keepband.host.HostServer;
import com.realsil.android.keepband.linkloss.LinkLossHelper;
import com.realsil.android.keepband.network.http.HttpHelper;
import com.realsil.android.keepband.utility.GlobalGreenDAO;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;
import com.realsil.android.keepband.utility.WristbandManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import static com.realsil.android.keepband.AppDriver.idle;
import static com.realsil.android.keepband.AppDriver.received;
import static com.realsil.android.keepband.AppDriver.steps;
import static com.realsil.android.keepband.AppDriver.text;
import static com.realsil.android.keepband.AppDriver.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The mine tab: the profile header and every band row, as a user taps them. */
@RunWith(RobolectricTestRunner.class)
public class MineTabTest {

    private final Locale locale = Locale.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each test or by connectedMineTab before any helper that reads it runs.
     */
    private ActivityController<WristbandMainActivity> main;

    @After
    public void tearDown() {
        // bindWeChatPostsTheBandAddress replaces the JVM default locale, so it is put back here.
        Locale.setDefault(locale);
        AppDriver.tearDown();
        // the synced days stay in the store's singleton: later tests start without them
        GlobalGreenDAO.getInstance().deleteAllSportData();
        GlobalGreenDAO.getInstance().deleteAllSleepData();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theProfileIsStoredAndShownInTheHeader() throws Exception {
        AppDriver.band();
        main = Robolectric.buildActivity(WristbandMainActivity.class).setup();
        mineTab();
        assertEquals(app.getString(R.string.settings_personage_name), name());

        Activity personal = open(R.id.rlPersonage, WristbandSettingPersonalActivity.class);
        ((EditText) personal.findViewById(R.id.et_name)).setText("Lin");
        ((RadioButton) personal.findViewById(R.id.rb_woman)).setChecked(true);
        pick(personal, Color.RED);
        personal.findViewById(R.id.btn_save).performClick();
        back();
        assertEquals("Lin", SPWristbandConfigInfo.getName(app));
        // With the woman button checked the stored gender reads false.
        assertFalse(SPWristbandConfigInfo.getGendar(app));
        assertEquals("Lin", name());
        // The header image shows the picked picture, so its pixel is the colour that picture was
        // filled with.
        assertEquals(Color.RED, headerColour());

        // A blank name stores none and the placeholder comes back; a new picture shows.
        personal = open(R.id.rlPersonage, WristbandSettingPersonalActivity.class);
        ((EditText) personal.findViewById(R.id.et_name)).setText("  ");
        pick(personal, Color.BLUE);
        personal.findViewById(R.id.btn_save).performClick();
        back();
        // A name of only spaces is stored as no name at all.
        assertNull(SPWristbandConfigInfo.getName(app));
        assertEquals(app.getString(R.string.settings_personage_name), name());
        assertEquals(Color.BLUE, headerColour());
    }

    @Test
    public void bandRowsSendTheirCommands() throws Exception {
        BandStandIn band = connectedMineTab(AppDriver.band());
        tap(R.id.rlFindBand);
        // Finding the band sends it 0x0D, and the band's alert level is then no longer 0.
        waitFor(() -> received(band, 0x0D) && band.alertLevel() != 0);

        Activity alarm = open(R.id.rlSmartAlarm, WristbandSettingAlarmActivity.class);
        TimePicker time = alarm.findViewById(R.id.tp_alarm);
        time.setCurrentHour(6);
        time.setCurrentMinute(45);
        ((CheckBox) alarm.findViewById(R.id.cb_alarm_on)).setChecked(true);
        ((CheckBox) alarm.findViewById(R.id.cb_alarm_mon)).setChecked(true);
        ((CheckBox) alarm.findViewById(R.id.cb_alarm_fri)).setChecked(true);
        alarm.findViewById(R.id.btn_alarm_save).performClick();
        // Saving finishes the alarm screen; the wait makes sure the command was sent before the
        // band's alarm is read.
        waitFor(alarm::isFinishing);
        assertArrayEquals(new int[]{6, 45, 0x22}, band.alarm());
        back();
        alarm = open(R.id.rlSmartAlarm, WristbandSettingAlarmActivity.class);
        // Reopening shows the saved 45 minutes and Friday, so the screen reads back what it
        // stored.
        assertEquals(45, (int) ((TimePicker) alarm.findViewById(R.id.tp_alarm)).getCurrentMinute());
        assertTrue(((CheckBox) alarm.findViewById(R.id.cb_alarm_fri)).isChecked());
        back();

        // The permission is granted first so the camera row starts the camera screen directly.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA);
        tap(R.id.rlCamera);
        Intent intent = next();
        assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
        // Pausing main mimics the camera screen covering it.
        main.pause();
        ActivityController<CameraActivity> camera = Robolectric.buildActivity(CameraActivity.class, intent).setup();
        SurfaceView surface = camera.get().findViewById(R.id.sv_camera);
        for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            // Robolectric's fake surface holder creates no surface by itself, so each registered
            // callback is told one was created; the camera screen then turns the band's camera
            // mode on.
            cb.surfaceCreated(surface.getHolder());
        }
        waitFor(band::isCameraOn);
        // The band's [06] makes the camera take one picture into the app's pictures folder.
        band.push(new byte[]{0x06});
        File pictures = camera.get().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        waitFor(() -> pictures.list().length == 1);
        camera.pause().stop().destroy();
        // Destroying the camera screen sends [06 02] and the band leaves camera mode.
        waitFor(() -> received(band, 0x06, 0x02) && !band.isCameraOn());
        back();

        CheckBox longSit = view(R.id.cbLongSitSwitch);
        longSit.setChecked(true);
        // Checking the long-sit box starts the time picker for a result instead of sending at
        // once.
        intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(MyTimePickerActivity.class, intent).setup().get();
        ((MyTimePicker) picker.findViewById(R.id.myTimePicker1)).setCurrentHour(1);
        ((MyTimePicker) picker.findViewById(R.id.myTimePicker1)).setCurrentMinute(30);
        picker.findViewById(R.id.btn_confirm).performClick();
        // Robolectric does not hand results back by itself, so the picker's code and intent are
        // passed to main here.
        shadowOf(main.get()).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        // The band receives 0x19 with the picked 1 and 30, and long-sit turns on.
        waitFor(() -> received(band, 0x19, 1, 1, 30) && band.isLongSitOn());
        assertTrue(longSit.isChecked());
        longSit.setChecked(false);
        waitFor(() -> !band.isLongSitOn());
        longSit.setChecked(true);
        intent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        // A cancelled picker leaves the switch unchecked, so no time means no long-sit.
        shadowOf(main.get()).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertFalse(longSit.isChecked());

        // Without a band the alarm and camera rows say so and open nothing.
        offline(band);
        refused(() -> tap(R.id.rlSmartAlarm));
        refused(() -> tap(R.id.rlCamera));
    }

    @Test
    public void switchesAndSettingsReachTheBand() throws Exception {
        BandStandIn band = connectedMineTab(AppDriver.band());
        CheckBox antiLost = view(R.id.cbSmartLostSwitch);
        antiLost.performClick();
        waitFor(() -> received(band, 0x07, 0x01) && band.isAntiLostOn());
        assertTrue(SPWristbandConfigInfo.getControlSwitchLost(app));
        antiLost.performClick();
        waitFor(() -> received(band, 0x07, 0x02) && !band.isAntiLostOn());
        assertFalse(SPWristbandConfigInfo.getControlSwitchLost(app));
        CheckBox light = ((SettingItemView) view(R.id.light_switch)).getRightCh();
        // The light switch may start in either state, so the expected value follows the state
        // before the click: on sends 0, off sends 1.
        boolean on = light.isChecked();
        light.performClick();
        waitFor(() -> received(band, 0x1E, on ? 0 : 1) && band.lightOption() == (on ? 0 : 1));

        Activity lock = open(R.id.screen_rl, ScreenLockSettingActivity.class);
        // Position 2 of the lock list is chosen, after which the band's screen lock reads 3.
        shadowOf((ListView) lock.findViewById(R.id.list)).performItemClick(2);
        lock.findViewById(R.id.tv_ok).performClick();
        waitFor(() -> band.screenLock() == 3);
        back();

        Activity heart = open(R.id.xinlv_switch, XinLvSettingActivity.class);
        ((SettingItemView) heart.findViewById(R.id.xinlv_option)).setChecked(true);
        ((SettingItemView) heart.findViewById(R.id.xinlv_alarm_option)).setChecked(true);
        // Row 2 of the interval list, then both alarm thresholds.
        shadowOf((ListView) heart.findViewById(R.id.list)).performItemClick(2);
        threshold(heart, R.id.xinlv_alarm_up, 150 - 50);    // from the lower threshold, 50
        // As for the upper row, the position is the wanted 45 minus the list's first value.
        threshold(heart, R.id.xinlv_alarm_down, 45 - 40);
        heart.findViewById(R.id.tv_ok).performClick();
        // The band receives 0x0F with both switches on and the thresholds 150 and 45.
        waitFor(() -> received(band, 0x0F, 60, 1, 1, 150, 45));
        back();
        heart = open(R.id.xinlv_switch, XinLvSettingActivity.class);
        // Reopening the screen reads the thresholds back from what was stored.
        assertEquals("150", text(heart.findViewById(R.id.xinlv_alarm_up), R.id.right_text));
        assertEquals("45", text(heart.findViewById(R.id.xinlv_alarm_down), R.id.right_text));
        back();

        // Without a band each refuses with its toast.
        offline(band);
        refused(antiLost::performClick);
        refused(light::performClick);
        // A refused click leaves both boxes unchecked.
        assertFalse(antiLost.isChecked() || light.isChecked());
        refused(() -> tap(R.id.screen_rl));
        refused(() -> tap(R.id.xinlv_switch));
    }

    @Test
    public void resetAboutNotificationAccessAndHelp() throws Exception {
        BandStandIn band = connectedMineTab(AppDriver.band());
        SPWristbandConfigInfo.setName(app, "Lin");
        // The connect sync has already stored today's steps, so the reset below can be seen to
        // delete them.
        assertFalse(steps(0).isEmpty());

        tap(R.id.rlReset);
        answer(DialogInterface.BUTTON_NEGATIVE);
        idle(500);
        // Cancelling the dialog leaves the band, the stored name and the steps as they were.
        assertEquals(0, band.resets());
        assertEquals("Lin", SPWristbandConfigInfo.getName(app));
        assertFalse(steps(0).isEmpty());
        tap(R.id.rlReset);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming resets the band once, clears the stored name and deletes today's steps.
        waitFor(() -> band.resets() == 1 && SPWristbandConfigInfo.getName(app) == null);
        assertTrue(steps(0).isEmpty());

        tap(R.id.rlAbout);
        idle(100);
        String about = ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
        // The dialog message must contain the version text built from about_version with "1.0".
        assertTrue(about, about.contains(app.getString(R.string.about_version, "1.0")));
        // Any intents started so far are dropped so next() below returns the one the notification
        // dialog starts.
        drain();
        tap(R.id.rlNotification);
        answer(DialogInterface.BUTTON_POSITIVE);
        idle(100);
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", next().getAction());

        Activity help = open(R.id.rlHelp, HelpAcvitity.class);
        ShadowWebView web = shadowOf((android.webkit.WebView) help.findViewById(R.id.web_view));
        // Under the default English locale the help screen loads the English list page from the
        // assets.
        assertEquals("file:///android_asset/help/en/list.html", web.getLastLoadedUrl());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void bindWeChatPostsTheBandAddress() throws Exception {
        Locale.setDefault(Locale.CHINA);
        BandStandIn band = AppDriver.band();
        // With software version 4.0 the WeChat row is shown, as the visibility check below
        // requires.
        band.setSoftVersion(4, 0);
        connectedMineTab(band);
        assertEquals(View.VISIBLE, view(R.id.wx_rl).getVisibility());
        Activity bind = open(R.id.wx_rl, BindWXActivity.class);
        Button ok = bind.findViewById(R.id.ok);
        // The button's Chinese label before binding comes from the zh-rCN resources.
        assertEquals("绑定微信", ok.getText().toString());

        // With the server down the button stays as it was.
        String base = HostServer.base();
        HostServer.stop();
        // The HTTP base is pointed at the stopped server's address so the request fails to
        // connect.
        System.setProperty(HostServer.HTTP_BASE, base + "/servlet/");
        ok.performClick();
        idle(1500);
        // A failed post leaves the label and the enabled state as they were.
        assertEquals("绑定微信", ok.getText().toString());
        assertTrue(ok.isEnabled());

        HostServer.start();
        ok.performClick();
        // With the server back the label changes to the bound text and the button is disabled.
        waitFor(() -> "已绑定".equals(ok.getText().toString()));
        assertFalse(ok.isEnabled());
        // The server records the band's address with its colons removed, once.
        assertEquals(Arrays.asList(BandStandIn.ADDRESS.replace(":", "")), HostServer.boundMacs());
        // the HTTP cache stays out of the shared storage
        assertFalse(new File(Environment.getExternalStorageDirectory(), "journal").exists());
        back();
        bind = open(R.id.wx_rl, BindWXActivity.class);
        // Reopening shows the bound label, so the binding state is kept.
        assertEquals("已绑定", ((Button) bind.findViewById(R.id.ok)).getText().toString());
    }

    @Test
    public void loadingDismissedBeforeItShowsAndGetWithoutNetwork() throws Exception {
        AppDriver.band();
        main = Robolectric.buildActivity(WristbandMainActivity.class).setup();
        mineTab();
        // The mine tab's fragment is found among the main screen's fragments by type.
        WristbandMineFragment mine = (WristbandMineFragment) main.get().getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof WristbandMineFragment).findFirst().get();
        mine.showLoading("wait");
        // Dismissing before the dialog has shown must still leave it hidden after idling.
        mine.dismissLoading();
        idle(100);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // Without a network an asynchronous GET fails once.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AtomicInteger answers = new AtomicInteger();
        HttpHelper.asyncGet("http://127.0.0.1:1/", new Callback() {
            @Override public void onFailure(Call call, IOException e) { answers.incrementAndGet(); }
            @Override public void onResponse(Call call, Response response) { answers.incrementAndGet(); }
        });
        idle(1000);
        // Exactly one callback is counted: the GET fails once and does not also report a response.
        assertEquals(1, answers.get());
    }

    /** The main screen of a phone that bound this band earlier, as AppDriver.connectedMain builds it. */
    private BandStandIn connectedMineTab(BandStandIn band) throws InterruptedException {
        // Saving the band as the bound device makes the main screen connect to it at setup.
        LinkLossHelper.saveBluetoothDevice(app, band.device());
        main = Robolectric.buildActivity(WristbandMainActivity.class).setup();
        // The wait ends once the manager is ready and the band has received [01 06], so tests
        // start on a logged-in band.
        waitFor(() -> WristbandManager.getInstance().isReady() && received(band, 0x01, 0x06));
        mineTab();
        return band;
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
    }

    private void mineTab() throws InterruptedException {
        ((RadioButton) view(R.id.mine)).setChecked(true);
        // The idle lets the tab switch and its fragment show before rows are tapped.
        idle(200);
    }

    /** Taps a row and builds the screen it starts, as Android would over the main screen. */
    private <T extends Activity> T open(int row, Class<T> type) {
        // Draining first makes next() return the intent this tap starts, not an earlier one.
        drain();
        tap(row);
        Intent intent = next();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // Main is paused to match Android covering it; back() resumes it.
        main.pause();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private <T extends View> T view(int id) {
        // The type is inferred from the caller, so a wrong view type fails with a
        // ClassCastException at the call.
        return main.get().findViewById(id);
    }

    private void tap(int id) {
        view(id).performClick();
    }

    private Intent next() {
        // Returns null when main has started nothing since the last call; each call removes the
        // intent it returns.
        return shadowOf(main.get()).getNextStartedActivity();
    }

    /** Without a band the tap opens nothing and says to connect one. */
    private void refused(Runnable tap) {
        // Toasts are reset so the check below sees only this tap's toast.
        ShadowToast.reset();
        tap.run();
        assertNull(next());
        assertEquals(app.getString(R.string.please_connect_band), ShadowToast.getTextOfLatestToast());
    }

    private void drain() {
        // Pops started intents until none are left.
        while (next() != null) {
        }
    }

    private void back() throws InterruptedException {
        // Resuming main lets the mine tab reload what the closed screen stored.
        main.resume();
        idle(100);
    }

    private int headerColour() {
        // The avatar must be a BitmapDrawable; pixel (1, 1) lies inside even a 4 by 4 picture.
        return ((BitmapDrawable) ((ImageView) view(R.id.photo)).getDrawable()).getBitmap().getPixel(1, 1);
    }

    /** The user picks a picture of one colour for the avatar. */
    private void pick(Activity personal, int colour) throws Exception {
        personal.findViewById(R.id.iv_avatar).performClick();
        // Tapping the avatar starts a GET_CONTENT request for a result, which is answered below.
        Intent get = shadowOf(personal).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
        // The colour is in the file name so each pick writes its own file.
        File picture = new File(app.getCacheDir(), "picked" + colour + ".png");
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(picture)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file's Uri is handed back as a successful result of the same request.
        shadowOf(personal).receiveResult(get, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
    }

    /** Picks the threshold row on its own screen, which hands it back when closed. */
    private void threshold(Activity heart, int row, int position) {
        heart.findViewById(row).performClick();
        Intent intent = shadowOf(heart).getNextStartedActivityForResult().intent;
        // The value screen is built from the intent the row started.
        Activity values = Robolectric.buildActivity(XinLvAlarmValueSettingActivity.class, intent).setup().get();
        shadowOf((ListView) values.findViewById(R.id.list)).performItemClick(position);
        // The back button closes the value screen.
        values.findViewById(R.id.ivback).performClick();
    }

    private void offline(BandStandIn band) throws InterruptedException {
        band.setInRange(false);
        waitFor(() -> !WristbandManager.getInstance().isConnect());
        // Intents started before the disconnect are dropped so refused() sees only what its tap
        // starts.
        drain();
    }

    private String name() {
        // The header's name text, which shows the placeholder when no name is stored.
        return ((TextView) view(R.id.name)).getText().toString();
    }
}
