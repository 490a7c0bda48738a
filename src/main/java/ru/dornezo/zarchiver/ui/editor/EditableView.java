/*
 * Draws an EditableText in rows, optionally wrapped to the width, with line numbers and syntax
 * colours. It takes edits from keys and from the input method. rebuildLayout turns the text into
 * the row arrays, the gutter width, the widest line width and the cached colours. onDraw, the
 * scrolling code and the offset lookups only read those values. Every edit goes through insert or
 * delete, then changed. changed rebuilds the layout before select runs, because select locates the
 * cursor in the row arrays. selStart and selEnd are -1 until a tap, key or edit places them.
 */
package ru.dornezo.zarchiver.ui.editor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import java.util.Arrays;

import ui.DrawableHelper;

/**
 * The editor's text view: draws the text in rows, wrapped to the width or not, with line numbers
 * and syntax colours, and takes typing from keys and the input method at the cursor.
 */
public final class EditableView extends View
{
	/** Told of each change of the text. */
	public interface TextChangeListener
	{
		/**
		 * changed calls this with true after every edit.
		 */
		void updateTitle(boolean modified);
	}

	/** Font families in the order of ZTextEditor.fontFamilyIds. */
	private static final String[] FAMILIES = {"serif", "sans-serif", "monospace", "sans-serif-light", "sans-serif-condensed"};
	/** Keyword, string and comment colours; plain text takes the theme's. */
	private static final int[] COLORS = {0, 0xFF3F6FD8, 0xFF4CA04C, 0xFF909090};

	public final EditableText buffer = new EditableText();
	public boolean wordWrap;
	public boolean lineNumber;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final GestureDetector gestures;
	/**
	 * This is a copy, so the theme's plain colour can be set without changing COLORS. Line numbers
	 * still draw in COLORS[COMMENT].
	 */
	private final int[] colors = COLORS.clone();
	private TextChangeListener listener;
	/** The first character and the line of each shown row; rows is how many there are. */
	private int[] rowStarts = {0};
	private int[] rowLines = {0};
	private int rows = 1;
	/**
	 * This can be shorter than the text, and onDraw treats characters past its end as plain.
	 */
	private byte[] charColors = new byte[0];
	/**
	 * The x where text starts: room for the line numbers, or one space without them.
	 */
	private float gutter;
	/**
	 * Measured only without wrap; it bounds horizontal scrolling.
	 */
	private float widest;
	private int selStart = -1;
	private int selEnd = -1;

