/*
 * Wraps a plug-in file's descriptor as an output stream. Closing it first closes the descriptor
 * and then, even if that throws, releases the content provider client through
 * ProviderClient.releaseClient.
 */
package provider;

import android.content.ContentProviderClient;
import android.os.ParcelFileDescriptor;

import fs.FileItem;

import java.io.IOException;

/** Writes a plug-in's file, holding the link to the plug-in until closed. */
public final class RemoteOutputStream extends ParcelFileDescriptor.AutoCloseOutputStream
{
	public final ParcelFileDescriptor descriptor;
	private final ContentProviderClient client;

	public RemoteOutputStream(ContentProviderClient client, FileItem item, ParcelFileDescriptor pfd)
	{
		super(pfd);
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
