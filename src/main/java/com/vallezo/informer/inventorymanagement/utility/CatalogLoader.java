/*
 * Base loader for catalog data that reloads when catalog rows are created, updated or removed. It
 * declares the broadcast actions and the catalog-directory MIME type that trigger a reload, and
 * subclasses supply the loading itself.
 */
package com.vallezo.informer.inventorymanagement.utility;

import android.content.Context;
import android.content.IntentFilter;

import com.vallezo.informer.event.MimeTypes;
import com.vallezo.informer.tools.task.InformerLoader;

public abstract class CatalogLoader<T> extends InformerLoader<T>
{
	public CatalogLoader(Context context)
	{
		super(context);
	}

	@Override
	protected IntentFilter getReloadIntentFilter() throws IntentFilter.MalformedMimeTypeException
	{
		IntentFilter filter = new IntentFilter();
		filter.addAction("vnd.com.vallezo.informer.CREATED");
		filter.addAction("vnd.com.vallezo.informer.UPDATED");
		filter.addAction("vnd.com.vallezo.informer.REMOVED");
		// With a data type in the filter, a broadcast matches only when it also carries a MIME
		// type that matches the catalog-directory type.
		filter.addDataType(MimeTypes.forAnyCatalogDir());
		return filter;
	}
}