	public EditableView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setFocusable(true);
		setFocusableInTouchMode(true);
		colors[EditableText.PLAIN] = DrawableHelper.getAttrColor(context, android.R.attr.textColorPrimary);
		gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onDown(MotionEvent e)
			{
				// Claiming the down event lets the detector receive the scroll and tap that
				// follow.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy)
			{
				scrollWithin(getScrollX() + (int) dx, getScrollY() + (int) dy);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e)
			{
				// Adding the scroll turns view coordinates into whole-text coordinates.
				final int off = offsetAt(e.getX() + getScrollX(), e.getY() + getScrollY());
				select(off, off, off);
				requestFocus();
				getContext().getSystemService(InputMethodManager.class).showSoftInput(EditableView.this, 0);
				return true;
			}
		});
	}

	public EditableText getEditable()
	{
		return buffer;
	}

	public void setTextChangeListener(TextChangeListener listener)
	{
		this.listener = listener;
	}

	/** A family by its index in ZTextEditor.fontFamilyIds. */
	public void setFont(int family)
	{
		// The index is clamped, so 7 selects "sans-serif-condensed" and -1 selects "serif".
		paint.setTypeface(Typeface.create(FAMILIES[Math.max(0, Math.min(family, FAMILIES.length - 1))], Typeface.NORMAL));
		rebuildLayout();
	}

	/** The text size in scaled pixels. */
	public void setFontSize(int size)
	{
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, getResources().getDisplayMetrics()));
		rebuildLayout();
	}

	public void setWordWrap(boolean wrap)
	{
		wordWrap = wrap;
		rebuildLayout();
	}

	public void setLineNumber(boolean show)
	{
		lineNumber = show;
		rebuildLayout();
	}

	public int getSyntax()
	{
		return buffer.getSyntaxType();
	}

	public void setSyntax(int syntax)
	{
		buffer.setSyntaxType(syntax);
		rebuildLayout();
	}

	/** Splits the text into rows and colours it again; may run off the UI thread. */
	public synchronized void rebuildLayout()
	{
		final EditableText text = buffer;
		final int n = text.length();
		int lines = 1;
		// The line count is the number of newlines plus one, so empty text has 1 line. It sizes
		// the row arrays and the line-number gutter.
		for (int i = 0; i < n; i++)
			if (text.charAt(i) == '\n')
				lines++;
		final float pad = paint.measureText(" ");
		// The widest number is the last one. With 120 lines, "120" is measured, plus a space on
		// each side.
		final float left = lineNumber ? paint.measureText(String.valueOf(lines)) + 2 * pad : pad;
		final float width = getWidth() - left - pad;
		int[] starts = new int[lines];
		int[] rowLine = new int[lines];
		int count = 0;
		float max = 0;
		// Using start <= n gives a trailing newline, or empty text, its own empty last row.
		for (int line = 0, start = 0; start <= n; line++)
		{
			int end = start;
			while (end < n && text.charAt(end) != '\n')
				end++;
			int p = start;
			do
			{
				// The arrays start at the line count and double when wrapping adds more rows.
				if (count == starts.length)
				{
					starts = Arrays.copyOf(starts, count * 2);
					rowLine = Arrays.copyOf(rowLine, count * 2);
				}
				starts[count] = p;
				rowLine[count++] = line;
				// breakText returns how many characters fit. Math.max(1, ...) still moves forward
				// when one character is wider than the row. The do-while gives an empty line
				// exactly one row.
				p += wordWrap && width > 0 ? Math.max(1, paint.breakText(text, p, end, true, width, null)) : end - p;
			} while (p < end);
			if (!wordWrap)
				max = Math.max(max, paint.measureText(text, start, end));
			start = end + 1;
		}
		// Colours are recomputed over the whole text on every rebuild.
		charColors = text.colors();
		// A new text keeps no selection
		if (selEnd > n || selStart > n)
			selStart = selEnd = -1;
		rowLines = rowLine;
		rowStarts = starts;
		rows = count;
		gutter = left;
		widest = max;
		// postInvalidate is used because this may run off the UI thread.
		postInvalidate();
	}

	/** Selects the text from start to end and scrolls to the cursor, which is at end when cursor is negative. */
	public void select(int start, int end, int cursor)
	{
		selStart = start;
		selEnd = end;
		final int off = cursor < 0 ? end : cursor;
		final int row = rowOf(off);
		final float lh = paint.getFontSpacing();
		final float x = wordWrap ? 0 : gutter + paint.measureText(buffer, rowStarts[row], off);
		int sx = getScrollX();
		int sy = getScrollY();
		// A cursor row that is not fully in view is centred. With a spacing of 40, height 800 and
		// row 50, sy becomes 2000 - 400 = 1600.
		if (row * lh < sy || (row + 1) * lh > sy + getHeight())
			sy = (int) (row * lh - getHeight() / 2f);
		if (x < sx + gutter || x > sx + getWidth())
			sx = (int) (x - getWidth() / 2f);
		scrollWithin(sx, sy);
		invalidate();
	}

	/** End of the selection, or the cursor; -1 before either was placed. */
	public int getSelectionEnd()
	{
		return selEnd;
	}

	private void scrollWithin(int x, int y)
	{
		// Lets the widest line's end reach mid-view. With gutter 30, widest 1000 and width 600,
		// maxX is 730.
		final int maxX = wordWrap ? 0 : (int) Math.max(0, gutter + widest - getWidth() / 2f);
		final int maxY = (int) Math.max(0, rows * paint.getFontSpacing() - getHeight());
		scrollTo(Math.max(0, Math.min(x, maxX)), Math.max(0, Math.min(y, maxY)));
	}

	private int rowOf(int offset)
	{
		// Row starts are strictly increasing. A miss returns -(insertion point) - 1, and -row - 2
		// is the row before that point. For starts {0, 10, 25}, offset 12 gives -3 and so row 1.
		final int row = Arrays.binarySearch(rowStarts, 0, rows, offset);
		return row >= 0 ? row : -row - 2;
	}

	private int rowEnd(int row)
	{
		// The newline that closes a line is not part of its row. A wrapped row ends without one.
		final int end = row + 1 < rows ? rowStarts[row + 1] : buffer.length();
		return end > rowStarts[row] && buffer.charAt(end - 1) == '\n' ? end - 1 : end;
	}

	/** The offset nearest to the point x, y of the whole text. */
	private int offsetAt(float x, float y)
	{
		final int row = Math.max(0, Math.min(rows - 1, (int) (y / paint.getFontSpacing())));
		final int start = rowStarts[row];
		// Returns the count of characters whose width fits before x, so a point inside a character
		// lands before it. Points in the gutter give the row start.
		return start + (x <= gutter ? 0 : paint.breakText(buffer, start, rowEnd(row), true, x - gutter, null));
	}

	/** Puts s in place of the selection, or at the cursor; nothing while the view is off. */
	private void insert(CharSequence s)
	{
		if (!isEnabled())
			return;
		// With no selection yet, both ends are -1 and the text goes in at offset 0.
		final int start = Math.max(0, Math.min(selStart, selEnd));
		buffer.replace(start, Math.max(start, selEnd), s);
		// The cursor lands just after the inserted text.
		changed(start + s.length());
	}

	/** Deletes the selection, or count characters before the cursor. */
	private void delete(int count)
	{
		final int end = Math.max(0, selEnd);
		// With no range selected, this deletes up to count characters back from the cursor,
		// stopping at 0. Cursor 5 with count 1 removes 4..5.
		final int start = selStart != selEnd ? Math.max(0, Math.min(selStart, selEnd)) : Math.max(0, end - count);
		if (start == end || !isEnabled())
			return;
		buffer.replace(start, end, "");
		changed(start);
	}

	private void changed(int cursor)
	{
		// The rebuild must come first, because select looks up the new cursor in rowStarts.
		rebuildLayout();
		select(cursor, cursor, cursor);
		if (listener != null)
			listener.updateTitle(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// Only wrapped rows depend on the width.
		if (wordWrap)
			rebuildLayout();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		final float lh = paint.getFontSpacing();
		final float base = -paint.ascent();
		final byte[] cc = charColors;
		final int first = Math.max(0, (int) (getScrollY() / lh));
		// Only the visible rows are drawn, plus up to two partly shown rows.
		final int last = Math.min(rows, first + (int) (getHeight() / lh) + 2);
		for (int row = first; row < last; row++)
		{
			final int start = rowStarts[row];
			final int end = rowEnd(row);
			final float y = row * lh;
			// Only the first row of each line gets a number. The number is drawn at the current
			// horizontal scroll, so it stays at the left edge.
			if (lineNumber && (row == 0 || rowLines[row - 1] != rowLines[row]))
			{
				paint.setColor(COLORS[EditableText.COMMENT]);
				canvas.drawText(String.valueOf(rowLines[row] + 1), getScrollX() + paint.measureText(" "), y + base, paint);
			}
			// The selection is clipped to this row. An empty selection at the cursor draws a
			// 2-pixel bar while focused.
			final int s = Math.max(start, Math.min(selStart, selEnd));
			final int e = Math.min(end, Math.max(selStart, selEnd));
			if (s < e || s == e && s == selEnd && isFocused())
			{
				paint.setColor(s < e ? 0x6633B5E5 : colors[EditableText.PLAIN]);
				final float x = gutter + paint.measureText(buffer, start, s);
				canvas.drawRect(x, y, s < e ? gutter + paint.measureText(buffer, start, e) : x + 2, y + lh, paint);
			}
			float x = gutter;
			// Each run of one colour class is drawn in a single call, and x advances by the run's
			// measured width.
			for (int i = start, j; i < end; i = j)
			{
				final byte c = i < cc.length ? cc[i] : 0;
				for (j = i + 1; j < end && j < cc.length && cc[j] == c; )
					j++;
				paint.setColor(colors[c]);
				canvas.drawText(buffer, i, j, x, y + base, paint);
				x += paint.measureText(buffer, i, j);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return gestures.onTouchEvent(event) || super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Before any cursor is placed, keys act from offset 0.
		final int cursor = Math.max(0, selEnd);
		final int row = rowOf(cursor);
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DEL:
			delete(1);
			return true;
		case KeyEvent.KEYCODE_ENTER:
			insert("\n");
			return true;
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			final int to = Math.max(0, Math.min(buffer.length(), cursor + (keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1)));
			select(to, to, to);
			return true;
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_DOWN:
			final int next = row + (keyCode == KeyEvent.KEYCODE_DPAD_UP ? -1 : 1);
			if (next < 0 || next >= rows)
				return true;
			// Keeps the same character column and stops at the end of the target row. Cursor 14 in
			// a row starting at 10 moves to 34 in a row starting at 30, if that row is long
			// enough.
			final int off = Math.min(rowStarts[next] + cursor - rowStarts[row], rowEnd(next));
			select(off, off, off);
			return true;
		}
		final int c = event.getUnicodeChar();
		// Control characters and Ctrl combinations are passed on to the default handling.
		if (c == 0 || Character.isISOControl(c) || event.isCtrlPressed())
			return super.onKeyDown(keyCode, event);
		insert(String.valueOf((char) c));
		return true;
	}

	@Override
	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo info)
	{
		info.inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		return new BaseInputConnection(this, false)
		{
			@Override
			public boolean commitText(CharSequence text, int newCursorPosition)
			{
				insert(text);
				return true;
			}

			@Override
			public boolean deleteSurroundingText(int before, int after)
			{
				// Removes the selection, or before characters behind the cursor.
				delete(before);
				return true;
			}
		};
	}
}
