package com.cymetro.wankasportwristlet;

import java.lang.reflect.Method;

import com.cymetro.wankasportwristlet.util.AppSettings;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric as the phone that talks to the backend: Hessian (com.caucho) is loaded once, by the JVM's own class
 * loader, as an app's library is on a phone. In Robolectric's sandbox it would stand twice (the sandbox's copy and,
 * through the parent loader, the JVM's), and its serializer factory refuses the mix on its first call. Each test
 * starts as a new process (Phone.newProcess) before its App is created, so nothing the last test's threads left in
 * the app's statics reaches it.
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

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        sandbox.bootstrappedClass(Phone.class).getMethod("newProcess").invoke(null);
        // what the old process's tasks posted to its main thread as they ended goes with it
        sandbox.bootstrappedClass(ShadowPausedLooper.class).getMethod("resetLoopers").invoke(null);
        // until the new App is created there is none: a thread of the last test can't make the app's singletons again
        // on the old App's settings
        ReflectionHelpers.setStaticField(sandbox.bootstrappedClass(App.class), "instance", null);
        // nor keep the settings one of them made again on the old App's since newProcess
        ReflectionHelpers.setStaticField(sandbox.bootstrappedClass(AppSettings.class), "instance", null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
