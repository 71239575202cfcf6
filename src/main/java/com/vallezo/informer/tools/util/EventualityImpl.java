/*
 * Holds a single value that arrives later, acting both as an observable and as a blocking future.
 * The constructor registers an internal observer, so every value change pushed through setValue is
 * copied into mValue, wakes threads blocked in get, and, when non-null, posts each queued
 * MainThreadCallback to the main looper. request either posts its callback at once or queues it
 * until a value exists. cancel flags the instance and wakes waiters. All shared state (mValue,
 * mQueue, isCancelled) is written under this instance's monitor.
 */
package com.vallezo.informer.tools.util;

import android.os.Handler;
import android.os.Looper;

import com.vallezo.informer.tools.task.MainThreadCallback;

import java.util.Deque;
import java.util.LinkedList;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class EventualityImpl<T>
extends ObservableImpl<T>
implements Eventuality<T>
{
  /**
   * Carries the value captured at post time, so the callback sees that value even if mValue
   * changes before the main thread runs it.
   */
  private static class CallbackRunnable<T>
  implements Runnable
  {

    private final MainThreadCallback<T> callback;
    private final T value;

    CallbackRunnable(final MainThreadCallback<T> callback, final T value)
    {
      this.callback = callback;
      this.value = value;
    }

    @Override
    public void run()
    {
      callback.callback(value);
    }
  } // CallbackRunnable

  /**
   * Callbacks waiting for the first non-null value; added and drained only while holding this
   * instance's monitor.
   */
  protected final Deque<MainThreadCallback<T>> mQueue = new LinkedList<MainThreadCallback<T>>();
  protected T mValue;
  private final Handler mMainThreadHandler = new Handler(Looper.getMainLooper());
  private boolean
    isCancelled = false;

  public EventualityImpl()
  {
    // ObservableImpl calls a newly registered observer once at once with its current value (null
    // here), then again on each changed setValue.
    this.registerObserver(new Observer<T>()
    {
      @Override
      public void onValueUpdated(final T newValue)
      {
        synchronized(EventualityImpl.this)
        {
          mValue = newValue;
          // Wakes blocked get calls even for null, so they can re-check cancellation.
          EventualityImpl.this.notifyAll();
          if( null != mValue)
          {
            // Deliver the value to every queued callback on the main thread
            MainThreadCallback<T> callback;
            // Only a non-null value drains the queue; a null update leaves queued callbacks
            // waiting.
            while(null != (callback = mQueue.pollFirst()))
              mMainThreadHandler.post(new CallbackRunnable<T>(callback, mValue));
          }
        }
      }
    });
  }

  @Override
  public void request(final MainThreadCallback<T> callback)
  {
    synchronized (this)
    {
      // Checking and enqueueing under the same lock as the observer's drain means a callback
      // cannot be queued just after a drain and then never delivered.
      if(null != mValue)
      {
        mMainThreadHandler.post(new CallbackRunnable<T>(callback, mValue));
      }
      else
      {
        mQueue.add(callback);
      }
    }
  }

  @Override
  public T getValue(){ return mValue; }

  @Override
  public boolean
  cancel(final boolean mayInterruptIfRunning)
  {
    synchronized (this)
    {
      // An already-cancelled instance reports true again; one holding a value cannot be cancelled
      // and reports false.
      if(isCancelled())
        return true;
      if(isDone())
        return false;
      isCancelled = true;
      notifyAll();
    }
    // When the stored value is already null, ObservableImpl sends no notification, so the
    // notifyAll above is what releases waiters.
    setValue(null);
    return true;
  }

  @Override
  public boolean
  isCancelled()
  {
    return isCancelled;
  }

  @Override
  public boolean
  isDone()
  {
    // Cancellation outranks a value: a value set after cancel still leaves isDone false.
    return !isCancelled() && null != mValue;
  }

  @Override
  public T
  get()
  throws InterruptedException,
         ExecutionException
  {
    synchronized(this)
    {
      if(isCancelled())
        throw new CancellationException();

      // Loops because notifyAll also fires for null updates that leave the instance not done.
      while(!isDone())
      {
        if(isCancelled())
          throw new CancellationException();
        try
        {
          wait();
        } catch(InterruptedException ix)
        {
          // An interrupt that coincides with cancellation is reported as CancellationException
          // rather than InterruptedException.
          if(isCancelled())
            throw new CancellationException();
          else
            throw ix;
        }
      }

      return getValue();
    }
  }

  @Override
  public T
  get(long timeout,
      TimeUnit unit)
  throws InterruptedException,
         ExecutionException,
         TimeoutException
  {
    synchronized(this)
    {
      if(!isDone() ) {
        long now = System.currentTimeMillis();
        long endTime = now + unit.toMillis(timeout);

        while(!isDone()) {
          if(isCancelled())
            throw new CancellationException();
          // Wake up at least every 100 ms to re-check the state
          long waitTime = Math.min(100L, endTime - now);

          if(0 >= waitTime)
            break;

          try
          {
            wait(waitTime);
          } catch(InterruptedException ix)
          {
            if(isCancelled())
              throw new CancellationException();
            else
              throw ix;
          }

          now = System.currentTimeMillis();
        }

        // Reached with no value only when time ran out; a cancellation seen at the loop top has
        // already thrown.
        if( !isDone() )
          throw new TimeoutException("No value after " + timeout + " " + unit);
      }

      return getValue();
    }
  }

}
