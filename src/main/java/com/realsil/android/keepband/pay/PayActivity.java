/*
 * Shows the band's wallet balance and tops it up. onCreate wires the input and button, then calls
 * checkBalance, which asks DataSend.getPayBalance for the balance behind a cancelable progress
 * dialog. On success the shown amount counts up from zero on a background thread that posts each
 * step to the UI thread. The pay button checks the typed amount and calls DataSend.rechargePay. If
 * that succeeds, checkBalance runs again, so the shown value always comes from the band. pd,
 * get_alance_dialog, moneyTotal and the animation fields are shared between these callbacks and
 * the animation thread.
 */
package com.realsil.android.keepband.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.redirect.DataSend;

import java.text.DecimalFormat;

public class PayActivity extends Activity
{
	/**
	 * Set in onCreate and onResume; the animation thread posts its UI updates through this
	 * reference, not through the runnable's enclosing activity.
	 */
	private static PayActivity instance = null;
	TextView money_text, money;
	EditText money_input;
	Button money_btn;
	final int ANIMATE_PERIOD = 50;
	final int ANIMATE_TIME = 30;
	/**
	 * Step added per animation frame: moneyTotal / ANIMATE_TIME, e.g. a balance of 100 gives 30
	 * steps of about 3.333, 50 ms apart, so roughly 1.5 s in all.
	 */
	double animateSlice = 0;
	private double moneyTotal = 100;
	/**
	 * Always two decimals, e.g. 3.3333 becomes "3.33" and 0 becomes "0.00".
	 */
	DecimalFormat df = new DecimalFormat("######0.00");
	ProgressDialog pd = null, get_alance_dialog = null;
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		instance = this;
		setContentView(R.layout.activity_pay);

		money_text = (TextView) findViewById(R.id.money_title);
		money = (TextView) findViewById(R.id.money_main);
		money_input = (EditText) findViewById(R.id.money_input_edit);
		money_btn = (Button) findViewById(R.id.money_pay_btn);
		money_input.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// allow at most two digits after the decimal point
				String moneyIn = money_input.getText().toString();
				int i = moneyIn.indexOf('.');
				if (i != -1)
				{
					// remain includes the dot, so a length over 3 means more than two decimal
					// digits. For example "12.345" gives ".345", length 4, and is cut to "12.34".
					// setText fires this watcher again, so a pasted "1.2345" is trimmed one
					// character per pass until two decimals remain.
					String remain = moneyIn.substring(i);
					if (remain.length() > 3)
					{
						money_input.setText(moneyIn.substring(0, moneyIn.length() - 1));
						// setText puts the cursor back at the start; this moves it to the end so
						// typing continues naturally.
						money_input.setSelection(money_input.getText().length());
					}
				}
			}
		});
		money_btn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(money_input.getEditableText().toString().length() == 0)
					return;
				final double consume;
				try
				{
					consume = Double.valueOf(money_input.getEditableText().toString());
				} catch (NumberFormatException e)
				{
					Toast.makeText(getBaseContext(), "无效金额", Toast.LENGTH_SHORT).show();
					return;
				}
				// Zero and negative amounts are rejected here because Double.valueOf accepts them,
				// e.g. "-5" or "0.00".
				if (consume <= 0)
				{
					Toast.makeText(getBaseContext(), "无效金额", Toast.LENGTH_SHORT).show();
					return;
				}
				// 金额检测
				if (consume > 999999999)
				{
					Toast.makeText(getBaseContext(), "金额过高，暂不支持。", Toast.LENGTH_SHORT).show();
					return;
				}
				// The dialog is cancelable; cancelling nulls pd, which the recharge callback later
				// checks so a late result is ignored.
				pd = ProgressDialog.show(PayActivity.this, "提示", "正在充值，请稍候...", false, true);
				pd.setOnCancelListener(new DialogInterface.OnCancelListener()
				{

					@Override
					public void onCancel(DialogInterface arg0)
					{
						Toast.makeText(getBaseContext(), "取消充值", Toast.LENGTH_SHORT).show();
						pd = null;
					}
				});
				DataSend.rechargePay(consume, 5000, new DataSend.DataSendListener()
				{

					@Override
					public void onDataSend(final boolean result)
					{
						runOnUiThread(new Runnable()
						{

							@Override
							public void run()
							{

								// A null pd means the user cancelled or the activity was
								// destroyed. The result is then dropped and moneyTotal is left
								// unchanged.
								if (pd == null)
									return;
								pd.dismiss();
								if (result)
								{
									// This local increment is overwritten as soon as
									// checkBalance's reply stores the balance read from the band.
									moneyTotal += consume;
									Toast.makeText(getBaseContext(), "充值成功", Toast.LENGTH_SHORT).show();
									checkBalance();
								} else
								{
									Toast.makeText(getBaseContext(), "充值失败", Toast.LENGTH_SHORT).show();
								}
							}
						});

					}
				});
			}
		});
		checkBalance();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		instance = this;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		pd = null;
		get_alance_dialog = null;
	}

	/**
	 * Cancelling this dialog, a failed reply, or getPayBalance returning false right away each
	 * close the activity, since the screen is useless without a balance.
	 */
	private void checkBalance()
	{
		// getPayBalance

		get_alance_dialog = ProgressDialog.show(this, "提示", "正在获取手环余额，请稍候...", false, true);
		get_alance_dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface arg0)
			{
				finish();
			}
		});
		boolean res = DataSend.getPayBalance(5000, new DataSend.BalanceListener()
		{

			@Override
			public void onBalanceGet(final boolean result, final double balance)
			{
				runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						if (result)
						{
							moneyTotal = balance;
							if (get_alance_dialog != null)
							{
								get_alance_dialog.dismiss();
							}
							// The display is reset so the animation visibly counts up from zero.
							money.setText("￥0.0");
							startAnimation();

						} else
						{
							if (get_alance_dialog != null)
							{
								get_alance_dialog.dismiss();
							}
							Toast.makeText(getBaseContext(), "查询手环金额失败", Toast.LENGTH_SHORT).show();
							finish();
						}

					}
				});
			}
		});
		if (!res)
		{
			get_alance_dialog.dismiss();
			Toast.makeText(getBaseContext(), "查询手环金额失败", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void startAnimation()
	{
		// Only one animation thread runs at a time. A balance arriving mid-animation still shows,
		// because the final frame reads moneyTotal afresh.
		if (isAnimating)
			return;
		animateSlice = moneyTotal / ANIMATE_TIME;
		isAnimating = true;
		Thread thread = new Thread(moneyAnimationRunnable);
		thread.start();
	}

	boolean isAnimating = false;
	double current = 0;
	Runnable moneyAnimationRunnable = new Runnable()
	{

		@Override
		public void run()
		{
			// current is advanced only inside UI-thread runnables, so frames apply in posting
			// order.
			current = 0;

			for (int i = 0; i < ANIMATE_TIME; i++)
			{
				instance.runOnUiThread(new Runnable()
				{

					@Override
					public void run()
					{
						current += animateSlice;
						money.setText("￥" + df.format(current));
					}
				});
				try
				{
					Thread.sleep(ANIMATE_PERIOD);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			instance.runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					// The exact total replaces the summed slices, which can drift by rounding,
					// e.g. 30 × 3.333 = 99.99.
					money.setText("￥" + df.format(moneyTotal));

				}
			});
			// Cleared on the worker thread after the last frame is posted, though possibly before
			// it has run.
			isAnimating = false;
		}
	};

}
