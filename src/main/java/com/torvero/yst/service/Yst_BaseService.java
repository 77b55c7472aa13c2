/*
 * Shared base that gives the SDK's services a context field.
 */
package com.torvero.yst.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the SDK's started (not bound) services: onBind returns null, and context is this
 * service, set in onCreate before onStart runs.
 */
public abstract class Yst_BaseService extends Service {

	protected Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		// Subclasses that override onCreate must call super.onCreate, or context stays null.
		context = this;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
