// A stand-in for the privileged process server app (a separate app whose server starts processes
// with shell or root rights for other apps and hands its binder over to them), written for this project.
package server;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import root.RootShell;

import server.ipc.ServerService;

/**
 * Answers the transactions as ServerService.Stub.Proxy and RemoteProcess.Stub.Proxy write and read
 * them: 8 starts a process on this machine, 15 stops the server, 16 tells whether it runs.
 */
public final class ProcessServer extends Binder
{
	private boolean running = true;

	/** Hands a running server's binder over to the app, as the server app does once it runs. */
	public static void handOver()
	{
		RootShell.server = new ProcessServer();
	}

	@Override
	protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
	{
		if (code != 8 && code != 15 && code != 16)
			return false;
		data.enforceInterface(ServerService.Stub.DESCRIPTOR);
		try
		{
			final IBinder process = code == 8 ? new Started(data.createStringArray()) : null;
			if (code == 15)
				running = false;
			reply.writeNoException();
			if (code == 8)
				reply.writeStrongBinder(process);
			if (code == 16)
				reply.writeInt(running ? 1 : 0);
		} catch (IOException e)
		{
			reply.writeException(new IllegalStateException(e.getMessage()));
		}
		return true;
	}

	/**
	 * A started process. Its stdout, stderr and stdin are named pipes that the process opens in this
	 * order, each once its other end is open here; codes 1, 2 and 3 hand each end out once.
	 */
	private static final class Started extends Binder
	{
		private final Process process;
		private final ParcelFileDescriptor[] pipes = new ParcelFileDescriptor[3];

		Started(String[] cmd) throws IOException
		{
			final File dir = Files.createTempDirectory("server").toFile();
			final ArrayList<String> args = new ArrayList<>(Arrays.asList("sh", "-c",
					"d=$1; shift; mkfifo \"$d/0\" \"$d/1\" \"$d/2\"; echo >&2; exec \"$@\" <\"$d/0\" >\"$d/1\" 2>\"$d/2\"", "sh", dir.getPath()));
			args.addAll(Arrays.asList(cmd));
			process = new ProcessBuilder(args).start();
			// the line on its own stderr tells that the pipes are made
			process.getErrorStream().read();
			pipes[2] = ParcelFileDescriptor.open(new File(dir, "0"), ParcelFileDescriptor.MODE_READ_WRITE);
			pipes[0] = ParcelFileDescriptor.open(new File(dir, "1"), ParcelFileDescriptor.MODE_READ_ONLY);
			pipes[1] = ParcelFileDescriptor.open(new File(dir, "2"), ParcelFileDescriptor.MODE_READ_ONLY);
			for (File f : dir.listFiles())
				f.delete();
			dir.delete();
		}

		@Override
		protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
		{
			if (code < 1 || code > 6)
				return false;
			data.enforceInterface("moe.shizuku.server.IRemoteProcess");
			try
			{
				final int value = code == 4 ? process.waitFor() : code == 5 ? process.exitValue() : 0;
				if (code == 6)
					process.destroy();
				reply.writeNoException();
				if (code == 4 || code == 5)
					reply.writeInt(value);
				if (code > 3)
					return true;
				final ParcelFileDescriptor pipe = pipes[code - 1];
				pipes[code - 1] = null;
				reply.writeInt(pipe == null ? 0 : 1);
				if (pipe != null)
					pipe.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
			} catch (IllegalThreadStateException e)
			{
				// exitValue of a process that still runs
				reply.writeException(e);
			} catch (InterruptedException e)
			{
				reply.writeException(new IllegalStateException(e));
			}
			return true;
		}
	}
}
