package org.dmfs.android.calendarcontent.utils;

/**
 * Log tag used for profiling output.
 *
 */
public class ProfilingConfig {

    /**
     * Log tag for the fetch-timing line that HttpFetcher writes.
     */
    public static String profilingAction = "org.dmfs.webcal.PROFILING";
}
