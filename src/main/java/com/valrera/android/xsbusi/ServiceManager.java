package com.valrera.android.xsbusi;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one instance per service class, made on first use and then reused.
 */
public class ServiceManager {

    private static final Map<Class<?>, Object> services = new HashMap<>();

    public static synchronized <T> T getService(Class<T> clazz) {
        Object service = services.get(clazz);
        if (service == null) {
            try {
                service = clazz.newInstance();
            } catch (Exception e) {
                throw new IllegalStateException("cannot make " + clazz.getName(), e);
            }
            services.put(clazz, service);
        }
        return clazz.cast(service);
    }
}
