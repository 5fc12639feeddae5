/*
 * Checks the wallet screen, which is reached only through its own launcher entry: it must show the
 * band's balance and top it up. The launcher intent found in the package manager is reused to
 * build PayActivity against a connected BandStandIn. Invalid amounts are refused by a toast
 * without sending anything to the band, and a valid top-up changes both the shown balance and the
 * band's stored cents.
 */
package com.realsil.android.keepband.pay;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.realsil.android.keepband.AppDriver;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.host.BandStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

@RunWith(RobolectricTestRunner.class)
public class WalletTest {

    @After
    public void tearDown() {
        AppDriver.tearDown();
    }

    @Test
    public void launcherEntryShowsTheBalanceAndTopsItUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Nothing in the app opens the wallet: its own launcher entry does.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo entry = null;
        for (ResolveInfo each : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            if (each.activityInfo.name.equals(PayActivity.class.getName())) entry = each;
        }
        assertNotNull(entry);
        assertEquals("Wallet", entry.loadLabel(app.getPackageManager()).toString());

        BandStandIn band = AppDriver.band();
        // 12345 cents is shown as ￥123.45.
        band.setBalanceCents(12345);
        AppDriver.connectedMain(band);
        PayActivity pay = Robolectric.buildActivity(PayActivity.class, launcher.setClassName(app, entry.activityInfo.name)).setup().get();
        TextView money = pay.findViewById(R.id.money_main);
        AppDriver.waitFor(() -> money.getText().toString().equals("￥123.45"));

        // A top-up of 0 is refused and never reaches the band.
        EditText input = pay.findViewById(R.id.money_input_edit);
        input.setText("0");
        pay.findViewById(R.id.money_pay_btn).performClick();
        assertEquals("无效金额", ShadowToast.getTextOfLatestToast());
        AppDriver.idle(300);
        // The idle gives any command time to be sent, so the check proves the band received none.
        assertFalse(AppDriver.received(band, 0xA0));
        // A pasted amount keeps two decimals; a lone point is no amount either.
        input.setText("10.5678");
        // The input cuts off digits past two decimals instead of rounding: 10.5678 becomes 10.56,
        // not 10.57.
        assertEquals("10.56", input.getText().toString());
        input.setText(".");
        pay.findViewById(R.id.money_pay_btn).performClick();
        assertEquals("无效金额", ShadowToast.getTextOfLatestToast());

        input.setText("10.5");
        pay.findViewById(R.id.money_pay_btn).performClick();
        // The top-up of 10.5 adds 1050 cents: 12345 + 1050 = 13395, shown as ￥133.95.
        AppDriver.waitFor(() -> money.getText().toString().equals("￥133.95"));
        assertEquals(13395, band.balanceCents());
    }

}
