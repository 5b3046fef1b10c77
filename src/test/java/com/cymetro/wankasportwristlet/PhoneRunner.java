package com.cymetro.wankasportwristlet;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the phone that talks to the backend: Hessian (com.caucho) is loaded once, by the JVM's own class
 * loader, as an app's library is on a phone. In Robolectric's sandbox it would stand twice (the sandbox's copy and,
 * through the parent loader, the JVM's), and its serializer factory refuses the mix on its first call.
 */
public class PhoneRunner extends RobolectricTestRunner {

    public PhoneRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.caucho").build();
    }
}
