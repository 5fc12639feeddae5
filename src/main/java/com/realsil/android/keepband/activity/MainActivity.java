/*
 * Entry screen that keeps the user out of the app until a service agreement is accepted. If the
 * stored "service" flag is already true, it forwards straight to WelcomeActivity and finishes.
 * Otherwise the OK button requires the checkbox to be ticked, saves the flag and forwards. The
 * service text opens the privacy page.
 */
package com.realsil.android.keepband.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.utility.SPWristbandConfigInfo;

public class MainActivity extends BaseFragmentActivity{

    private Button okBtn;

    private CheckBox checkBox;

    private TextView serviceTv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_home);
        initView();
        // Finishing after the start removes this screen from the back stack, so pressing back in
        // WelcomeActivity does not return here.
        if(SPWristbandConfigInfo.getBoolValue(this, "service", false)){
            startActivity(new Intent(MainActivity.this, WelcomeActivity.class));
            finish();
        }
    }

    private void initView(){
        okBtn = findViewById(R.id.ok);
        checkBox = findViewById(R.id.checkbox);
        serviceTv = findViewById(R.id.service);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With the box unticked, a toast is shown and the screen stays open; nothing is
                // saved.
                if(!checkBox.isChecked()){
                   Toast.makeText(MainActivity.this, R.string.privacy_right, Toast.LENGTH_SHORT).show();
                   return;
                }else{
                    // The flag is written only on acceptance, which is what lets onCreate skip
                    // this screen on later launches.
                    SPWristbandConfigInfo.saveBoolValue("service", true);
                }
                Intent intent = new Intent(MainActivity.this, WelcomeActivity.class);
                startActivity(intent);
                MainActivity.this.finish();
            }
        });


        serviceTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, PrivicyRightActivity.class);
                startActivity(intent);
            }
        });



    }

}
