package com.soldetro.burakkingsarki;

/** The name the services create their LocalBinder under. */
public class ServiceBinder<S> extends LocalBinder<S> {
    public ServiceBinder(S service) {
        super(service);
    }
}
