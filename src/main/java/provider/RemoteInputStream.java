/*
 * Wraps a plug-in file's descriptor as an input stream. Closing it first closes the descriptor
 * stream and then, even if that throws, releases the content provider client through
 * ProviderClient.releaseClient.
 */
package provider;

import android.content.ContentProviderClient;
import android.os.ParcelFileDescriptor;

import fs.FileItem;

import java.io.IOException;

import streams.DescriptorInputStream;

/** Reads a plug-in's file, holding the link to the plug-in until closed. */
public final class RemoteInputStream extends DescriptorInputStream
{
	public final ParcelFileDescriptor descriptor;
	private final ContentProviderClient client;

	public RemoteInputStream(ContentProviderClient client, FileItem item, ParcelFileDescriptor pfd, long size)
	{
		super(pfd, size);
		this.client = client;
		descriptor = pfd;
	}

	@Override
	public void close() throws IOException
	{
		try
		{
			super.close();
		}
		finally
		{
			// This runs in finally, so the client is released even when closing the descriptor
			// fails.
			ProviderClient.releaseClient(client);
		}
	}
}
