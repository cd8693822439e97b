/*
 * Callback that receives a new device Location.
 */
package de.caldero.nightlife;

import android.location.Location;

public interface NightlifeLocationListener {

    public abstract void onUpdateLocation(Location location);

}
