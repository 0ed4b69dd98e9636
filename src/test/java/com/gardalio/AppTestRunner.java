package com.gardalio;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric runner for this project: keeps Apache HttpClient (org.apache.http) out of the
 * sandbox, so the app's calls use the real library and not android-all's partial copy, and the
 * stand-in servers of stubs/server outside it, so that all tests share one.
 */
public class AppTestRunner extends RobolectricTestRunner {

    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        // Builds on Robolectric's own configuration, so its default exclusions stay. Each prefix
        // ends in a dot, so only these packages and their subpackages are loaded outside the
        // sandbox.
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http.")
                // the stand-in servers: one per JVM, shared by every test's sandbox
                .doNotAcquirePackage("standin.")
                // a class name of its own, so no sandbox built without these exclusions is reused
                .doNotAcquireClass("org.apache.http.AppTestRunnerMarker")
                .build();
    }
}
