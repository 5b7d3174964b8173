/*
 * Collects camera changes for a GoogleMap and turns them into CameraUpdate objects. The property
 * setters (target, zoom, bearing, tilt) accumulate flags and values, while setUpdate holds a
 * ready-made CameraUpdate. The two kinds never mix, because switching kinds first bakes what was
 * collected into pendingUpdate and clears the flags. apply then jumps straight to pendingUpdate
 * and animates to what is currently collected, and the animation callback resets the state and
 * marks the camera settled.
 */
package at.gallavel.emerec.mobile.navigation;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class CameraState {
    /**
     * Set by every setter and by buildUpdate; only clearPending resets it.
     */
    private boolean dirty = false;
    private boolean hasExplicitUpdate;
    private boolean hasZoom = false;
    private float zoom = 0;
    private boolean hasTarget = false;
    private LatLng target;
    private boolean hasBearing = false;
    private float bearing = 0;
    private boolean cameraSettled = false;
    private boolean hasTilt = false;
    private float tilt = 0;
    /**
     * An earlier, baked-in update, applied with moveCamera before the next animation.
     */
    private CameraUpdate pendingUpdate;
    private CameraUpdate update;

    public CameraState(CameraHost host) {
        this.dirty = false;
        this.hasZoom = false;
        this.zoom = 0;
        this.pendingUpdate = null;
        this.update = null;
        this.hasTilt = false;
    }

    private void clearPending() {
        this.dirty = false;
        this.hasZoom = false;
        this.hasBearing = false;
        this.hasTarget = false;
        this.hasExplicitUpdate = false;
        this.hasTilt = false;
    }

    /**
     * Called by setUpdate, so collected properties are not lost when an explicit update replaces
     * them.
     */
    private void applyPendingUpdate() {
        if (this.dirty) {
            this.pendingUpdate = buildUpdate();
            clearPending();
        }
    }

    /**
     * Called by the property setters: turns a held explicit update into pendingUpdate, so new
     * properties start from empty flags.
     */
    private void applyExplicitUpdate() {
        if (hasExplicitUpdate) {
            this.pendingUpdate = buildUpdate();
            clearPending();
        }
    }

    /**
     * Priority: any bearing builds a full CameraPosition from whichever parts are set; target with
     * zoom uses newLatLngZoom; target alone uses newLatLng; zoom alone or nothing yields null;
     * otherwise the explicit update is returned. Example: setTarget(t) then setZoom(15) gives
     * newLatLngZoom(t, 15).
     */
    private CameraUpdate buildUpdate() {
        this.dirty = true;
        if (hasBearing) {
            CameraPosition.Builder builder = CameraPosition.builder();
            if (hasTarget) {
                builder.target(target);
            }
            if (hasZoom) {
                builder.zoom(zoom);
            }
            if (hasBearing) {
                builder.bearing(bearing);
            }
            if (hasTilt) {
                builder.tilt(tilt);
            }
            CameraPosition position = builder.build();
            return CameraUpdateFactory.newCameraPosition(position);
        } else if (hasTarget && hasZoom) {
            return CameraUpdateFactory.newLatLngZoom(target, zoom);
        } else if (hasTarget) {
            return CameraUpdateFactory.newLatLng(target);
        } else if (hasZoom) {
            return null;
        } else if (hasExplicitUpdate) {
            return update;
        } else {
            return null;
        }
    }

    public void apply(GoogleMap map) {
        if (map == null) {
            return;
        }
        // move to the pending update first if one exists
        if (pendingUpdate != null) {
            map.moveCamera(pendingUpdate);
        }
        // The flags are not cleared here; they stay until an animation callback or the next change
        // of kind resets them.
        CameraUpdate u = buildUpdate();
        if (u != null) {
            map.animateCamera(u, new GoogleMap.CancelableCallback() {
                @Override
                public void onCancel() {
                    // A cancel that finds a pendingUpdate only drops it and keeps the collected
                    // flags for the next apply; otherwise the flags are cleared.
                    if (pendingUpdate != null) {
                        pendingUpdate = null;
                    } else {
                        clearPending();
                    }
                }

                @Override
                public void onFinish() {
                    // reset the pending flags
                    CameraState.this.clearPending();
                    CameraState.this.pendingUpdate = null;
                    CameraState.this.cameraSettled = true;
                }
            });
        }
    }

    /**
     * True only after an animation started by apply has finished, until clearSettled is called.
     */
    public boolean isSettled() {
        return cameraSettled;
    }

    public void clearSettled() {
        this.cameraSettled = false;
    }

    public void setBearing(float bearing) {
        applyExplicitUpdate();
        this.dirty = true;
        this.hasBearing = true;
        this.bearing = bearing;
    }

    public void setUpdate(CameraUpdate update) {
        applyPendingUpdate();
        this.dirty = true;
        this.hasExplicitUpdate = true;
        this.update = update;
    }

    public void setTarget(LatLng target) {
        applyExplicitUpdate();
        this.dirty = true;
        this.target = target;
        this.hasTarget = target != null;
    }

    public void setTargetAndZoom(LatLng target, float zoom) {
        applyExplicitUpdate();
        this.dirty = true;
        this.hasZoom = true;
        this.target = target;
        this.hasTarget = target != null;
        this.zoom = zoom;
    }

    public void setTilt(float tilt) {
        applyExplicitUpdate();
        this.dirty = true;
        this.hasTilt = true;
        this.tilt = tilt;
    }

    public void setZoom(float zoom) {
        applyExplicitUpdate();
        this.dirty = true;
        this.hasZoom = true;
        this.zoom = zoom;
    }
}
