/*
 * Runnable that clears the loading state of the given text editor when it runs.
 */
package app.task;

import ru.dornezo.zarchiver.ZTextEditor;

public final class EditorRefreshTask implements Runnable {
	public final ZTextEditor editor;
	public EditorRefreshTask(ZTextEditor editor) {
		this.editor = editor;
	}

	@Override
	public void run() {
		editor.setLoading(false);
	}
}
