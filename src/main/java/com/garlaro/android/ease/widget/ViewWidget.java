package com.garlaro.android.ease.widget;

import android.widget.BaseAdapter;

/**
 * A widget of a screen: a view whose margins the screen description sets.
 */
public interface ViewWidget {

    /** A list adapter that manages widgets as its rows. */
    interface ManagingListViewAdapter {
    }

    void setManagedByAdapter(BaseAdapter adapter, ManagingListViewAdapter managedBy);

    /** Sets margins in pixels; a negative value leaves that side as it is. */
    void setMargins(int left, int top, int right, int bottom);

    void setDisableBottomMargin(boolean disabled);

    void setDisableTopMargin(boolean disabled);

    void setDisableLeftMargin(boolean disabled);

    void setDisableRightMargin(boolean disabled);
}
