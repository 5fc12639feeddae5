/*
 * Streams ECG samples from the band into the NeuroSky algorithm SDK and plots the heart-rate
 * values it reports. One button toggles a run. Starting a run asks DataSend to begin detection,
 * starts the SDK, registers a listener that unpacks 0x13 packets into 16-bit samples, and
 * schedules an automatic stop after 20 seconds. The SDK's index callback appends each value to a
 * 20-point series on the plot. License and setup assets are read and the SDK is initialized only
 * for the first view created in the process. onPause calls stopDetect unconditionally.
 */
package com.realsil.android.keepband.heartbeat;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.CatmullRomInterpolator;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.SimpleXYSeries;
import com.androidplot.xy.XYPlot;
import com.neurosky.AlgoSdk.NskAlgoProfile;
import com.neurosky.AlgoSdk.NskAlgoSdk;
import com.realsil.android.keepband.R;
import com.realsil.android.keepband.activity.WristbandMainActivity;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.redirect.DataSend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WristbandHomeFragmentHeartbeat extends Fragment {
    /**
     * Static, so SDK setup runs once per process rather than once per view.
     */
    private static boolean isInit = false;
    private Button btnStart;
    private XYPlot plot;
    private int domainCounter = 1;
    private ArrayList<Number> series1Numbers = new ArrayList<>();
    private SimpleXYSeries ecgSeries = null;
    private boolean isCaling = false;
    private NskAlgoSdk nskAlgoSdk;
    /**
     * A cancelled Timer cannot schedule again, so startDetect replaces it on each run; this first
     * one exists only for stopDetect to cancel.
     */
    private Timer timer = new Timer();

    private int currentSelectedAlgo = 0;
    private String license = "";

    /**
     * The latest fragment whose view was created; the SDK callback plots through it.
     */
    public static WristbandHomeFragmentHeartbeat instance;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        instance = this;

        View view = inflater.inflate(R.layout.fragment_heartbeat, container, false);

        btnStart = view.findViewById(R.id.start);
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isCaling decides whether the same button stops or starts; after a failed start
                // it stays false and the label stays START.
                if (isCaling) {
                    stopDetect();
                } else {
                    if (!startDetect()) {
                        Toast.makeText(getContext(), "No connection", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        // ecg series
        ecgSeries = createSeries("心率");
        plot = view.findViewById(R.id.plot);
        Number[] series1Numbers = {1, 2, 3, 6, 7, 8, 9, 10, 13, 14};
        SimpleXYSeries series1 = new SimpleXYSeries(this.series1Numbers, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, "Series1");

        LineAndPointFormatter series1Format = new LineAndPointFormatter(Color.RED, Color.GREEN, null, null);
        series1Format.setInterpolationParams(new CatmullRomInterpolator.Params(10, CatmullRomInterpolator.Type.Uniform));
        series1Format.setVertexPaint(null);
        // Only ecgSeries is added to the plot, drawn as a red Catmull-Rom curve with 10 points per
        // segment and no vertex dots.
        plot.addSeries(ecgSeries, series1Format);

        // Fixed axes: values from -2000 to 2000 over 20 domain steps, matching the 20-point window
        // that addValueToPlot keeps.
        plot.setRangeBoundaries(-2000, 2000, BoundaryMode.FIXED);
        plot.setDomainBoundaries(0, 20, BoundaryMode.FIXED);

        // loadsetup must run before initSDK, because NskAlgoInit takes the license that loadsetup
        // reads.
        if (!isInit) {
            loadsetup();
            initSDK();
            isInit = true;
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopDetect();
    }

    private void test() {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                byte[] test = new byte[12];
                test[0] = 0x13;
                test[1] = 0x05;

                for (int i = 2; i < test.length; i++) {
                    test[i] = (byte) (Math.random() * 255);
                }
                DataRecv.getInstance().handleData(test);
            }
        }, 1000, 1000);
    }

    DataRecv.DataRecvListener listener = new DataRecv.DataRecvListener() {
        @Override
        public void onDataRecvListener(byte[] bytes) {
            if (bytes != null && bytes.length >= 2 && bytes[0] == 0x13) {
                // The second byte gives the sample count, from 0 to 255 after masking.
                int len = bytes[1] & 0xFF;
                short[] a = new short[len];
                // Sample i sits at bytes 2i + 2 and 2i + 3; the 2i + 3 bound keeps both inside the
                // packet. Only the low byte is masked, so the high byte carries the sign: 0x01,0x2C
                // gives 300, 0xFF,0x38 gives -200.
                for (int i = 0; i < len && 2 * i + 3 < bytes.length; i++) {
                    // big-endian sample: high byte first, low byte second
                    int value = ((bytes[2 * i + 3] & 0xFF) | (bytes[2 * i + 2] << 8));
                    a[i] = (short) value;
                }
                // Handed to the SDK with stream type 6, the same value that initSDK passes to
                // setBaudRate.
                NskAlgoSdk.NskAlgoDataStream(6, a, len);
            }
        }
    };

    private boolean startDetect() {
        // If DataSend cannot start detection, nothing else is touched and the click handler shows
        // a no-connection toast.
        if (!DataSend.startHeartRateDetect()) {
            return false;
        }

        NskAlgoSdk.NskAlgoStart(false);

        DataRecv.getInstance().addRecvListener(listener);

        // Auto-stop after 20000 ms; the task runs on the timer thread, so the toast is posted to
        // the UI thread.
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                stopDetect();
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getContext(), "Finished", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }, 20000);

        isCaling = true;
        btnStart.setText("STOP");

        return true;
    }

    /**
     * Called from the button, from onPause and from the timer thread, even when no run is active;
     * it stops both detection commands, pauses the SDK, drops the listener and resets the label on
     * the UI thread through the main activity.
     */
    private void stopDetect() {
        DataSend.stopHeartRateDetect();
        NskAlgoSdk.NskAlgoPause();
        // cancel keeps a pending auto-stop from firing after a manual stop; purge then drops the
        // cancelled task from the queue.
        timer.cancel();
        timer.purge();
        DataRecv.getInstance().removeRecvListener(listener);
        DataSend.stopHeartBeatDetect();
        isCaling = false;
        WristbandMainActivity.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                btnStart.setText("START");
            }
        });
    }

    private SimpleXYSeries createSeries(String title) {
        SimpleXYSeries series = new SimpleXYSeries(null, SimpleXYSeries.ArrayFormat.Y_VALS_ONLY, title);
        series.useImplicitXVals();
        return series;
    }

    /**
     * Sliding window: once 20 points are held, the oldest is dropped before the new one is added,
     * so the series never exceeds 20 points. The redraw is posted to the UI thread because the SDK
     * callback calls this method.
     */
    private void addValueToPlot(SimpleXYSeries series, int value) {
        int plotLength = 20;
        if (series.size() >= plotLength) {
            series.removeFirst();
        }
        series.addLast(null, value);

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                plot.invalidate();
            }
        });
    }

    private void initSDK() {
        nskAlgoSdk = new NskAlgoSdk();

        int result = -1;

        // algorithm type flags passed to NskAlgoInit
        currentSelectedAlgo |= 0x2000000;
        currentSelectedAlgo |= 0x1000000;
        currentSelectedAlgo |= 0x100000;
        currentSelectedAlgo |= 0x200000;
        currentSelectedAlgo |= 0x80000;
        currentSelectedAlgo |= 0x10000;
        currentSelectedAlgo |= 0x40000;
        currentSelectedAlgo |= 0x400000;
        currentSelectedAlgo |= 0x20000;

        String nskPath = getContext().getFilesDir().getAbsolutePath();

        // The OR of all the flags above, the app's files directory and the license read by
        // loadsetup go to NskAlgoInit; 0 means success, and any other code is only reported in a
        // toast while setup goes on.
        result = NskAlgoSdk.NskAlgoInit(currentSelectedAlgo, nskPath, license);

        if (result == 0) {
            Toast.makeText(getContext(), "Algo SDK has been initialized successfully", Toast.LENGTH_LONG).show();
        } else
            Toast.makeText(getContext(), "Failed to initialize the SDK, code = " + String.valueOf(result), Toast.LENGTH_LONG).show();

        // A failed sampling-rate call returns before the profile and the index listener are set,
        // so no values reach the plot.
        if (!nskAlgoSdk.setBaudRate(6, 3)) {
            Toast.makeText(this.getContext(), "Failed to set the sampling rate", Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // A fixed user profile is passed to the SDK; a parse failure only prints the stack
            // trace and skips the update.
            Date dob = new SimpleDateFormat("yyyy-MM-dd").parse("1976-1-1");
            NskAlgoProfile profile = new NskAlgoProfile();
            profile.name = "bob";
            profile.height = 170;
            profile.weight = 80;
            profile.gender = false;
            profile.dob = dob;
            NskAlgoSdk.NskAlgoProfileUpdate(profile);
        } catch (ParseException pae) {
            pae.printStackTrace();
        }

        nskAlgoSdk.setOnECGAlgoIndexListener(new NskAlgoSdk.OnECGAlgoIndexListener() {
            @Override
            public void onECGAlgoIndex(int indexType, int indexValue) {
                // 心率
                Log.d("ECG", String.valueOf(indexValue));
                // Set once per process, so it plots on the page made last, not on the first one.
                instance.addValueToPlot(instance.ecgSeries, indexValue);
            }
        });
    }

    private void loadsetup() {
        AssetManager am = getContext().getAssets();

        try {
            String pattern = "license key=\"" + "(.+?)" + "\"";
            InputStream is = am.open("license.txt");
            ArrayList<String> liststr = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String strLine;
            try {
                // Reading stops at the first empty line or at the first line holding a key; IO
                // errors during reading are ignored and license keeps its previous value.
                while ((strLine = reader.readLine()) != null) {
                    if (strLine.isEmpty()) {
                        break;
                    }

                    Pattern p = Pattern.compile(pattern);
                    Matcher m = p.matcher(strLine);

                    if (m.find()) {
                        // m.find only tests the line; the key is cut by position, from the prefix
                        // length of 13 to one before the line end, so the 17-character line
                        // license key="ABC" gives substring(13, 16), which is ABC.
                        license = strLine.substring(m.regionStart() + "license key=\"".length(), m.regionEnd() - 1);
                        break;
                    }
                }
            } catch (IOException e) {
            }
            is.close();
        } catch (IOException e) {
            // A missing asset lands here and is only logged; initSDK then runs with license
            // unchanged.
            Log.e("Heartbeat", "Cant load the license file");
        }

        try {
            InputStream is = am.open("setupinfo.txt");
            ArrayList<String> liststr = new ArrayList<String>();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));
            String strLine;
            try {
                // setupinfo.txt is read into a local list up to its first empty line.
                while ((strLine = reader.readLine()) != null) {
                    if (strLine.isEmpty()) {
                        break;
                    }
                    liststr.add(strLine);
                }
            } catch (IOException e) {
            }
            is.close();
        } catch (IOException e) {
            Log.e("Heartbeat", "Cant load the setup file");
        }
        Log.d("Heartbeat", "Finished reading data");
    }
}
