/*
 * Gives an AppCompatActivity a LocalClientQueue so that attached listeners receive an
 * InformerClient once one is supplied. onInformerResume hands the client to the queue.
 * attachListener queues a runnable under a per-listener tag, and that runnable calls the
 * listener's onInformerResume with the client. detachListener cancels everything queued under the
 * same tag.
 */
package com.vallezo.informer.inventorymanagement.utility;

import android.support.v7.app.AppCompatActivity;

import com.vallezo.informer.InformerActivity2;
import com.vallezo.informer.event.InformerEventListener;
import com.vallezo.informer.service.InformerClient;
import com.vallezo.informer.tools.util.InformerClientSource;
import com.vallezo.informer.tools.util.InformerListActAbs;
import com.vallezo.informer.tools.util.InformerQueueProvider;
import com.vallezo.informer.tools.util.InformerRunnable;
import com.vallezo.informer.tools.util.LocalClientQueue;

/**
 * Makes an extended {@link android.app.Activity} class that wraps around an
 * AppCompatActivity
 */
public class InformerAppCompatActivity extends AppCompatActivity
    implements InformerActivity2,
        InformerQueueProvider, InformerClientSource {

  private final LocalClientQueue mQueue = new LocalClientQueue();

  @Override
  public void onInformerBound(InformerClient client) {}

  @Override
  public void onInformerResume(InformerClient client) {
    getClientQueue().setClient(client);
  }

  @Override
  public LocalClientQueue getClientQueue() {
    return mQueue;
  }

  /**
   * The tag depends only on the listener's hashCode, so attach and detach for one listener build
   * the same tag. Two listeners with equal hash codes would share a tag, and detaching either
   * would cancel both.
   */
  private String getQueueTagForBind(final InformerClientListener listener) {
    return InformerListActAbs.class.getSimpleName() + "_bind_" + listener.hashCode();
  }

  @Override
  public void attachListener(final InformerClientListener listener) {
    getClientQueue()
        .runWhenReady(
            LocalClientQueue.Policy.QUEUE_ONE,
            getQueueTagForBind(listener),
            new InformerRunnable() {
              @Override
              public void run(InformerClient client) {
                listener.onInformerResume(client);
              }
            });
  }

  @Override
  public void detachListener(final InformerClientListener listener) {
    getClientQueue().cancelAll(getQueueTagForBind(listener));
  }

  @Override
  public InformerEventListener[] getEventListeners() {
    // A new empty array is returned on every call, so this activity reports no event listeners.
    return new InformerEventListener[0];
  }
}
