/*
 * Keeps a set of event listeners in a copy-on-write list and registers each one with a
 * ReferenceQueueWatcher, whose callback removes from the list whatever object the watcher reports.
 * Reads, removal and bulk operations delegate straight to the list, so iterators walk a snapshot
 * taken when iterator() was called. A contains check before each single add refuses duplicates.
 * main is a Swing demo whose buttons detach a button, null a static field and request garbage
 * collection, with a second watcher printing each object it reports.
 */
package fad.collection;

import fad.util.ReferenceQueueWatcher;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.EventListener;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;

public class WeakEventListenerSet<T extends EventListener> implements Set<T> {
    /**
     * Copy-on-write, so each mutation copies the array and an iteration already in progress never
     * sees it.
     */
    private List<T> items = new CopyOnWriteArrayList<T>();
    
    /**
     * Declared before watcher because field initializers run in textual order; watcher takes this
     * listener in its constructor and would otherwise receive null.
     */
    private final ReferenceQueueWatcher.ObjectRemovedListener AUTO_REMOVE_LISTENER =  new ReferenceQueueWatcher.ObjectRemovedListener() {
        @Override
        public void objectRemoved(Object obj) {
            items.remove(obj);
        }
    };
    
    private ReferenceQueueWatcher<T> watcher = new ReferenceQueueWatcher<T>(AUTO_REMOVE_LISTENER);

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public boolean isEmpty() {
        return items.isEmpty();
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public Iterator<T> iterator() {
        return items.iterator();
    }

    @Override
    public Object[] toArray() {
        return items.toArray();
    }

    @Override
    public <E> E[] toArray(E[] arg0) {
        return items.toArray(arg0);
    }

    @Override
    public boolean add(T e) {
        return add(e, e);
    }
    
    /**
     * The watcher gets both e and refObject before e is appended, and holds e until refObject is
     * collected. The one-argument add passes e as both, so e goes to the watcher as its referent
     * only: held by the watcher it could never be collected, even once removed from the set.
     */
    public boolean add(T e, Object refObject) {
        // Linear equals scan of the list; returning false here also keeps the watcher from
        // registering e a second time.
        if (items.contains(e)) {
            return false;
        }
        watcher.addReferenceObject(e == refObject ? null : e, refObject);
        return items.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return items.containsAll(c);
    }

    @Override
    public boolean addAll(Collection<? extends T> c) {
        // Registers every element of c through the one-argument addReferenceObject before the list
        // appends them all; no contains check is made here.
        for (T e : c) {
            watcher.addReferenceObject(e);
        }
        return items.addAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return items.retainAll(c);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return items.removeAll(c);
    }

    @Override
    public void clear() {
        items.clear();
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Set)) {
            return false;
        }
        Set<?> other = (Set<?>) o;
        // Equal when the other set has as many elements and each of them is in this list; for
        // example {a,b} against a HashSet holding b and a is true.
        return other.size() == items.size() && items.containsAll(other);
    }

    @Override
    public int hashCode() {
        // Sum of element hashes, skipping nulls, as the Set contract requires; hashes 3 and 5 give
        // 8 in either order.
        int h = 0;
        for (T e : items) {
            if (e != null) {
                h += e.hashCode();
            }
        }
        return h;
    }

    public static void main(String[] args) {

        JFrame frame = new JFrame("My Frame");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.setSize(600, 800);
        frame.setLocationRelativeTo(null);
        
        JButton b1 = new JButton("REMOVE");
        
        // The listener finds the frame through this client property instead of capturing it.
        b1.putClientProperty("frame", frame);
        
        b1.addActionListener(new ActionListener() {            
            @Override
            public void actionPerformed(ActionEvent e) {
                JComponent comp = (JComponent)e.getSource();
                JFrame fr = (JFrame)comp.getClientProperty("frame");
                fr.remove(comp);
                fr.invalidate();
                fr.repaint();
                // Clears the button's reference back to the frame once it is taken out of the
                // layout.
                comp.putClientProperty("frame", null);
            }
        });

        OO = new Object();
        
        JButton b2 = new JButton("REMOVE OO");
        
        b2.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OO = null;
            }
        });
        
        JButton b3 = new JButton("GC");
        
        b3.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                System.gc();
            }
        });
                
        frame.add(b1, BorderLayout.NORTH);
        frame.add(b3, BorderLayout.SOUTH);
        frame.add(b2, BorderLayout.EAST);
        
        // Separate watcher for the demo that prints each object its callback receives.
        ReferenceQueueWatcher<Object> watcher = new ReferenceQueueWatcher<Object>(new ReferenceQueueWatcher.ObjectRemovedListener<Object>() {

            @Override
            public void objectRemoved(Object o) {
                System.out.println(o);
            }
        });
        // Pairs the string with b1, so per add above the string is held until b1 is collected.
        watcher.addReferenceObject("Hallo b1", b1);        
        // OO is watched on its own; REMOVE OO nulls the field and GC requests a collection.
        watcher.addReferenceObject(OO);
              
        frame.setVisible(true);
    }
    
    public static Object OO;
}
