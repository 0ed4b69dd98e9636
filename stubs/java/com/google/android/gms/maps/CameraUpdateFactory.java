// Stand-in for Google Maps' CameraUpdateFactory: makes the CameraUpdate that would frame given bounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    /**
     * Bounds and padding are ignored here, so the update carries nothing; Google Maps builds a
     * camera move from them.
     */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate();
    }
}
