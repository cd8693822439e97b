/*
 * A ListView subclass with a single constructor that passes the context through.
 */
package de.caldero.misc;

import android.content.Context;
import android.widget.ListView;

public class MenuListView extends ListView {

    public MenuListView(Context context) {
        super(context);
    }
}
