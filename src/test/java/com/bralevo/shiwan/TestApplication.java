/*
 * Sets Logger.DEBUG before super.onCreate, so KoalaApplication's startup already sees the debug
 * flag.
 */
package com.bralevo.shiwan;

import com.bralevo.shiwan.application.KoalaApplication;
import com.bralevo.shiwan.util.Logger;

/** Test-only Application: tests begin behind the signature check, as a debug build does. */
public class TestApplication extends KoalaApplication {

	@Override
	public void onCreate() {
		Logger.DEBUG = true;
		super.onCreate();
	}
}
