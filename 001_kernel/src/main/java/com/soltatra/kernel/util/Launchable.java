package com.soltatra.kernel.util;

/**
 * The Launchable interface declares a set of common startup
 * and shutdown interfaces to be used in components that can
 * be started and stopped.
 */
public interface Launchable
{
    /**
     * startup() starts the component. The component
     * can be terminated with shutdown().
     */
    void startup() throws Exception;
    
    /**
     * Stops the component started by startup(). It may throw any Exception.
     */
    void shutdown() throws Exception; 
}
