/*
 * Shows the user's friends on three swipeable pages with tabs: pending friend requests on page 0,
 * friends whose status is not "[0]" on page 1, and all friends on page 2. onCreateView builds the
 * three ListViews and the pager. onActivityCreated creates the adapters, binds them, and fetches
 * the full friend list once, filling both friend adapters and bulk-inserting every username into
 * the content provider. Requests are fetched again through showRequests each time page 0 is
 * selected. Taps and context menus then use the current pager page and the row position to pick a
 * username and start a profile, compose or request action.
 */
package de.caldero.navigation;

import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.actionbarsherlock.view.ContextMenu;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.androidquery.util.AQUtility;
import com.viewpagerindicator.TabPageIndicator;

import de.caldero.ProfileNavigation;
import de.caldero.R;
import de.caldero.cache.CalderoProvider;
import de.caldero.cache.JsonHelper;
import de.caldero.mapi.FaItem;
import de.caldero.mapi.FriendItem;
import de.caldero.misc.About;

import helper.JQuery;
import helper.neu.CalderoAdapter;
import helper.neu.CalderoAdapterSectioned;
import helper.neu.CalderoFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

import org.holoeverywhere.LayoutInflater;
import org.holoeverywhere.preference.PreferenceManager;
import org.holoeverywhere.widget.ListView;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles row taps for all three lists itself. The context-menu methods below tell the pages apart
 * by the pager's current item, not by the list view that was pressed.
 */
public class Friendslist extends CalderoFragment implements AdapterView.OnItemClickListener {
    SharedPreferences      settings;
    /**
     * Status icons shown at the right of each friend row. onCreate gives them bounds, which
     * setCompoundDrawables needs in order to draw them.
     */
    Drawable               iconOnline;
    Drawable               iconOffline;
    /**
     * Loaded from the same resource as iconOffline, so status 2 rows look the same as offline
     * rows.
     */
    Drawable               iconInactive;
    Drawable               iconInvisible;
    Drawable               iconDnd;
    Drawable               iconMobile;

    private ListView              listRequests;
    /**
     * Row index in the requests list that a context-menu action applies to. onItemClick stores it,
     * and onContextItemSelected replaces it when the menu supplies its own position. It also
     * indexes the friend adapters for context-menu actions on pages 1 and 2.
     */
    private int                   clickedPosition;
    private CalderoAdapter          adapterRequests;

    private ListView              listOnline;
    private CalderoAdapterSectioned adapterOnline;

    private ListView              listAll;
    private CalderoAdapterSectioned adapterAll;

    /**
     * Factory that records in the arguments which page opens first. onCreateView reads
     * "changeToFA": true opens the requests page and loads it, false opens the online page.
     */
    public static Friendslist newInstance( boolean changeToFA ) {
        Friendslist friends = new Friendslist();
        Bundle args = new Bundle();
        args.putBoolean( "changeToFA", changeToFA );
        friends.setArguments( args );
        return friends;
    }

