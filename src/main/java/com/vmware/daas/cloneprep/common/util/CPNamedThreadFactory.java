package com.vmware.daas.cloneprep.common.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Create named worker thread for CP.
 */
public class CPNamedThreadFactory implements ThreadFactory {
    private String defaultPrefix = "CPThread-";
    private String name = null;

    /**
     * The counter is static, so default names are numbered across every factory in the process,
     * starting at 1.
     */
    private static AtomicInteger count = new AtomicInteger(1);

    /**
     * The constructor.
     *
     * @param name Name of this thread.
     */
    public CPNamedThreadFactory(String name) {
        this.name = name;
    }

    /**
     * Update thread name.
     *
     * @param name Name of this thread.
     * @return Reference to itself.
     */
    public CPNamedThreadFactory setName(String name) {
        // Only threads created after this call get the new name. Passing null switches back to
        // numbered default names.
        this.name = name;
        return this;
    }

    /**
     * See interface for description.
     */
    @Override
    public Thread newThread(Runnable r) {
        // With a name set, every thread from this factory gets that same name. Only an unnamed
        // factory produces numbered "CPThread-N" names.
        if (name == null) {
            return new Thread(r, defaultPrefix + count.getAndIncrement());
        }
        else {
            return new Thread(r, name);
        }
    }

}
