/*
 * Shows the detail screen for one nightlife event and lets the user act on it. onCreate hides the
 * content, starts a location lookup and fetches the event meta for the "eventId" extra. Each
 * successful response goes through setEvent, which stores eventMeta and event and then rebuilds
 * the text, the sub-page rows and the action buttons. Location updates, attend, unattend, check-in
 * and check-out responses all call setEvent again, so the buttons always match the latest server
 * state and position. eventMeta stays null until the first load succeeds, so every path that reads
 * it runs only after that.
 */
package de.caldero.nightlife;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.google.gson.Gson;

import de.caldero.IntentFactory;
import de.caldero.R;
import de.caldero.mapi.NightlifeEventMeta;
import de.caldero.mapi.SocialObject;
import de.caldero.single.UserList;

import helper.JQuery;
import helper.neu.CalderoActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.holoeverywhere.app.AlertDialog;

public class NightlifeEvent extends CalderoActivity implements NightlifeLocationListener {
    /**
     * Event part of eventMeta; setEvent replaces both together so they never come from different
     * responses.
     */
    private de.caldero.mapi.NightlifeEvent event;
    private NightlifeEventMeta eventMeta;

    /**
     * Stays null until the first location callback; canCheckIn returns false until then.
     */
    private Location myLocation;

    //==================================================================================
    // INITIALIZATION
    //==================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.nightlife_event_detail);

        getSupportActionBar().setTitle("");
        getSupportActionBar().setDisplayUseLogoEnabled(false);
        getSupportActionBar().setIcon(R.drawable.ab_icon);
        setSupportProgressBarIndeterminateVisibility(true);

        // Content stays hidden and the loader visible until the first response has filled every
        // view.
        aq.id(R.id.eventContent).gone();
        aq.id(R.id.loader).visible();
        JQuery.trackPageView(this, "Nightlife/Events/Event");

        // The lookup runs in parallel with load; whichever finishes second re-renders with both
        // values, because onUpdateLocation only calls setEvent once eventMeta exists.
        LocationUpdater updater = new LocationUpdater();
        updater.setListener(this);
        updater.getLocation(this);

