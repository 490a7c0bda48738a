package root;

import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;

import server.ipc.RemoteProcess;
import server.ipc.ServerService;

/**
 * A shell process, su for the root modes, sh for mode 0 and an sh that the privileged process server
 * starts for mode 2, that runs one command at a time.
 * Each command runs as a job in the background, so the shell keeps reading its input while the job
 * runs: C then holds the kill command for the job, and writing cancelName ends it. The job closes
 * its output with a marker carrying the exit code, on stdout and on stderr.
 */
public final class RootShell implements Closeable
{
	/** The privileged process server's binder, set when the server hands it over; null until then. */
	public static IBinder server;

	/**
	 * 1 while the shell runs and answers, 0 once it failed to start or was closed, 2 when mode 2 finds
	 * no server running.
	 */
	public int state = 0;
	/** Exit code of the last command, -1 when it did not end normally. */
	public int exitCode = -1;
	/** What the last command wrote to stderr, null when nothing. */
	public String lastError;
	/** Written to the shell to kill the running command. */
	public String cancelName = "$C";
	/** Task whose operation runs in this shell. */
	public int taskId;
	/** The command running now, null when none. */
	public volatile String activeCommand;

	private final String end = "~end" + Long.toHexString(System.nanoTime()) + "~";
	private final LinkedBlockingQueue<String> errors = new LinkedBlockingQueue<>();
	private final int mode;
	private Process process;
	private Writer in;
	private BufferedReader out;

	private RootShell(int mode)
	{
		this.mode = mode;
	}

	/** Starts the shell of the mode; a shell that did not start or answer comes back not available. */
	public static RootShell open(int mode)
	{
		final RootShell shell = new RootShell(mode);
		try
		{
			shell.process = mode == 2 ? ServerProcess.start() : new ProcessBuilder(mode == 0 ? "sh" : "su").start();
		} catch (IOException e)
		{
			shell.lastError = e.getMessage();
			return shell;
		}
		if (shell.process == null)
		{
			shell.state = 2;
			return shell;
		}
		shell.in = new OutputStreamWriter(shell.process.getOutputStream(), StandardCharsets.UTF_8);
		shell.out = new BufferedReader(new InputStreamReader(shell.process.getInputStream(), StandardCharsets.UTF_8));
		final Thread reader = new Thread(shell::readErrors, "RootShell-stderr");
		reader.setDaemon(true);
		reader.start();
		shell.state = 1;
		// fd 3 and 4 keep stderr and stdout for the jobs; the shell's own complaints (such as a kill
		// of a job that already ended) are dropped. K stops and kills a process tree.
		if (!shell.send("exec 3>&2 4>&1 2>/dev/null\n"
				+ "K(){ kill -STOP $1; for c in $(pgrep -P $1); do K $c; done; kill -9 $1; } 2>/dev/null\n")
				|| !shell.exec(":"))
		{
			shell.close();
			return shell;
		}
		shell.waitResult(false);
		if (shell.exitCode != 0) shell.close();
		return shell;
	}

	/**
	 * Whether the shell of this mode can be started: sh always, the server's once it was handed over,
	 * su when it is on the PATH.
	 */
	public static boolean isAvailable(int mode)
	{
		if (mode == 0) return true;
		if (mode == 2) return server != null;
		for (String dir : System.getenv("PATH").split(":"))
			if (new File(dir, "su").canExecute()) return true;
		return false;
	}

	/** Quotes a value as one shell word. */
	public static String quote(String value)
	{
		return "'" + value.replace("'", "'\\''") + "'";
	}

	public boolean isAvailable()
	{
		return state == 1 && process.isAlive();
	}

	/** 0 for a plain sh, 1 for a su or server shell. */
	public int getRootType()
	{
		return mode == 0 ? 0 : 1;
	}

	/**
	 * Starts a command, after dropping what the previous one left unread. Its output then comes from
	 * readLine. The job reports its own pid into C only once its trap is set, and the trap marks a
	 * cancel that comes before the command started, so a cancel written right after this call is
	 * not lost.
	 */
	public boolean exec(String command)
	{
		if (activeCommand != null) waitResult(false);
		if (!isAvailable()) return false;
		exitCode = -1;
		lastError = null;
		activeCommand = command;
		if (send("C=\"kill $( (trap 'k=1; K $p' TERM; read -r i x </proc/self/stat; echo $i; exec >&4 2>&3; eval "
				+ quote(command) + " 3>&- 4>&- & p=$!; [ -z $k ] || K $p; wait $p; echo \"" + end + "$?\"; echo " + end + " >&2) & )\"\n"))
			return true;
		activeCommand = null;
		return false;
	}

