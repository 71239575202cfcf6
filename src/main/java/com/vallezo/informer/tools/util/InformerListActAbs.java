package com.vallezo.informer.tools.util;

import android.app.ListActivity;

/**
 * Base of the framework's list activities.
 */
public abstract class InformerListActAbs extends ListActivity {
}
