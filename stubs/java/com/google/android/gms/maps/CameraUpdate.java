// Stand-in for Google Maps' CameraUpdate: nothing is drawn and the camera does not move, so it holds nothing.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
