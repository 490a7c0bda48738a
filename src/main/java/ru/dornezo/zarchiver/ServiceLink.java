package ru.dornezo.zarchiver;

import java.lang.ref.WeakReference;

import ru.dornezo.zarchiver.service.ServiceApi;

/** A screen's link to the archive service it is bound to; empty once the service is gone. */
public final class ServiceLink
{
	public final WeakReference<ServiceApi> service;

	public ServiceLink(ServiceApi service)
	{
		this.service = new WeakReference<>(service);
	}
}
