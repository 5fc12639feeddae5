/*
 * Edits the user's name, gender and avatar. onCreate loads them from SPWristbandConfigInfo.
 * Tapping the avatar opens an image picker, and onActivityResult only remembers and shows the
 * picked Uri. save() copies that picture into the app's files before storing its path together
 * with name and gender. Nothing is stored until Save is pressed.
 */
package com.realsil.android.keepband.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Edits the user's name, gender and avatar. Save stores them in SPWristbandConfigInfo; a picked
 * avatar is copied into the app's files first, since the mine tab reads it back as a file path.
 */
public class WristbandSettingPersonalActivity extends BaseFragmentActivity {
    /**
     * Request code matched in onActivityResult.
     */
    private static final int REQUEST_AVATAR = 1;

    private ImageView mivAvatar;
    private EditText metName;
    private RadioButton mrbMan;
    private RadioButton mrbWoman;
    /**
     * The picture picked in this visit, or null; it is stored only on save.
     */
    private Uri mPickedAvatar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wristband_setting_personal);
        mivAvatar = (ImageView) findViewById(R.id.iv_avatar);
        metName = (EditText) findViewById(R.id.et_name);
        mrbMan = (RadioButton) findViewById(R.id.rb_man);
        mrbWoman = (RadioButton) findViewById(R.id.rb_woman);

        // true means man. It picks both the radio button and the default portrait.
        boolean man = SPWristbandConfigInfo.getGendar(this);
        mrbMan.setChecked(man);
        mrbWoman.setChecked(!man);
        String name = SPWristbandConfigInfo.getName(this);
        if (name != null) {
            metName.setText(name);
        }
        String avatarPath = SPWristbandConfigInfo.getAvatarPath(this);
        // Without a stored path, the default picture for the stored gender is shown.
        if (avatarPath == null) {
            mivAvatar.setImageResource(man ? R.mipmap.head_portrait_default_man : R.mipmap.head_portrait_default_woman);
        } else {
            mivAvatar.setImageURI(Uri.fromFile(new File(avatarPath)));
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mivAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any app that supplies an image can answer. Its Uri comes back through
                // onActivityResult.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                startActivityForResult(intent, REQUEST_AVATAR);
            }
        });
        findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or empty result keeps the earlier pick, if any.
        if (requestCode == REQUEST_AVATAR && resultCode == RESULT_OK && data != null && data.getData() != null) {
            mPickedAvatar = data.getData();
            mivAvatar.setImageURI(mPickedAvatar);
        }
    }

    private void save() {
        if (mPickedAvatar != null) {
            // Always the same file name, so each save overwrites the previous avatar file.
            File file = new File(getFilesDir(), "avatar.jpg");
            // Both streams are closed by try-with-resources, also when copying fails.
            try (InputStream in = getContentResolver().openInputStream(mPickedAvatar);
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                // Copies up to 8 KB at a time until read returns -1 at end of stream.
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                e.printStackTrace();
                showToast(R.string.something_error);
                // Returning here also skips saving the name and gender, and the screen stays open.
                return;
            }
            // The path is stored only after the copy has finished.
            SPWristbandConfigInfo.setAvatarPath(this, file.getAbsolutePath());
        }
        String name = metName.getText().toString().trim();
        // An empty name is stored as none, so the mine tab shows its placeholder again.
        SPWristbandConfigInfo.setName(this, name.isEmpty() ? null : name);
        SPWristbandConfigInfo.setGendar(this, mrbMan.isChecked());
        finish();
    }
}
