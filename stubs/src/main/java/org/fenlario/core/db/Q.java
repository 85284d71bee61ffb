// Stands in for the platform's query builder Q, over the in-memory store of DatabaseFacade.
package org.fenlario.core.db;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.fenlario.header.exception.CloudRuntimeException;

public class Q<T> {
    private final Class<T> clazz;
    private final List<Map.Entry<String, Object>> conditions = new ArrayList<>();
    private String selected;

    private Q(Class<T> clazz) {
        this.clazz = clazz;
    }

    public static <T> Q<T> New(Class<T> clazz) {
        return new Q<>(clazz);
    }

    public Q<T> eq(String attr, Object value) {
        conditions.add(Map.entry(attr, value == null ? NULL : value));
        return this;
    }

    public Q<T> select(String attr) {
        selected = attr;
        return this;
    }

    public List<T> list() {
        return DatabaseFacade.store.stream().filter(clazz::isInstance).map(clazz::cast)
                .filter(o -> conditions.stream().allMatch(c -> Objects.equals(get(o, c.getKey()), c.getValue() == NULL ? null : c.getValue())))
                .collect(Collectors.toList());
    }

    public T find() {
        List<T> l = list();
        return l.isEmpty() ? null : l.get(0);
    }

    @SuppressWarnings("unchecked")
    public <V> V findValue() {
        T o = find();
        return o == null ? null : (V) get(o, selected);
    }

    private static final Object NULL = new Object();

    private static Object get(Object o, String attr) {
        for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(attr);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException ignored) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new CloudRuntimeException(e.getMessage(), e);
            }
        }
        throw new CloudRuntimeException(String.format("%s has no attribute %s", o.getClass().getName(), attr));
    }
}
