package com.realsil.android.keepband.utility;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.realsil.android.keepband.R;

/**
 * fragment类，显示应用信息和版本号
 */
public class AppHelpFragment extends DialogFragment {
	private static final String ARG_TEXT = "ARG_TEXT";
	private static final String ARG_VERSION = "ARG_VERSION";

	public static AppHelpFragment getInstance(int textId, boolean showVersion) {
		AppHelpFragment f = new AppHelpFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TEXT, textId);
		args.putBoolean(ARG_VERSION, showVersion);
		f.setArguments(args);
		return f;
	}

	/**
	 * Same as the two-argument form with showVersion false, so no version line appears.
	 */
	public static AppHelpFragment getInstance(int textId) {
		AppHelpFragment f = new AppHelpFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_TEXT, textId);
		args.putBoolean(ARG_VERSION, false);
		f.setArguments(args);
		return f;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();

		// Build message
		StringBuilder message = new StringBuilder(getString(args.getInt(ARG_TEXT)));
		// If the package lookup fails, the version line is left out and the dialog still opens.
		if (args.getBoolean(ARG_VERSION))
			try {
				message.append(getString(R.string.about_version, getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName));
			} catch (PackageManager.NameNotFoundException e) {
			}

		message.append(getString(R.string.about_copyright_text));

		// Build AlertDialog
		return new AlertDialog.Builder(getActivity()).setTitle(R.string.about_title).setMessage(message).setPositiveButton(android.R.string.ok, null).create();
	}
}
