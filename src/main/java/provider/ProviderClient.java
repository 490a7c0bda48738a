package provider;

import android.content.ContentProviderClient;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

/** Links to the content providers of storage plug-ins. */
public final class ProviderClient
{
	/** The error the plug-in closed its end of pfd with, null when none. */
	public static String getErrorMessage(ParcelFileDescriptor pfd)
	{
		try
		{
			pfd.checkError();
			return null;
		}
		catch (IOException e)
		{
			return e.getMessage();
		}
	}

	public static void releaseClient(ContentProviderClient client)
	{
		client.release();
	}
}
