package net.talvivex.mlandma.adam;

import android.os.Binder;

/**
 * Binder that hands a service to a client in this process.
 *
 * @param <T> type of the service
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(final T service)
    {
        this.service = service;
    }

    /**
     * @return the bound service
     */
    public T getService()
    {
        return service;
    }
}
