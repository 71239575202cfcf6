/*
 * Holds one value and notifies strongly and weakly held observers when a different reference is
 * set. setValue snapshots the observers under the lock but calls them after releasing it, so
 * observers may call back into this object. Registration delivers the current value to the new
 * observer immediately.
 */
package com.vallezo.informer.tools.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ObservableImpl<T>
  implements  Observable<T>
{
  private final Set<Observer<T>>
    mObservers = new HashSet<Observer<T>>();
  
  private final WeakSet<Observer<T>> 
    mWeakObservers = new WeakSet<Observer<T>>();
  
  private T mValue;
  
  public void setValue(T newValue)
  {
    List<Observer<T>> toNofify; 
    
    synchronized(this)
    {
      // Compares references: an equal but distinct object still notifies, while setting the same
      // reference again does not.
      if( newValue != mValue )
      {
        int count = mObservers.size() + mWeakObservers.size();
        
        if( count > 0 )
        {
          toNofify = new ArrayList<Observer<T>>(count);
          
          for(Observer<T> o : mObservers)
            toNofify.add(o);
          
          for(Observer<T> o : mWeakObservers)
            toNofify.add(o);
        }
        else toNofify = Collections.emptyList();
      }
      else toNofify = Collections.emptyList();
      
      mValue = newValue;
      // Wakes threads waiting on this monitor only for non-null values.
      if(null != mValue)
        notifyAll();
    }
    
    for(Observer<T> n : toNofify)
      n.onValueUpdated(newValue);
  } // setValue(T)

  @Override
  public boolean registerObserver(Observer<T> observer)
  {
    synchronized(this)
    { boolean result = mObservers.add(observer);
      // A newly added observer gets the current value synchronously, while the lock is still held;
      // a duplicate registration returns false and gets no callback.
      if(result) observer.onValueUpdated(mValue);
      return result;
    }
  }

  @Override
  public boolean registerObserverWeakly(Observer<T> observer)
  {
    synchronized(this)
    { boolean result = mWeakObservers.add(observer);
      if(result) observer.onValueUpdated(mValue);
      return result;
    }
  }

  @Override
  public boolean unregisterObserver(Observer<T> observer)
  {
    synchronized(this)
    { boolean result = mObservers.remove(observer);
      // Both removals always run, since the strong one happens first; the result is true if either
      // set held the observer.
      return mWeakObservers.remove(observer) || result;
    }
  }
}
