package com.soltatra.kernel.util;

/**
 * The Cancelable interface declares an API for canceling a
 * previously established request.
 */
public interface Cancelable
{
    /**
     * cancel() removes the containing activity. This chould have the
     * same effect as not having the request in the first place.
     */
    void cancel();
}
