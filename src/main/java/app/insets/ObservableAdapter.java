/*
 * Adapter contract: subclasses give an item count and bind a FrameLayout into a container. lock
 * takes the instance monitor briefly.
 */
package app.insets;

import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class ObservableAdapter
{
 public ObservableAdapter()
 {
 }

 public final void lock()
 {
  synchronized (this)
  {
  }
 }

 public abstract void bindView(ViewGroup container, FrameLayout view);
 public abstract int getCount();
}
