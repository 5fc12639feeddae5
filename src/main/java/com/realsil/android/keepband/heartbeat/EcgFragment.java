/*
 * Shows a drawn trace in a PathView and switches it between START and STOP, either from the two
 * buttons or from packets the band sends. A listener on the shared DataRecv instance is added when
 * the view is created and removed in onDestroyView, so a listener lives only as long as its view.
 */
package com.realsil.android.keepband.heartbeat;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.realsil.android.keepband.R;
import com.realsil.android.keepband.redirect.DataRecv;
import com.realsil.android.keepband.view.PathView;

public class EcgFragment extends Fragment {
    private PathView pathView;
    /**
     * Kept so onDestroyView can remove the same instance that registerEcg added.
     */
    private DataRecv.DataRecvListener listener;

    public EcgFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ecg, container, false);
        initView(view);
        registerEcg();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // registerEcg adds a listener for each new view; it goes with its view.
        DataRecv.getInstance().removeRecvListener(listener);
    }

    private void initView(View view) {
        pathView = view.findViewById(R.id.path_view);

        View start = view.findViewById(R.id.start);
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pathView.setStatue(PathView.START);
            }
        });
        View stop = view.findViewById(R.id.stop);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pathView.setStatue(PathView.STOP);
            }
        });
    }

    private void registerEcg() {
        listener = new DataRecv.DataRecvListener() {
            @Override
            public void onDataRecvListener(byte[] data) {
                // Only two-byte packets tagged 0x26 are handled; the second byte picks the state,
                // 0x01 meaning START and any other value STOP.
                if (data.length == 2 && data[0] == 0x26) {
                    Log.e("feibing", "measure:" + data[1]);
                    // The state change is posted to the main looper so the view is touched on the
                    // UI thread, whatever thread delivers the packet.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            pathView.setStatue(data[1] == 0x01 ? PathView.START : PathView.STOP);
                        }
                    });
                }
            }
        };
        DataRecv.getInstance().addRecvListener(listener);
    }
}
