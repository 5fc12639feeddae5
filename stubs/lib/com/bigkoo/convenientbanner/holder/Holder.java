// Stand-in for ConvenientBanner's page holder (com.bigkoo.convenientbanner.holder): makes the view
// of one banner page and fills it with that page's item.
package com.bigkoo.convenientbanner.holder;

import android.content.Context;
import android.view.View;

public interface Holder<T> {

    /** The page's view, made once per page. */
    View createView(Context context);

    /** Shows the item at position in the view createView made. */
    void updateUI(Context context, int position, T data);
}