    /**
     * Prepares the status icons, enables the options menu, records a page view and sets the action
     * bar title. The icons must be ready before any FriendAdapter row is drawn.
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        Resources res = getResources();
        iconOnline = res.getDrawable( R.drawable.k_online );
        iconOffline = res.getDrawable( R.drawable.k_offline );
        iconInactive = res.getDrawable( R.drawable.k_offline );
        iconInvisible = res.getDrawable( R.drawable.k_invisible );
        iconDnd = res.getDrawable( R.drawable.k_dnd );
        iconMobile = res.getDrawable( R.drawable.k_mobile );

        // One 20 dp square, converted to pixels, is used for every icon. On a screen with density
        // 2 that is 40 by 40 px. Without bounds, setCompoundDrawables would show nothing.
        Rect rect = new Rect( 0, 0, AQUtility.dip2pixel(
                getSupportActivity(), 20 ), AQUtility.dip2pixel( getSupportActivity(), 20 ) );
        iconOnline.setBounds( rect );
        iconOffline.setBounds( rect );
        iconInactive.setBounds( rect );
        iconInvisible.setBounds( rect );
        iconDnd.setBounds( rect );
        iconMobile.setBounds( rect );

        settings = PreferenceManager.getDefaultSharedPreferences( getSupportActivity() );

        // Needed so that onCreateOptionsMenu is called and the Search item is added.
        setHasOptionsMenu( true );
        JQuery.trackPageView( getActivity(), "main_Freunde" );

        getSupportActivity().getSupportActionBar().setTitle( R.string.header_friendslist );

    }

    /**
     * Inflates the pager layout and creates the three lists in code, because the pager adapter
     * adds and removes these exact list objects by reference.
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        setRootView( inflater.inflate( R.layout.friendslistvpnoheader, container, false ) );
        listOnline = new ListView( getActivity() );
        listOnline.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT ) );
        listAll = new ListView( getActivity() );
        listAll.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT ) );
        listAll.setFastScrollEnabled( true );
        listRequests = new ListView( getActivity() );
        listRequests.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT ) );
        listOnline.setCacheColorHint( Color.parseColor( "#FFFBF7" ) );
        listOnline.setDivider( getResources().getDrawable( R.drawable.dbbc8f ) );
        listOnline.setDividerHeight( 1 );
        listOnline.setFadingEdgeLength( 0 );
        listOnline.setOnItemClickListener( this );
        listOnline.setOnCreateContextMenuListener( this );
        listOnline.setFastScrollEnabled( true );
        // These view ids (online 0, requests 1, all 2) are not the pager positions (requests 0,
        // online 1, all 2). The code below tells the lists apart by object reference and by pager
        // position, never by these ids.
        listOnline.setId( 0 );
        registerForContextMenu( listOnline );

        listAll.setCacheColorHint( Color.parseColor( "#FFFBF7" ) );
        listAll.setDivider( getResources().getDrawable( R.drawable.dbbc8f ) );
        listAll.setDividerHeight( 1 );
        listAll.setFadingEdgeLength( 0 );
        listAll.setOnItemClickListener( this );
        listAll.setOnCreateContextMenuListener( this );
        listAll.setId( 2 );
        registerForContextMenu( listAll );

        listRequests.setCacheColorHint( Color.parseColor( "#FFFBF7" ) );
        listRequests.setDivider( getResources().getDrawable( R.drawable.dbbc8f ) );
        listRequests.setDividerHeight( 1 );
        listRequests.setFadingEdgeLength( 0 );
        listRequests.setOnItemClickListener( this );
        listRequests.setOnCreateContextMenuListener( this );
        listRequests.setId( 1 );
        registerForContextMenu( listRequests );

        // The tab indicator must be attached after the pager has its adapter, because it reads the
        // page count and titles from that adapter.
        final ViewPager pager = (ViewPager)aq.id( R.id.viewpager ).getView();
        final TabPageIndicator titleIndicator = (TabPageIndicator)aq.id( R.id.indicator )
                .getView();
        pager.setAdapter( new FriendsPagerAdapter() );
        titleIndicator.setViewPager( pager );

        // The tab strip and the shared textLoader view follow the selected page. All three pages
        // share the one loader text.
        pager.setOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged( int state ) {
            }

            @Override
            public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels ) {
            }

            @Override
            public void onPageSelected( int index ) {
                titleIndicator.setCurrentItem( index );
                // Page 0 reloads the requests from the server on every visit. Pages 1 and 2 only
                // decide whether the shared loader text stays visible.
                switch ( index ) {
                    case 0:
                        showRequests();
                        break;
                    case 1:
                        // The loader is shown only if the adapter exists and is empty. While
                        // adapterOnline is still null, before onActivityCreated, it is hidden.
                        if ( adapterOnline != null && adapterOnline.getCount() == 0 ) {
                            aq.id( R.id.textLoader ).visible();
                        } else {
                            aq.id( R.id.textLoader ).gone();
                        }
                        break;
                    case 2:
                        if ( adapterAll != null && adapterAll.getCount() == 0 ) {
                            aq.id( R.id.textLoader ).visible();
                        } else {
                            aq.id( R.id.textLoader ).gone();
                        }
                        break;
                }

            }
        } );

        // Choosing page 0 on a fresh pager is not a page change, so onPageSelected does not run.
        // showRequests is therefore called directly. Switching to page 1 does trigger the
        // listener.
        if ( getArguments().getBoolean( "changeToFA" ) ) {
            pager.setCurrentItem( 0 );
            showRequests();
        } else {
            pager.setCurrentItem( 1 );
        }

        return getRootView();
    }

    /**
     * Creates the three adapters and requests the complete friend list. The adapters are bound to
     * their lists at the end, whatever the response is.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState ) {
        // Both formats are captured by the request adapter and passed into every FaItem, so date
        // formatting happens per row.
        final SimpleDateFormat sdf = new SimpleDateFormat(
                "dd.MM.yyyy - HH:mm" );
        final SimpleDateFormat dateDay = new SimpleDateFormat( "dd.MM.yyyy" );

        final JQuery listAq = new JQuery( getSupportActivity() );
        adapterAll = new FriendAdapter( listAq );
        adapterOnline = new FriendAdapter( listAq );
        // Anonymous adapter for page 0. Every row is rebuilt from the request JSON at that
        // position each time getView is called.
        adapterRequests = new CalderoAdapter() {
            @Override
            public View getView( int position, View convertView, ViewGroup parent ) {
                View v = convertView;

                if ( v == null ) {
                    // Inflates a new row only when there is no row to recycle. Both adapter kinds
                    // use the same layout with a letter header.
                    v = getActivity().getLayoutInflater().inflate( R.layout.frienditemwithheader, null );
                }

                // Zeile befuellen
                try {
                    // Wraps the raw request JSON. getHeader and getFooter return HTML, which
                    // Html.fromHtml renders. The reason text and the footer are joined with a line
                    // break.
                    FaItem request = new FaItem( sdf, dateDay, getItem( position ) );

                    JQuery aq = listAq.recycle( v );

                    aq.id( R.id.icon ).imgSquare( request.userpic );
                    aq.id( R.id.toptext ).text( Html.fromHtml( request.getHeader() ) );
                    aq.id( R.id.bottomtext )
                            .text( Html.fromHtml( request.reason + "<br>" + request.getFooter() ) );
                    
                } catch ( Exception e ) {
                    // Any parsing or binding error is logged, and the row is returned unchanged,
                    // possibly still showing a recycled row's old content.
                    JQuery.e( "CALDERO!", "", e );
                }
                return v;
            }
        };

        // Tells the user that loading is in progress until the friend request answers. onSuccess
        // hides it again.
        aq.id( R.id.textLoader ).visible().text( R.string.loadingdata );
        // page=-1 together with showOffline and showAll asks for the complete list in one
        // response. Both the online and the all adapters are filled from this single result.
        aq.http_get( "friends?page=-1&showOffline=1&showAll=1", new AjaxJsonCallback() {
            @Override
            public void onSuccess( JSONObject json ) {
                aq.id( R.id.textLoader ).gone();
                try {
                    // Without "buddiesSel" nothing is filled. The loader stays hidden, and an
                    // empty page 1 or 2 then shows it again through onPageSelected.
                    if ( json.has( "buddiesSel" ) ) {
                        JsonHelper.getInstance();
                        // A totalSize of zero puts the no-entries text in the shared loader view
                        // instead of filling any list.
                        if ( json.getInt( "totalSize" ) == 0 ) {
                            aq.id( R.id.textLoader ).visible()
                                    .text( R.string.guestbooklist_noentries );
                        } else {
                            JSONObject friends = json.getJSONObject( "buddiesSel" );
                            // One ContentValues slot per key of buddiesSel. The loop fills each
                            // slot exactly once, so counter ends at friends.length(). If a
                            // JSONException stops the loop early, bulkInsert is never reached.
                            ContentValues[] content = new ContentValues[ friends.length() ];
                            int counter = 0;
                            ArrayList<String> userlist = new ArrayList<String>();
                            ArrayList<String> userlistOnline = new ArrayList<String>();
                            for ( Iterator<?> it = friends.keys(); it.hasNext(); ) {
                                JSONObject friend = friends.getJSONObject( it.next().toString() );
                                adapterAll.add( friend );
                                userlist.add( friend.getString( "username" ) );
                                // Compares the status as text. A friend whose status prints as
                                // "[0]" goes only to the all list. Any other status, for example
                                // "[1]", also adds the friend to the online list and its username
                                // list.
                                if ( !friend.get( "status" ).toString().equals( "[0]" ) ) {
                                    adapterOnline.add( friend );
                                    userlistOnline.add( friend.getString( "username" ) );
                                }

                                // Each row written to the provider holds only the username, under
                                // the column profile_name.
                                content[ counter ] = new ContentValues();
                                content[ counter++ ].put( "profile_name", friend.getString( "username" ) );
                            }
                            // All usernames are written to the friends content URI in one call,
                            // after the loop has filled every slot.
                            getActivity().getContentResolver().bulkInsert( CalderoProvider.getContentUriFriends(), content );
                            // Sorting happens after all additions. FriendAdapter's first-letter
                            // headers compare each row with the one before it, so the letter
                            // groups depend on this order.
                            adapterAll.sortByName();
                            adapterOnline.sortByName();
                            // The username lists were collected in JSON key order, before sorting,
                            // so their order can differ from the adapters' row order.
                            adapterAll.setBuddies( userlist );
                            adapterOnline.setBuddies( userlistOnline );
                        }
                    }
                } catch ( JSONException e ) {
                }
            }
        } );
        // Binding happens right after the request call, before its onSuccess runs. The lists start
        // out empty, and the same adapter objects receive the rows later.
        aq.id( listAll ).adapter( adapterAll );
        aq.id( listOnline ).adapter( adapterOnline );
        aq.id( listRequests ).adapter( adapterRequests );
        super.onActivityCreated( savedInstanceState );
    }

    @Override
    public void processData( int action, JSONObject json ) throws JSONException {
    }

    /**
     * Clears whatever items the menu already holds and adds a single Search item with id 10.
     * onOptionsItemSelected matches that id.
     */
    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater inflater ) {
        menu.clear();
        menu.add( 0, 10, 0, "Search" ).setIcon( R.drawable.ic_menu_search )
                .setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        super.onCreateOptionsMenu( menu, inflater );
    }

    /**
     * Only id 10 has an action, which opens the activity's search.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch ( item.getItemId() ) {
            case 10:
                getSupportActivity().onSearchRequested();
                break;
        }

        // Returns true for every item, including unknown ids, so the selection is always treated
        // as handled here.
        return true;
    }

    /**
     * Serves the three prebuilt lists as the pager's pages. The same list objects are added and
     * removed again, not recreated.
     */
    private class FriendsPagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            // Fixed at three pages, matching the three lists and the three branches in
            // instantiateItem and getPageTitle.
            return 3;
        }

        /**
         * Position 0 is requests, 1 is online, and anything else is the all list. The list view
         * itself is returned as the page key.
         */
        @Override
        public Object instantiateItem( ViewGroup collection, int position ) {
            ListView view;
            if ( position == 0 ) {
                // Adds the list to the pager container. destroyItem removes the same object, so a
                // later instantiateItem can add it again.
                collection.addView( listRequests, 0 );
                view = listRequests;
            } else if ( position == 1 ) {
                collection.addView( listOnline, 0 );
                view = listOnline;
            } else {
                collection.addView( listAll, 0 );
                view = listAll;
            }
            return view;
        }

        @Override
        public void destroyItem( ViewGroup collection, int position, Object view ) {
            collection.removeView( (ListView)view );
        }

        /**
         * Works because instantiateItem returns the view itself as the page object.
         */
        @Override
        public boolean isViewFromObject( View view, Object object ) {
            return view == object;
        }

        /**
         * Returns no pager state, so restoreState has nothing to read.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState( Parcelable arg0, ClassLoader arg1 ) {
        }

        /**
         * Titles for the tab indicator, in the same position order as instantiateItem.
         */
        @Override
        public String getPageTitle( int position ) {
            return ( position == 0 ) ? getString( R.string.friendslist_friendrequests )
                    : ( ( position == 1 ) ? getString( R.string.status_online )
                            : getString( R.string.friendslist_all ) );
        }
    }

    /**
     * Reloads the pending requests into adapterRequests and shows the loading text while the call
     * runs.
     */
    private void showRequests() {
        aq.id( R.id.textLoader ).visible().text( R.string.loadingdata );
        aq.progress( R.id.textLoader ).http_get( "friends/requests",
                new AjaxJsonCallback() {
                    @Override
                    public void onSuccess( JSONObject json ) {
                        // Clears the old entries before parsing. If the JSON is malformed the list
                        // stays empty, and notifyDataSetChanged still runs.
                        adapterRequests.clear();
                        try {
                            // Only an object under "requests" holds entries, one per key. Any
                            // other value, such as an array, shows the no-entries text. A missing
                            // key throws and is caught silently.
                            if ( json.get( "requests" ) instanceof JSONObject ) {
                                aq.id( R.id.textLoader ).gone();
                                JSONObject friends = json.getJSONObject( "requests" );
                                for ( Iterator<?> it = friends.keys(); it.hasNext(); ) {
                                    JSONObject friend = friends.getJSONObject( it.next().toString() );
                                    adapterRequests.add( friend );
                                }
                            } else {
                                aq.id( R.id.textLoader ).visible().text( R.string.guestbooklist_noentries );
                            }
                        } catch ( JSONException e ) {
                        }
                        // Refreshes page 0 once, after the whole response has been handled.
                        adapterRequests.notifyDataSetChanged();
                    }
                } );
    }

    /**
     * Tapping a request opens its context menu. Tapping a friend opens that friend's profile,
     * reading the username from the adapter of the tapped list.
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
        // Stores the position first, because the context menu actions read clickedPosition when no
        // menu info is supplied.
        if ( parent == listRequests ) {
            clickedPosition = position;
            parent.showContextMenuForChild( view );
        } else if ( parent == listOnline ) {
            try {

                Intent intentData = new Intent( getSupportActivity(), ProfileNavigation.class );

                intentData.putExtra( "username", adapterOnline
                        .getItem( position ).getString( "username" ) );

                startActivity( intentData );
            } catch ( JSONException e ) {
                JQuery.e( e );
            }
        } else {
            // Any other list is listAll, so the position indexes adapterAll.
            try {

                Intent intentData = new Intent( getSupportActivity(), ProfileNavigation.class );

                intentData.putExtra( "username", adapterAll.getItem( position ).getString( "username" ) );

                startActivity( intentData );
            } catch ( JSONException e ) {
                JQuery.e( e );
            }
        }
    }

    /**
     * All items use item id 0. The group id carries the current pager page (0, 1 or 2), and
     * onContextItemSelected tells the actions apart by comparing titles.
     */
    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo ) {
        super.onCreateContextMenu( menu, v, menuInfo );
        // Removes any header title, so the menu shows only the actions.
        menu.setHeaderTitle( null );
        ViewPager pager = ( (ViewPager)aq.id( R.id.viewpager ).getView() );
        // The page is read from the pager, not from the list that was pressed. Requests get
        // profile, accept and reject. Both friend pages get message, mail and guestbook.
        if ( pager.getCurrentItem() == 0 ) {
            menu.add( 0, 0, 0, getString( R.string.notifications_openprofile ) );
            menu.add( 0, 0, 0, getString( R.string.notifications_acceptfa ) );
            menu.add( 0, 0, 0, getString( R.string.notifications_rejectfa ) );
        } else if ( pager.getCurrentItem() == 1 ) {
            menu.add( 1, 0, 0, getString( R.string.friendslist_newmessage ) );
            menu.add( 1, 0, 0, getString( R.string.friendslist_newmail ) );
            menu.add( 1, 0, 0, getString( R.string.friendslist_newguestbook ) );
        } else {
            menu.add( 2, 0, 0, getString( R.string.friendslist_newmessage ) );
            menu.add( 2, 0, 0, getString( R.string.friendslist_newmail ) );
            menu.add( 2, 0, 0, getString( R.string.friendslist_newguestbook ) );
        }
    }

    /**
     * Finds the row from the menu's group and position, then runs the action whose title matches.
     * Returns true in every case.
     */
    @Override
    public boolean onContextItemSelected( MenuItem item ) {
        android.view.ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        // When menu info is present, its position replaces the one stored by onItemClick.
        if ( menuInfo != null ) {
            clickedPosition = ( (AdapterView.AdapterContextMenuInfo)menuInfo ).position;
        }
        try {
            // Group 0 means the requests page. Request JSON keeps the username inside a nested
            // "vcard" object, while friend JSON has it at the top level.
            if ( item.getGroupId() == 0 ) {
                // Final so that the accept and reject callbacks can use it after this method
                // returns.
                final String username = adapterRequests.getItem( clickedPosition ).getJSONObject( "vcard" ).getString( "username" );
                if ( item.getTitle().equals( getString( R.string.notifications_openprofile ) ) ) {
                    Intent intentData = new Intent( getSupportActivity(), ProfileNavigation.class );

                    intentData.putExtra( "username", username );

                    startActivity( intentData );
                } else if ( item.getTitle().equals( getString( R.string.notifications_acceptfa ) ) ) {
                    // The accept and reject actions are GET requests on a path built as the
                    // username followed by "/acceptRequest" or "/rejectRequest".
                    aq.http_get( username + "/acceptRequest", new AjaxJsonCallback() {
                        @Override
                        public void onSuccess( JSONObject json ) {
                            try {
                                Toast.makeText( getSupportActivity(),
                                        getString( R.string.notifications_farequest ),
                                        Toast.LENGTH_LONG ).show();
                                // On success, shows a toast and removes the handled request from
                                // adapterRequests by username.
                                adapterRequests.delete( username, CalderoAdapter.CounterType.FRIENDSREQUEST );
                            } catch ( JSONException e ) {
                            }
                        }
                    } );

                } else if ( item.getTitle().equals( getString( R.string.notifications_rejectfa ) ) ) {
                    aq.http_get( username + "/rejectRequest", new AjaxJsonCallback() {
                        @Override
                        public void onSuccess( JSONObject json ) {
                            try {
                                Toast.makeText( getSupportActivity(),
                                        getString( R.string.notifications_farejected ),
                                        Toast.LENGTH_LONG ).show();
                                adapterRequests.delete( username, CalderoAdapter.CounterType.FRIENDSREQUEST );
                            } catch ( JSONException e ) {
                            }
                        }
                    } );
                }
            } else if ( item.getGroupId() == 2 ) {
                // Group 2 is the all page, so clickedPosition indexes adapterAll.
                String username = adapterAll.getItem( clickedPosition ).getString( "username" );

                if ( item.getTitle().equals( getString( R.string.friendslist_newmessage ) ) ) {
                    // Each compose action starts the About activity with the same extras: "modus"
                    // names the kind (message, mail or guestbook) and "receiver" the username.
                    startActivity( new Intent( getSupportActivity(), About.class )
                            .putExtra( "modus", "message" )
                            .putExtra( "receiver", username ) );
                } else if ( item.getTitle().equals( getString( R.string.friendslist_newmail ) ) ) {
                    startActivity( new Intent( getSupportActivity(), About.class )
                            .putExtra( "modus", "mail" )
                            .putExtra( "receiver", username ) );
                } else if ( item.getTitle().equals( getString( R.string.friendslist_newguestbook ) ) ) {
                    startActivity( new Intent( getSupportActivity(), About.class )
                            .putExtra( "modus", "guestbook" )
                            .putExtra( "receiver", username ) );
                }
            } else {
                // The remaining group, 1, is the online page, which uses adapterOnline with the
                // same three actions.
                String username = adapterOnline.getItem( clickedPosition ).getString( "username" );

                if ( item.getTitle().equals( getString( R.string.friendslist_newmessage ) ) ) {
                    startActivity( new Intent( getSupportActivity(), About.class )
                            .putExtra( "modus", "message" )
                            .putExtra( "receiver", username ) );
                } else if ( item.getTitle().equals( getString( R.string.friendslist_newmail ) ) ) {
                    startActivity( new Intent( getSupportActivity(), About.class )
                            .putExtra( "modus", "mail" )
                            .putExtra( "receiver", username ) );
                } else if ( item.getTitle().equals( getString( R.string.friendslist_newguestbook ) ) ) {
                    startActivity( new Intent( getSupportActivity(), About.class )
                            .putExtra( "modus", "guestbook" )
                            .putExtra( "receiver", username ) );
                }
            }
        } catch ( JSONException e ) {
            JQuery.e( e );
        }
        return true;
    }

    /**
     * Row adapter shared by the online and the all lists. Each row shows a picture, a header, the
     * city with a status icon, and a letter header where a new first letter begins.
     */
    class FriendAdapter extends CalderoAdapterSectioned {

        /**
         * Row-binding helper passed in from onActivityCreated. It is recycled onto each row view
         * before any field is set.
         */
        private JQuery aq;

        FriendAdapter( JQuery aq ) {
            this.aq = aq;
        }

        /**
         * Builds one friend row. Any exception inside leaves the row as it was and is logged.
         */
        @Override
        public View getView( int position, View convertView, ViewGroup parent ) {
            View v = convertView;

            // Zeile erstellen, aber nur wenn wirklich nicht vorhanden
            if ( v == null ) {
                // Inflates a new row only when none can be reused. Otherwise every field below is
                // overwritten, the header included.
                v = getActivity().getLayoutInflater().inflate( R.layout.frienditemwithheader, null );
            }

            // Zeile befuellen
            try {
                // Wraps the row's JSON. Its vcard fields feed the picture, the header, the city
                // and the status.
                FriendItem friend = new FriendItem( getItem( position ) );

                JQuery aq = this.aq.recycle( v );

                aq.id( R.id.icon ).imgSquare( friend.vcard_userpic );
                aq.id( R.id.toptext ).text( Html.fromHtml( friend.getHeader() ) );
                // noinspection deprecation
                aq.id( R.id.bottomtext ).text( Html.fromHtml( getString( R.string.friendslist_from )
                        + " "
                                + friend.vcard_city ) );

                // Maps the numeric status to an icon at the right of the bottom text: 0 offline, 1
                // online, 2 inactive, 3 do not disturb, 4 invisible, 5 mobile. Any other value
                // falls back to the offline icon.
                switch ( friend.vcard_status ) {
                    case 0:
                        aq.id( R.id.bottomtext ).getTextView().setCompoundDrawables( /* image left */
                                null, /* image top */
                                null, /* image right */
                                iconOffline, /* image bottom */
                                null );
                        break;

                    case 1:
                        aq.id( R.id.bottomtext ).getTextView().setCompoundDrawables( /* image left */
                                null, /* image top */
                                null, /* image right */
                                iconOnline, /* image bottom */
                                null );
                        break;
                    case 2:
                        aq.id( R.id.bottomtext ).getTextView().setCompoundDrawables( /* image left */
                                null, /* image top */
                                null, /* image right */
                                iconInactive, /* image bottom */
                                null );
                        break;
                    case 3:
                        aq.id( R.id.bottomtext ).getTextView().setCompoundDrawables( /* image left */
                                null, /* image top */
                                null, /* image right */
                                iconDnd, /* image bottom */
                                null );
                        break;
                    case 4:
                        aq.id( R.id.bottomtext ).getTextView().setCompoundDrawables( /* image left */
                                null, /* image top */
                                null, /* image right */
                                iconInvisible, /* image bottom */
                                null );
                        break;
                    case 5:
                        aq.id( R.id.bottomtext ).getTextView().setCompoundDrawables( /* image left */
                                null, /* image top */
                                null, /* image right */
                                iconMobile, /* image bottom */
                                null );
                        break;
                    default:
                        aq.id( R.id.bottomtext ).getTextView().setCompoundDrawables( /* image left */
                                null, /* image top */
                                null, /* image right */
                                iconOffline, /* image bottom */
                                null );
                }

                // Teilt die Freundesliste nach dem Anfangsbuchstaben
                if ( adapterAll.getCount() > 0
                        &&
                        ( position == 0 || ( position == adapterAll
                                .getCount() - 1 && !friend.vcard_username.substring( 0, 1 ).toUpperCase()
                                .equals( getItem( position - 1 ).getString( "username" ).substring( 0, 1 )
                                        .toUpperCase() ) ) ) ) {
                    // Both branches decide the header using adapterAll's count, even when this
                    // adapter is adapterOnline. While that count is above zero, a row shows its
                    // upper-cased first letter at position 0 or where the letter differs from the
                    // previous row's "username". For example, anna, Ben and bob give "A" at 0, "B"
                    // at 1 and no header at 2.
                    aq.id( R.id.header ).visible().text( friend.vcard_username.substring( 0, 1 ).toUpperCase() );
                } else if ( position > 0
                        && position < adapterAll.getCount() - 1
                        && !friend.vcard_username.substring( 0, 1 ).toUpperCase()
                        .equals( getItem( position - 1 ).getString( "username" ).substring( 0, 1 )
                                .toUpperCase() ) ) {
                    // This covers the middle rows, strictly between the first and the last index
                    // of adapterAll.
                    aq.id( R.id.header ).visible().text( friend.vcard_username.substring( 0, 1 ).toUpperCase() );
                } else {
                    // Hidden when the letter repeats, when adapterAll is empty, or when the
                    // position lies past adapterAll's last index.
                    aq.id( R.id.header ).gone();
                }

            } catch ( Exception e ) {
                // A username with no first character makes substring throw. The exception lands
                // here, and the row keeps its recycled header state.
                JQuery.e( "CALDERO!", "", e );
            }
            return v;
        }
    }
}
