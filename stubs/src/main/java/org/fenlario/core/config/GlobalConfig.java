// Stands in for the platform's GlobalConfig: a value by category and name, updated through updateValue.
package org.fenlario.core.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.fenlario.core.Platform;
import org.fenlario.header.errorcode.OperationFailureException;

public class GlobalConfig {
    private final String category;
    private final String name;
    private String value;
    private Class<?> type = String.class;
    private GlobalConfigValidation validation;
    private List<GlobalConfigUpdateExtensionPoint> updateExtensions = new CopyOnWriteArrayList<>();

    public GlobalConfig(String category, String name) {
        this.category = category;
        this.name = name;
    }

    // called at boot from the field's annotations
    public void define(GlobalConfigDef def, GlobalConfigValidation validation) {
        this.value = def.defaultValue();
        this.type = def.type();
        this.validation = validation;
        this.updateExtensions = new CopyOnWriteArrayList<>();
    }

    public String getCanonicalName() {
        return String.format("%s.%s", category, name);
    }

    public String value() {
        return value;
    }

    public <T> T value(Class<T> clazz) {
        return convert(value, clazz);
    }

    public void installUpdateExtension(GlobalConfigUpdateExtensionPoint ext) {
        updateExtensions.add(ext);
    }

    public void updateValue(Object newValue) {
        String v = String.valueOf(newValue);
        validate(v);
        GlobalConfig old = new GlobalConfig(category, name);
        old.value = value;
        old.type = type;
        value = v;
        updateExtensions.forEach(ext -> ext.updateGlobalConfig(old, this));
    }

    private void validate(String v) {
        Object typed;
        try {
            typed = convert(v, type);
        } catch (RuntimeException e) {
            throw new OperationFailureException(Platform.argerr("%s is not a valid value of %s: %s", v, getCanonicalName(), type.getSimpleName()));
        }
        if (validation != null && typed instanceof Number) {
            long n = ((Number) typed).longValue();
            if (n <= validation.numberGreaterThan() || n >= validation.numberLessThan()) {
                throw new OperationFailureException(Platform.argerr("%s must be greater than %d and less than %d, but got %s",
                        getCanonicalName(), validation.numberGreaterThan(), validation.numberLessThan(), v));
            }
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T convert(String v, Class<T> clazz) {
        if (clazz == Integer.class || clazz == int.class) {
            return (T) Integer.valueOf(v.trim());
        } else if (clazz == Long.class || clazz == long.class) {
            return (T) Long.valueOf(v.trim());
        } else if (clazz == Boolean.class || clazz == boolean.class) {
            return (T) Boolean.valueOf(v.trim());
        }
        return (T) v;
    }
}
