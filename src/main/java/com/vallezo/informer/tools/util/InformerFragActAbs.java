/*
 * Base activity that owns one LocalClientQueue and shares it with its fragments through
 * getClientQueue. When the service client resumes, it is handed to the queue; attachListener
 * queues a task under a tag built from the listener so that listener's onInformerResume runs once
 * a client is ready, and detachListener cancels tasks under that same tag.
 */
package com.vallezo.informer.tools.util;

import android.support.v4.app.FragmentActivity;

import com.vallezo.informer.InformerActivity2;
import com.vallezo.informer.event.InformerEventListener;
import com.vallezo.informer.service.InformerClient;

public abstract
class InformerFragActAbs
extends FragmentActivity
implements InformerActivity2, InformerQueueProvider, InformerClientSource
{
  private LocalClientQueue mQueue = new LocalClientQueue();
  
	@Override
	public void onInformerBound( InformerClient ic ){ }

	@Override
	public void onInformerResume( InformerClient ic )
	{ 
	  getClientQueue().setClient(ic);
	}

	/**
	 * Returns an empty array, never null, so callers can iterate without a check.
	 */
	@Override public InformerEventListener[] getEventListeners(){ return new InformerEventListener[0]; }
  
  @Override
  public LocalClientQueue getClientQueue()
  {
    return mQueue;
  }
  
  protected String getQueueTagForBind(InformerClientSource.InformerClientListener listener)
  {
    // A listener with hash code 12345 gets the tag "InformerFragActAbs_bind_12345"; because the
    // tag depends only on the listener, attach and detach match each other.
    return InformerFragActAbs.class.getSimpleName() + "_bind_" + listener.hashCode();
  }
  
  @Override
  public void attachListener(final InformerClientSource.InformerClientListener listener)
  {
    getClientQueue().runWhenReady
    ( LocalClientQueue.Policy.QUEUE_ONE
    , getQueueTagForBind(listener)
    , new InformerRunnable()
      { @Override
        public void run(InformerClient client)
        { listener.onInformerResume(client);
        }
      }
    );
  }

  @Override
  public void detachListener(InformerClientSource.InformerClientListener listener)
  {
    getClientQueue().cancelAll(getQueueTagForBind(listener));
  }
}
