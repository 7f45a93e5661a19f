// Stand-in for the Confluence host API (no registry serves it): only the members that the plug-in calls.
package com.atlassian.plugins.osgi.javaconfig;

import java.util.Dictionary;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.springframework.beans.factory.FactoryBean;

/** Imports and exports services through one registry, which the host fills before the plug-in starts. */
public final class OsgiServices {
    /** The service registry of the host: one service per type. */
    public static final Map<Class<?>, Object> REGISTRY = new ConcurrentHashMap<>();

    private OsgiServices() {
    }

    public static <T> T importOsgiService(Class<T> type) {
        Object service = REGISTRY.get(type);
        if (service == null)
            throw new IllegalStateException("no service in the registry for " + type.getName());
        return type.cast(service);
    }

    /** Registers the service under each given type at once; the registration undoes it. */
    public static FactoryBean<ServiceRegistration> exportOsgiService(Object service, Object options, Class<?>... types) {
        for (Class<?> type : types)
            REGISTRY.put(type, service);
        ServiceRegistration registration = new ServiceRegistration() {
            @Override
            public ServiceReference getReference() {
                throw new UnsupportedOperationException("service references are not kept");
            }

            @Override
            public void setProperties(Dictionary properties) {
            }

            @Override
            public void unregister() {
                for (Class<?> type : types)
                    REGISTRY.remove(type, service);
            }
        };
        return new FactoryBean<ServiceRegistration>() {
            @Override
            public ServiceRegistration getObject() {
                return registration;
            }

            @Override
            public Class<?> getObjectType() {
                return ServiceRegistration.class;
            }
        };
    }
}
