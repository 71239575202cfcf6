package com.vallezo.informer.tools.task;

import android.support.v4.app.LoaderManager;

/**
 * Loader callbacks of an {@link InformerLoader}, whose data is the {@link TaskResults} of a load.
 */
public interface InformerLoaderCallbacks<T> extends LoaderManager.LoaderCallbacks<TaskResults<T>> {
}
