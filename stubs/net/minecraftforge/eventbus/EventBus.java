// Stand-in for Forge's event bus (host part): holds the static @SubscribeEvent methods of the classes
// registered on it and posts an event to those whose parameter type it is an instance of, from
// HIGHEST to LOWEST; once an event is cancelled, later listeners don't get it. Not Forge's code.
package net.minecraftforge.eventbus;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class EventBus {
    private final List<Method> listeners = new ArrayList<>();

    /**
     * Takes only static methods, while Forge also accepts an object and registers its instance
     * methods.
     */
    public void register(Class<?> subscriber) {
        for (Method method : subscriber.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers())) {
                method.setAccessible(true);
                listeners.add(method);
            }
        }
        listeners.sort(Comparator.comparing(m -> m.getAnnotation(SubscribeEvent.class).priority()));
    }

    /** Returns whether the event ended up cancelled. */
    public boolean post(Event event) {
        for (Method listener : listeners) {
            // Forge still passes a cancelled event to receiveCanceled listeners, while this stub
            // stops here.
            if (event.isCanceled()) break;
            if (!listener.getParameterTypes()[0].isInstance(event)) continue;
            try {
                listener.invoke(null, event);
            } catch (InvocationTargetException e) {
                if (e.getCause() instanceof RuntimeException r) throw r;
                throw new IllegalStateException(e.getCause());
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }
}
