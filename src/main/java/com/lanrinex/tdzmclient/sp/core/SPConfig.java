/*
 * Hands out a new MMMYServiceProvider, typed as the base ServiceProvider, on every call.
 */
package com.lanrinex.tdzmclient.sp.core;

import com.lanrinex.tdzmclient.sp.MMMY.MMMYServiceProvider;

public class SPConfig {
	public static ServiceProvider getServiceProviderInstance() {
		return new MMMYServiceProvider();
	}
}