        load();
    }


    private void load() {
        // A missing extra yields 0, so the request goes to "/nightlife/event/0".
        Integer eventId = getIntent().getIntExtra("eventId", 0);
        // Only success handling is defined here; on success the whole screen is rebuilt from the
        // returned meta.
        aq.http_get("/nightlife/event/" + eventId.toString(), new GsonCallback<NightlifeEventMeta>(NightlifeEventMeta.class) {
            @Override
            public void onSuccess(NightlifeEventMeta data) {
                setEvent(data);

                // Revealed after setEvent, so the user never sees half-filled views.
                aq.id(R.id.eventContent).visible();
                aq.id(R.id.loader).gone();
                setSupportProgressBarIndeterminateVisibility(false);
            }
        });
    }

    //==================================================================================
    // USER INTERFACE
    //==================================================================================

    private void setEvent(NightlifeEventMeta eventMeta) {
        // Both fields must be assigned before the init calls, because initButtons reads eventMeta
        // flags and the others read event.
        this.eventMeta = eventMeta;
        this.event = eventMeta.getEvent();

        initContent();
        initSubPages();
        initButtons();
    }

    private void initContent() {
        getSupportActionBar().setTitle(event.getEventName());

        // Formatters use the default locale, so "MMM" gives a localized abbreviated month, e.g. a
        // start on 7 March shows "07" and "Mar" in English.
        SimpleDateFormat dayFormatter = new SimpleDateFormat("dd");
        SimpleDateFormat monthFormatter = new SimpleDateFormat("MMM");
        aq.id(R.id.day).text(dayFormatter.format(event.getStartDateTime()));
        aq.id(R.id.month).text(monthFormatter.format(event.getStartDateTime()));

        aq.id(R.id.eventName).text(event.getEventName());
        aq.id(R.id.location).text(event.getLocationName());

        // A positive flyer height is taken as the sign that a flyer image exists; otherwise the
        // view is removed from the layout.
        if (event.getFlyerHeight() > 0) {
            aq.id(R.id.flyer).visible().img(event.getFlyer());
        } else {
            aq.id(R.id.flyer).gone();
        }

        // The description is rendered as HTML markup, not shown as raw text.
        aq.id(R.id.description).text(Html.fromHtml(event.getDescription()));

        if (event.getHasBenefit()) {
            // The benefit text is shown under a fixed "Special:" heading line.
            aq.id(R.id.special).visible().text("Special:\n" + event.getBenefit());
        } else {
            aq.id(R.id.special).gone();
        }
    }

    private void initSubPages() {
        // Typed as Object, but getView casts every entry to MenuDrawerItem, so only those may be
        // added.
        List<Object> items = new ArrayList<Object>();

        // Route row is always present; count 0 hides its badge. The event is passed as JSON, which
        // NightlifeEventRoute parses back with Gson.
        items.add(new MenuDrawerItem(getString(R.string.nightlife_subpage_route), 0, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(new Intent(NightlifeEvent.this, NightlifeEventRoute.class).putExtra("event", new Gson().toJson(event)));
            }
        }));

        // Submissions and check-ins rows appear only when their count is above zero; the comments
        // row below always appears.
        if (event.getSubmissions() > 0) {
            items.add(new MenuDrawerItem(getString(R.string.nightlife_subpage_submissions), event.getSubmissions(), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(NightlifeEvent.this, UserList.class).putExtra("type", "Event").putExtra("reference", event.getEventId().toString()).putExtra("title", getString(R.string.nightlife_subpage_submissions)));
                }
            }));
        }

        if (event.getCheckins() > 0) {
            items.add(new MenuDrawerItem(getString(R.string.nightlife_subpage_checkins), event.getCheckins(), new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(new Intent(NightlifeEvent.this, UserList.class).putExtra("type", "EventCheckins").putExtra("reference", event.getEventId().toString()).putExtra("title", getString(R.string.nightlife_subpage_checkins)));
                }
            }));
        }

        items.add(new MenuDrawerItem(getString(R.string.nightlife_subpage_comments), event.getComments(), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialObject socialObject = new SocialObject("Event", event.getEventId().toString());
                // Request code 1337 is matched in onActivityResult to reload the event after
                // commenting.
                startActivityForResult(IntentFactory.getPlainSocialObject(NightlifeEvent.this, socialObject), 1337);
            }
        }));

        MenuAdapter mAdapter = new MenuAdapter(items);
        mAdapter.setJquery(new JQuery(this));
        fillFromAdapter(mAdapter, (LinearLayout) aq.id(R.id.subPages).getView());
    }

    /**
     * Rows are added straight into a LinearLayout. removeAllViews is needed because setEvent runs
     * repeatedly; without it every location update or action would append duplicate rows.
     */
    void fillFromAdapter(MenuAdapter adapter, LinearLayout layout) {
        layout.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            layout.addView(adapter.getView(i, null, layout));
        }
    }

    //==================================================================================
    // EVENT MANAGEMENT
    //==================================================================================

    private boolean canCheckIn() {
        // True only when the server allows check-in, a position is known and the event is closer
        // than 1500 metres; e.g. 1499 m gives true, 1500 m gives false.
        boolean result = false;

        if (eventMeta.getCanCheckIn()) {
            if (myLocation != null) {
                Location eventLocation = new Location("");
                eventLocation.setLongitude(event.getLongitude());
                eventLocation.setLatitude(event.getLatitude());

                // distanceTo returns metres, so 1500 is a 1.5 km radius.
                if (myLocation.distanceTo(eventLocation) < 1500) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Shared by attend, unattend and check-out: a GET whose returned meta replaces the current
     * state, which redraws the buttons with their new labels.
     */
    private void actionUrl(String url){
        aq.http_get(url, new GsonCallback<NightlifeEventMeta>(NightlifeEventMeta.class) {
            @Override
            public void onSuccess(NightlifeEventMeta data) {
                setEvent(data);
            }
        });
    }

    private void actionAttend(){
        JQuery.trackEvent("Nightlife_Event", "attend", event.getEventId().toString(), 0);
        actionUrl("/nightlife/event/" + event.getEventId().toString() + "/attend");
    }

    private void actionUnattend(){
        JQuery.trackEvent("Nightlife_Event", "unattend", event.getEventId().toString(), 0);
        actionUrl("/nightlife/event/" + event.getEventId().toString() + "/unattend");
    }

    private void actionCheckIn(){
        JQuery.trackEvent("Nightlife_Event", "checkin", event.getEventId().toString(), 0);
        // Check-in does not use actionUrl because after success it may also offer the special.
        aq.http_get("/nightlife/event/" + event.getEventId().toString() + "/checkin", new GsonCallback<NightlifeEventMeta>(NightlifeEventMeta.class) {
            @Override
            public void onSuccess(NightlifeEventMeta data) {
                setEvent(data);

                // Uses the benefit flag from the fresh response. Only a "yes" button is set, so
                // declining means dismissing the dialog without a button.
                if (data.getEvent().getHasBenefit()) {
                    new AlertDialog.Builder(NightlifeEvent.this)
                            .setTitle(R.string.nightlife_action_checkin_confirm)
                            .setMessage(R.string.nightlife_action_checkin_confirm_message)
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    actionSpecial();
                                    dialogInterface.dismiss();
                                }
                            })
                            .create().show();
                }
            }
        });

    }

    private void actionCheckOut(){
        JQuery.trackEvent("Nightlife_Event", "checkout", event.getEventId().toString(), 0);
        actionUrl("/nightlife/event/" + event.getEventId().toString() + "/checkout");
    }

    private void actionSpecial(){
        // No extras are passed; the special screen shows the same content for every event.
        startActivity(new Intent(this, NightlifeEventSpecial.class));
    }

    private void initButtons() {
        // All three buttons start hidden on every rebuild; only the ones for the current state are
        // shown again below, so stale buttons disappear.
        final JQuery buttonAttend = new JQuery(aq.id(R.id.buttonAttend).getView()).gone();

        // The listener is attached even while hidden. The special opens only after check-in;
        // otherwise an explanatory alert is shown.
        final JQuery buttonSpecial = new JQuery(aq.id(R.id.buttonSpecial).getView()).gone().clicked(new View.OnClickListener() {
            public void onClick(View view) {
                if (!eventMeta.getCheckedIn()) {
                    new AlertDialog.Builder(NightlifeEvent.this)
                            .setMessage(R.string.nightlife_action_special_alert)
                            .setPositiveButton(R.string.announcement_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.dismiss();
                                }
                            })
                            .create().show();
                } else {
                    actionSpecial();
                }
            }
        });

        final JQuery buttonCheckin = new JQuery(aq.id(R.id.buttonCheckin).getView()).gone();
        // Within range the check-in/check-out button is offered; otherwise the attend/unattend
        // button takes its place.
        if (canCheckIn()) {
            buttonCheckin.visible().clicked(new View.OnClickListener() {

                public void onClick(View view) {
                    // When checked in at an event with a benefit, tapping opens the special
                    // instead of the check-out confirmation.
                    if (eventMeta.getCheckedIn()) {

                        if (event.getHasBenefit()) {
                            actionSpecial();
                        } else {
                            new AlertDialog.Builder(NightlifeEvent.this)
                                    .setTitle(R.string.nightlife_action_checkout_confirm)
                                    .setMessage(R.string.nightlife_action_checkout_confirm_message)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            actionCheckOut();
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            dialogInterface.dismiss();
                                        }
                                    })
                                    .create().show();
                        }
                    } else {
                        actionCheckIn();
                    }
                }
            });

            // Label and selected state mirror getCheckedIn, so the same button reads as check-out
            // once checked in.
            if (eventMeta.getCheckedIn()) {
                buttonCheckin.text(R.string.nightlife_action_checkout);

                if (event.getHasBenefit()) {
                    buttonSpecial.visible().text(R.string.nightlife_action_special);
                }

                // setSelected switches the button to its selected drawable state, marking it
                // active.
                buttonCheckin.getButton().setSelected(true);
            } else {
                if (event.getHasBenefit()) {
                    buttonCheckin.text(R.string.nightlife_action_checkin_with_special);
                } else {
                    buttonCheckin.text(R.string.nightlife_action_checkin);
                }

                buttonCheckin.getButton().setSelected(false);
            }
        } else {
            // Attend toggles on getSubmitted: unattending asks for confirmation first, while
            // attending is sent immediately.
            buttonAttend.visible().clicked(new View.OnClickListener() {

                public void onClick(View view) {
                    if (eventMeta.getSubmitted()) {
                        new AlertDialog.Builder(NightlifeEvent.this)
                                .setTitle(R.string.nightlife_action_unattend_confirm)
                                .setMessage(R.string.nightlife_action_unattend_confirm_message)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        actionUnattend();
                                        dialogInterface.dismiss();
                                    }
                                })
                                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        dialogInterface.dismiss();
                                    }
                                })
                                .create().show();
                    } else {
                        actionAttend();
                    }
                }
            });

            // Having attended is enough to show the special button; its listener still blocks
            // opening until check-in.
            if (eventMeta.getSubmitted()) {
                buttonAttend.text(R.string.nightlife_action_unattend);
                buttonAttend.getButton().setSelected(true);

                if (event.getHasBenefit()) {
                    buttonSpecial.visible().text(R.string.nightlife_action_special);
                }
            } else {
                buttonAttend.text(R.string.nightlife_action_attend);
                buttonAttend.getButton().setSelected(false);
            }
        }
    }

    //==================================================================================
    // OVERRIDES
    //==================================================================================

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Reloads only when the comments screen returned a data intent; resultCode is not checked.
        if ((requestCode == 1337) && (data != null)) {
            load();
        }
    }

    @Override
    public void onUpdateLocation(Location location) {
        // Each fix is stored and, once loaded, triggers a full rebuild, so canCheckIn is
        // re-evaluated against the new position.
        this.myLocation = location;

        if (eventMeta != null) {
            setEvent(eventMeta);
        }
    }

    //==================================================================================
    // HELPER CLASSES
    //==================================================================================

    private class MenuAdapter extends BaseAdapter {

        /**
         * Template passed to recycle so each row gets its own query object bound to the inflated
         * view.
         */
        private JQuery jq;
        private List<Object> mItems;

        MenuAdapter(List<Object> items) {
            mItems = items;
        }

        private void setJquery(JQuery jq) {
            this.jq = jq;
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MenuDrawerItem item = (MenuDrawerItem) getItem(position);
            // convertView is ignored and a fresh row is inflated every time; fillFromAdapter
            // passes null anyway.
            View v = getLayoutInflater().inflate(R.layout.menu_row_item, parent, false);
            JQuery row = jq.recycle(v);

            row.id(R.id.menuText).text(item.mTitle).textColor(Color.parseColor("#555555"));

            int count = item.mCount;
            // A zero count hides the badge, as for the route row and a comments row with no
            // comments.
            if (count == 0) {
                row.id(R.id.buttonStatus).gone();
            } else {
                row.id(R.id.buttonStatus).visible().text(String.valueOf(count));
            }

            // The whole row is clickable, using the listener stored in the item.
            v.setOnClickListener(item.mOnClickListener);

            return v;
        }
    }

    /**
     * Holds the title, badge count and click action of one sub-page row.
     */
    private static class MenuDrawerItem {
        String mTitle;
        private int mCount;
        private View.OnClickListener mOnClickListener;

        MenuDrawerItem(String title, int count, View.OnClickListener onClickListener) {
            mTitle = title;
            mCount = count;
            mOnClickListener = onClickListener;
        }
    }
}
