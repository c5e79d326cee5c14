/*
 * Base for buses that keep two listener sets and deliver events through a caller-supplied
 * BiConsumer. Swing_progress_event_listener instances go into swing_ui_listeners and are notified
 * through Swing.dispatch_to_edt. Every other listener goes into listeners and is called on the
 * firing thread. fireEvent serves both sets, while fire_event targets one listener.
 */
package fad.swingXt.event;

import fad.collection.Weak_copy_on_write_array_set;
import fad.swingXt.Swing;

import java.awt.EventQueue;
import java.util.EventListener;
import java.util.EventObject;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.BiConsumer;

public abstract class Event_bus_base implements Event_bus {
    protected final Set<Swing_event_listener> swing_ui_listeners;
    protected final Set<EventListener> listeners;
    /**
     * Never null: when no source is given it is the bus itself, and it is the value that
     * Task_event_listener.task_attached receives.
     */
    protected final Event_bus source;

    private void invoke_later_on_swing_edt(Runnable runnable) {
        Swing.dispatch_to_edt(runnable);
    }

    protected Event_bus_base(Event_bus source){
        this(source, true);
    }

    public Event_bus source(){
        return source;
    }

    protected Event_bus_base(){
        this(null, true);
    }

    /**
     * is_weak selects Weak_copy_on_write_array_set for both sets, otherwise CopyOnWriteArraySet;
     * the other two constructors pass true.
     */
    protected Event_bus_base(Event_bus source, boolean is_weak){
        this.source = source == null ? this : source;
        //注意这个使用弱可达象引用有没有问题
        if (is_weak) {
            swing_ui_listeners = new Weak_copy_on_write_array_set<>();
            listeners = new Weak_copy_on_write_array_set<>();
        }else{
            swing_ui_listeners = new CopyOnWriteArraySet<>();
            listeners = new CopyOnWriteArraySet<>();
        }
    }

    /**
     * A listener lands in exactly one set, chosen by its type; the Set contract keeps one entry
     * per equal listener if it is added twice.
     */
    public <L extends EventListener> void register(L listener){
        if (listener instanceof Swing_progress_event_listener) {
            swing_ui_listeners.add((Swing_progress_event_listener) listener);
        }else {
            listeners.add(listener);
        }
        if (listener instanceof Task_event_listener){
            ((Task_event_listener)listener).task_attached(source);
        }
    }

    /**
     * Removes from both sets, so callers need not know which set holds the listener.
     */
    public <L extends EventListener> void unregister(L listener){
        listeners.remove(listener);
        swing_ui_listeners.remove(listener);
    }

    public void clear_listeners(){
        listeners.clear();
        swing_ui_listeners.clear();
    }

    /**
     * Calls each plain listener on the current thread and skips nulls; an exception from one
     * listener stops the loop and reaches fireEvent.
     */
    protected <L extends EventListener, E extends EventObject> void fire_events(BiConsumer<L,E> consumer, E event_object){
        listeners.forEach(
            listener -> {
                if (listener == null) return;
                consumer.accept((L) listener, event_object);
            }
        );
    }

    /**
     * All UI listeners are iterated inside one runnable handed to Swing.dispatch_to_edt; an
     * exception from a listener is rethrown wrapped in RuntimeException and ends that loop.
     */
    protected <L extends EventListener, E extends EventObject> void fire_ui_events(BiConsumer<L,E> consumer, E event_object){
        invoke_later_on_swing_edt(
            () -> swing_ui_listeners.forEach(
                listener -> {
                    if (listener == null) return;
                    try {
                        consumer.accept((L) listener, event_object);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            )
        );
    }

    /**
     * Targets one listener. A Swing_event_listener callback runs directly when already on the AWT
     * event dispatch thread and is otherwise handed to Swing.dispatch_to_edt; other listeners run
     * on the caller's thread.
     */
    protected <L extends EventListener, E extends EventObject> void fire_event(BiConsumer<L,E> consumer, L listener, E event_object){
        try {
            Runnable runnable = () -> {
                try {
                    consumer.accept(listener, event_object);
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            };
            if (listener instanceof Swing_event_listener) {
                if (EventQueue.isDispatchThread()) {
                    runnable.run();
                } else {
                    invoke_later_on_swing_edt(runnable);
                }
            } else {
                runnable.run();
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * UI delivery is handed off before the plain listeners are called; a failure from either
     * surfaces as a RuntimeException wrapping the original.
     */
    protected <L extends EventListener, E extends EventObject> void fireEvent(BiConsumer<L,E> consumer, E event_object){
        try {
            fire_ui_events(consumer, event_object);
            fire_events(consumer, event_object);

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
