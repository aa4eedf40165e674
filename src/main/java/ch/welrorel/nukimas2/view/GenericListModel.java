/*
 * Wraps an ArrayList in a Swing list model and mirrors the usual List operations. After each
 * change it fires the matching added, removed or changed ListDataEvent, so attached JList views
 * stay in step. The backing list is private and toList hands out only a copy, so every change has
 * to go through these methods.
 */
package ch.welrorel.nukimas2.view;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

public class GenericListModel<T> extends AbstractListModel {

  private static final long serialVersionUID = -4515042360857199812L;

  private final List<T> _delegate = new ArrayList<T>();

  @Override
  public int getSize() {
    return _delegate.size();
  }
  
  /**
   * The raw AbstractListModel declares getElementAt as returning Object, so narrowing the result
   * to T needs the unchecked suppression.
   */
  @SuppressWarnings("unchecked")
  @Override
  public T getElementAt(int index) {
    return _delegate.get(index);
  }
  
  public int size() {
    return _delegate.size();
  }
  
  public boolean isEmpty() {
    return _delegate.isEmpty();
  }
  
  public boolean contains(Object o) {
    return _delegate.contains(o);
  }
  
  public int indexOf(Object o) {
    return _delegate.indexOf(o);
  }
  
  public int lastIndexOf(Object o) {
    return _delegate.lastIndexOf(o);
  }
  
  public T get(int index) {
    return _delegate.get(index);
  }
  
  /**
   * Returns the element that was at index before replacing it, and reports a one-row change.
   */
  public T set(int index, T element) {
    T rv = _delegate.get(index);
    _delegate.set(index, element);
    fireContentsChanged(this, index, index);
    return rv;
  }
  
  public boolean add(T o) {
    int index = _delegate.size();
    boolean rv = _delegate.add(o);
    fireIntervalAdded(this, index, index);
    return rv;
  }
  
  public void add(int index, T element) {
    _delegate.add(index, element);
    fireIntervalAdded(this, index, index);
  }
  
  /**
   * The added rows run from the old size to the old size plus c.size() minus one, so adding 2
   * items to a 3-item list fires 3..4. An empty collection leaves the list unchanged, so nothing
   * is fired.
   */
  public boolean addAll(Collection<? extends T> c) {
    int index = _delegate.size();
    boolean rv = _delegate.addAll(c);
    if (rv) {
      fireIntervalAdded(this, index, index + c.size() - 1);
    }
    return rv;
  }
  
  public boolean addAll(int index, Collection<? extends T> c) {
    boolean rv = _delegate.addAll(index, c);
    if (rv) {
      fireIntervalAdded(this, index, index + c.size() - 1);
    }
    return rv;
  }
  
  public T remove(int index) {
    T rv = _delegate.remove(index);
    fireIntervalRemoved(this, index, index);
    return rv;
  }

  public boolean remove(Object o) {
    int index = _delegate.indexOf(o);
    if (index != -1) {
      remove(index);
      return true;
    }
    return false;
  }
  
  /**
   * The last index is taken before clearing so the removal event covers the old rows; an already
   * empty list fires nothing.
   */
  public void clear() {
    int lastIndex = _delegate.size() - 1;
    _delegate.clear();
    if (lastIndex >= 0) {
      fireIntervalRemoved(this, 0, lastIndex);
    }
  }
  
  public String toString() {
    return _delegate.toString();
  }
  
  /**
   * Treats to as a gap position in the list before removal and returns the element's new index, or
   * -1 when to equals from or from+1. Moving from 1 to 4 in five items inserts at 3 after the
   * removal, fires a change over 1..3 and returns 3.
   */
  public int move(int from, int to) {
    T element = _delegate.remove(from);
    if (to < from) {
      _delegate.add(to, element);
      fireContentsChanged(this, from, to);
      return to;
    }
    else {
      if (to > from + 1) {
        _delegate.add(to - 1, element);
        fireContentsChanged(this, from, to - 1);
        return to - 1;
      }
      else {
        // position unchanged: put the element back where it was
        _delegate.add(from, element);
        return -1;
      }
    }
  }
  
  public List<T> toList() {
    return new ArrayList<T>(_delegate);
  }

}
