// Stand-in for the AMap map SDK's LocationSource (com.amap.api.maps): what feeds the map the
// user's position. The map activates it with a listener while its my-location layer is on.
package com.amap.api.maps;

import android.location.Location;

public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
