/*
 * Holds one scheduled thread pool with five core threads, created when the class loads and shared
 * by every caller of getScheduler.
 */
package com.dalnozo.logger;

import java.util.concurrent.ScheduledThreadPoolExecutor;

public class AsyncExecutorFactory
{
    private static ScheduledThreadPoolExecutor executorInstance = new ScheduledThreadPoolExecutor(5);

    public static ScheduledThreadPoolExecutor getScheduler()
    {
        return executorInstance;
    }
}
