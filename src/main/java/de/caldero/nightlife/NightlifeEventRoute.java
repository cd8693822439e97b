/*
 * Shows where an event is on a map. onCreate decodes the event from the JSON "event" extra and
 * hands it to setEvent, which fills the address, drops a marker and zooms in. Only when the map is
 * available does it start a location lookup. onUpdateLocation then moves the camera so both the
 * user and the event are visible; because the lookup starts only after map and event are set, both
 * are non-null there.
 */
package de.caldero.nightlife;

import android.location.Location;
import android.os.Bundle;
import android.view.Window;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;

import de.caldero.R;

import helper.neu.CalderoActivity;

public class NightlifeEventRoute extends CalderoActivity implements NightlifeLocationListener {
    private GoogleMap map;
    /**
     * Kept so onUpdateLocation can include the event position in the camera bounds.
     */
    de.caldero.mapi.NightlifeEvent event;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nightlife_event_route);

        getSupportActionBar().setTitle(R.string.nightlife_subpage_route);
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ab_icon);
        setSupportProgressBarIndeterminateVisibility(true);

        // Gson returns null for a null string, so a missing extra makes setEvent do nothing and
        // the progress spinner stays visible.
        setEvent(new Gson().fromJson(getIntent().getStringExtra("event"), de.caldero.mapi.NightlifeEvent.class));
    }

    public void setEvent(de.caldero.mapi.NightlifeEvent event) {
        if (event != null) {
            this.event = event;

            // The newline and space mean trimming leaves nothing only when street, zipcode and
            // city are all empty strings; then the view is hidden.
            String address = event.getAddress().getStreet() + "\n" + event.getAddress().getZipcode() + " " + event.getAddress().getCity();
            aq.id(R.id.address).text(address);
            if (address.trim().length() == 0) {
                aq.id(R.id.address).gone();
            }

            double lat = event.getLatitude();
            double lon = event.getLongitude();

            SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            map = mapFragment.getMap();

            // With no map, no marker is shown, the spinner keeps running and no location lookup
            // starts.
            if (map != null) {
                map.addMarker(new MarkerOptions().position(new LatLng(lat, lon)).title(event.getLocationName()));
                map.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(lat, lon)));
                // Centres on the event first, then animates to zoom level 10 over 2000 ms.
                map.animateCamera(CameraUpdateFactory.zoomTo(10), 2000, null);
                setSupportProgressBarIndeterminateVisibility(false);
                map.setMyLocationEnabled(true);

                LocationUpdater locationUpdater = new LocationUpdater();
                locationUpdater.setListener(this);
                locationUpdater.getLocation(this);
            }
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        double lat = location.getLatitude();
        double lon = location.getLongitude();
        LatLngBounds bounds = LatLngBounds.builder()
                .include(new LatLng(lat, lon))
                .include(new LatLng(event.getLatitude(), event.getLongitude()))
                .build();
        // 50 pixels of padding keep both points away from the map edges.
        map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
    }
}
