package com.vallezo.informer.inventorymanagement.ui;

import android.content.Context;

/**
 * The framework's {@link com.vallezo.informer.tools.ui.SimpleDividerItemDecoration}, under the name
 * this package uses.
 */
public class SimpleDividerItemDecoration extends com.vallezo.informer.tools.ui.SimpleDividerItemDecoration {

    public SimpleDividerItemDecoration(Context context) {
        super(context);
    }
}
