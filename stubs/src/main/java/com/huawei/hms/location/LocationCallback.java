// Stand-in for Huawei's HMS LocationCallback, which no registry here serves.
package com.huawei.hms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult locationResult) {
    }
}
