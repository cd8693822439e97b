/*
 * Keeps feed entries in a list ordered by timestamp, newest first, plus paging and counter fields
 * that are set from outside. addItem places each new item by scanning for the first older entry,
 * so the list stays sorted whatever order items arrive in.
 */
package de.caldero.mapi;

import java.util.ArrayList;

public class FeedHolder {

    private ArrayList<FeedItem> feeditems = new ArrayList<FeedItem>();
    public String ccode;

    public int page;
    public int maxPage;

    public int ticker_count;
    public int ib_buddies;
    public int ib_gb;
    public int ib_messages_recv;
    public int ib_messages_spam;
    public int ib_blog;
    public int ib_mails_recv;
    public int ib_mails_spam;

    public FeedHolder() {}

    public void addItem(FeedItem feeditem) {
        if (this.getSize() != 0)
            orderedInsert(feeditem);
        else
            feeditems.add(feeditem);
    }

    public FeedItem getItem(int i) {
        return feeditems.get(i);
    }

    public void removeItem(int i){
        feeditems.remove(i);
    }

    public int getSize() {
        return feeditems.size();
    }

    public void orderedInsert(FeedItem feeditem) {
        int newPos = 0;
        for (int i = 0; i < this.getSize(); i++) {
            // Stops at the first entry strictly older than the new one, and equal timestamps go
            // after existing ones. With timestamps [30, 20, 10], a new 20 gets position 2. If
            // nothing is older, newPos ends at the size and the item is appended.
            if (feeditems.get(i).timestamp < feeditem.timestamp) {
                newPos = i;
                break;
            } else
                newPos = this.getSize();
        }
        feeditems.add(newPos, feeditem);
    }

}
