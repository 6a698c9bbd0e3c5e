package com.zaldetra.saas;

import java.nio.charset.Charset;

/**
 * Stand-in for the maker's run-environment module, which is not served: the application version,
 * the default charset, and whether this is an on-prem installation (on-prem unless the system
 * property run.environment is "saas").
 */
public final class RunEnvironment {

    public static String appVersion = System.getProperty("app.version", "9.0.21");

    public static Charset defaultCharset = Charset.defaultCharset();

    private RunEnvironment() {
    }

    public static boolean isOnPrem() {
        return !"saas".equalsIgnoreCase(System.getProperty("run.environment"));
    }
}
