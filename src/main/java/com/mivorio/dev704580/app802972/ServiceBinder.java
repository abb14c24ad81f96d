/*
 * Holds the service through a weak reference, so a held binder does not keep it alive; get()
 * returns null once it is collected.
 */
package com.mivorio.dev704580.app802972;

import android.app.Service;
import android.os.Binder;

import java.lang.ref.WeakReference;

/** What a local service returns from onBind: the screens take the service itself from it. */
public class ServiceBinder<S extends Service> extends Binder {
	public final WeakReference<S> serviceReference;

	public ServiceBinder(S service) {
		serviceReference = new WeakReference<>(service);
	}
}
