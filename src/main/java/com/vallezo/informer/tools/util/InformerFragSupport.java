/*
 * Fragment base that borrows the hosting activity's LocalClientQueue when attached. If the
 * activity is also an InformerClientSource, the fragment registers itself as a listener so its
 * onInformerResume, empty here for subclasses to override, receives the client, and unregisters in
 * onDestroy.
 */
package com.vallezo.informer.tools.util;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.vallezo.informer.Constants;
import com.vallezo.informer.service.InformerClient;

import org.slf4j.Logger;

public abstract
class InformerFragSupport
extends Fragment
implements InformerQueueProvider
         , InformerClientSource.InformerClientListener
{
  public static final Logger LOGGER = Constants.INFORMER_APP_LOGGER;
  
  @Override
  public void onInformerResume( InformerClient client ){ }

  /**
   * Null until onAttach runs, so getClientQueue returns null before the fragment is attached.
   */
  private LocalClientQueue mQueue;
  
  @Override
  public LocalClientQueue getClientQueue()
  {
    return mQueue;
  }
  
  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);
    
    // Fails fast when the host activity cannot supply a queue.
    if(!( activity instanceof InformerQueueProvider))
      throw new RuntimeException
      ( "This Fragment can only bind to an Activity which implements "
      + InformerQueueProvider.class.getName()
      );
    
    mQueue = ((InformerQueueProvider) activity).getClientQueue();
    
    if(activity instanceof InformerClientSource)
      ((InformerClientSource) activity).attachListener(this);
  } // onAttach(Activity)

  @Override
  public void onDestroy()
  {
    FragmentActivity activity = getActivity();
    // getActivity may already be null by destroy time, in which case no detach is attempted.
    if(null != activity && activity instanceof InformerClientSource)
      ((InformerClientSource) activity).detachListener(this);
    super.onDestroy();
  } // onDestroy()
} // class
