/*
 * Set that holds its elements through WeakReferences, so holding an element here does not keep it
 * alive. Each reference is registered with a ReferenceQueue, and iterator and size first count the
 * references the garbage collector has enqueued, then remove that many cleared entries from the
 * list. add relies on AbstractSet.contains, which walks iterator, so membership uses equals and
 * also triggers that cleanup.
 */
package com.vallezo.informer.tools.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.NoSuchElementException;

public
class WeakSet<T> extends AbstractSet<T>
{
  /**
   * Keeps insertion order; duplicates are kept out by the contains check in add.
   */
  private final LinkedList<WeakReference<T>> mList;
  private final ReferenceQueue<T> mReferenceQueue = new ReferenceQueue<T>();

  public WeakSet()
  {
    super();
    
    mList = new LinkedList<WeakReference<T>>();    
  }

  private synchronized void cleanupRefs()
  {
    int shouldHave = 0;
    // Each enqueued reference stands for one cleared entry, so the scan stops once that many empty
    // references have been removed.
    while(mReferenceQueue.poll() != null)
      shouldHave ++;

    if(shouldHave > 0)
    {
      ListIterator<WeakReference<T>> itr = mList.listIterator();
      while(shouldHave > 0 && itr.hasNext())
      {
        WeakReference<T> ref = itr.next();
        if(ref.get() == null)
        {
          itr.remove();
          shouldHave--;
        } // if
      } // while
    } // if
  } // cleanupRefs

  public synchronized boolean add(T e)
  {
    if(!this.contains(e))
    {
      mList.add(new WeakReference<T>(e, mReferenceQueue));
      return true;
    }
    else return false;
  }

  public synchronized Iterator<T> iterator()
  {
    cleanupRefs();
    return new Iterator<T>()
    {
      // The returned iterator walks the live list without holding the set's lock.
      ListIterator<WeakReference<T>> innerItr = mList.listIterator();
      T nextValue = null;

      private void stageNextValue()
      {
        // Skips cleared references met during iteration and removes them as it goes.
        while(nextValue == null && innerItr.hasNext() )
        {
          nextValue = innerItr.next().get();
          if(nextValue == null)
            innerItr.remove();
        } // while
      } // stageNextValue

      @Override
      public boolean hasNext()
      {
        stageNextValue();
        return nextValue != null;
      } // hasNext

      @Override
      public T next()
      {
        stageNextValue();
        T result = nextValue;
        // Throws when no live element remains.
        if(result == null)
          throw new NoSuchElementException();
        nextValue = null;
        return result;
      } // next

      @Override
      public void remove()
      {
        innerItr.remove();
      } // remove
    }; // Iterator
  } // iterator

  public synchronized int size()
  {
    cleanupRefs();
    // The count can include entries cleared by the collector but not yet enqueued.
    return mList.size();
  }
} // class WeakSet
