/*
 * Robolectric gives each sandbox its own instrumenting class loader. Excluding the "server."
 * package makes those classes load from the parent loader, so their static state, such as the
 * running Server, is one uninstrumented copy that all tests share.
 */
package com.bralevo.shiwan;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/** Robolectric runner that loads the backend stand-in (package server) once for the whole JVM. */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("server.").build();
	}
}