	/**
	 * The next output line of the running command, null at its end (exitCode and lastError are set
	 * then). Without wait, null also when no line is ready yet.
	 */
	public String readLine(boolean wait)
	{
		if (activeCommand == null) return null;
		String line;
		try
		{
			if (!wait && !out.ready()) return null;
			line = out.readLine();
		} catch (IOException e)
		{
			line = null;
		}
		if (line == null)
		{
			finish(-1);
			state = 0;
			return null;
		}
		final int at = line.indexOf(end);
		if (at < 0) return line;
		finish(Integer.parseInt(line.substring(at + end.length())));
		// output without a final newline ends on the marker's line
		return at > 0 ? line.substring(0, at) : null;
	}

	/** Writes to the shell's input. */
	public void write(String text)
	{
		send(text);
	}

	/** Reads the running command to its end, killing it first with cancel. */
	public void waitResult(boolean cancel)
	{
		final String command = activeCommand;
		if (command == null) return;
		if (cancel) killCommand(command);
		while (readLine(true) != null) ;
	}

	/** Kills the command if it is still the running one; its output then ends as usual. */
	public void killCommand(String command)
	{
		if (command.equals(activeCommand)) send(cancelName + "\n");
	}

	/** Kills the running command and ends the shell. */
	@Override
	public void close()
	{
		if (process == null) return;
		final String command = activeCommand;
		if (command != null) killCommand(command);
		try
		{
			in.close();
		} catch (IOException ignore)
		{
		}
		state = 0;
	}

	private synchronized boolean send(String text)
	{
		try
		{
			in.write(text);
			in.flush();
			return true;
		} catch (IOException e)
		{
			return false;
		}
	}

	private void finish(int code)
	{
		exitCode = code;
		try
		{
			final String error = errors.take();
			lastError = error.isEmpty() ? null : error;
		} catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		activeCommand = null;
	}

	/** Collects stderr per command: the text up to each end marker, and the rest at end of stream. */
	private void readErrors()
	{
		final StringBuilder text = new StringBuilder();
		try (BufferedReader err = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8)))
		{
			String line;
			while ((line = err.readLine()) != null)
			{
				final int at = line.indexOf(end);
				if (at < 0)
				{
					text.append(text.length() == 0 ? "" : "\n").append(line);
					continue;
				}
				text.append(line, 0, at);
				errors.add(text.toString().trim());
				text.setLength(0);
			}
		} catch (IOException ignore)
		{
		}
		errors.add(text.toString().trim());
	}

	/** A process of the privileged server, seen through its binder; its pipes are taken at the start. */
	private static final class ServerProcess extends Process
	{
		private final RemoteProcess remote;
		private final OutputStream in;
		private final InputStream out;
		private final InputStream err;

		private ServerProcess(RemoteProcess remote) throws RemoteException
		{
			this.remote = remote;
			in = new ParcelFileDescriptor.AutoCloseOutputStream(remote.getOutputStream());
			out = new ParcelFileDescriptor.AutoCloseInputStream(remote.getInputStream());
			err = new ParcelFileDescriptor.AutoCloseInputStream(remote.getErrorStream());
		}

		/** Starts sh in the server; null when no server was handed over or it does not run. */
		static ServerProcess start() throws IOException
		{
			if (server == null) return null;
			try
			{
				final ServerService service = new ServerService.Stub.Proxy(server);
				if (!service.isRunning()) return null;
				final RemoteProcess remote = service.newProcess(new String[]{"sh"});
				if (remote == null) throw new IOException("the server started no process");
				return new ServerProcess(remote);
			} catch (RemoteException e)
			{
				return null;
			} catch (IllegalStateException e)
			{
				// the server's own failure to start the process
				throw new IOException(e.getMessage());
			}
		}

		@Override
		public OutputStream getOutputStream()
		{
			return in;
		}

		@Override
		public InputStream getInputStream()
		{
			return out;
		}

		@Override
		public InputStream getErrorStream()
		{
			return err;
		}

		@Override
		public int waitFor()
		{
			try
			{
				return remote.waitFor();
			} catch (RemoteException e)
			{
				return -1;
			}
		}

		/** The server answers a process that still runs with an IllegalArgumentException. */
		@Override
		public int exitValue()
		{
			try
			{
				return remote.exitValue();
			} catch (IllegalArgumentException e)
			{
				throw new IllegalThreadStateException(e.getMessage());
			} catch (RemoteException e)
			{
				return -1;
			}
		}

		@Override
		public void destroy()
		{
			try
			{
				remote.destroy();
			} catch (RemoteException ignore)
			{
			}
		}
	}
}
