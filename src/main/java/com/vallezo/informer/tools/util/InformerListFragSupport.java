/*
 * ListFragment counterpart of the fragment base, binding to the host activity in onActivityCreated
 * instead of onAttach. It takes the activity's LocalClientQueue, registers as a client listener
 * when the activity is an InformerClientSource, and detaches in onDestroy. It also lets callers
 * replace the default list item click handling with their own AdapterView listener.
 */
package com.vallezo.informer.tools.util;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.vallezo.informer.Constants;
import com.vallezo.informer.service.InformerClient;

import org.slf4j.Logger;

public abstract class InformerListFragSupport extends ListFragment implements InformerQueueProvider, InformerClientSource.InformerClientListener
{
  public static final Logger LOGGER = Constants.INFORMER_APP_LOGGER;
  @Override public void onInformerResume(InformerClient client ){}

  /**
   * When set, receives list item clicks instead of ListFragment's default handling; null restores
   * the default.
   */
  private AdapterView.OnItemClickListener mListenerOverride;
  
  /**
   * Null until onActivityCreated, so getClientQueue returns null before the host activity has been
   * created.
   */
  private LocalClientQueue mQueue; 
 
  public void setListItemClickListener(AdapterView.OnItemClickListener listener)
  {
    mListenerOverride = listener;
  }

  @Override
  public void onListItemClick(ListView listView,
                              View v,
                              int position,
                              long id
  )
  {
    // The override receives the same list view, row view, position and id; the superclass handler
    // is not called in that case.
    if(null != mListenerOverride)
      mListenerOverride.onItemClick(listView, v, position, id);
    else super.onListItemClick(listView, v, position, id);
  }

  @Override
  public LocalClientQueue getClientQueue()
  {
    return mQueue;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState)
  {
    super.onActivityCreated(savedInstanceState);

    FragmentActivity act = getActivity();

    // The host activity must provide a queue, otherwise a RuntimeException is thrown here.
    if(!(act instanceof InformerQueueProvider))
      throw new RuntimeException
          ( "This Fragment can only bind to an Activity which implements "
            + InformerQueueProvider.class.getName()
      );

    mQueue = ((InformerQueueProvider) act).getClientQueue();

    // Listener registration is optional; a host that only provides a queue still works.
    if(act instanceof InformerClientSource)
      ((InformerClientSource) act).attachListener(this);
  } // onActivityCreated(Bundle)

  @Override
  public void onDestroy()
  {
    FragmentActivity activity = getActivity();
    // getActivity can already be null by the time onDestroy runs; detachment is then skipped.
    if(null != activity && activity instanceof InformerClientSource)
      ((InformerClientSource) activity).detachListener(this);
    super.onDestroy();
  } // onDestroy
} // Class definition
