/*
 * Turns SVG path data into an android Path: a regular expression splits it into letters and
 * numbers, then one loop reads each command with the numbers it needs and draws it, tracking the
 * current point, the subpath start and the last control point. Arcs go to a helper that draws
 * cubic pieces. Reading stops at an unknown letter, at numbers after Z, or when too few tokens
 * remain.
 */
package pathdata;

import android.graphics.Matrix;
import android.graphics.Path;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads the path data of a vector drawable, the commands of SVG paths. */
public final class PathDataParser
{
	/**
	 * Numbers need no separator between them, so "1.5.5-2" gives 1.5, .5 and -2.
	 */
	private static final Pattern TOKEN = Pattern.compile("[A-Za-z]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
	private static final String COMMANDS = "MLHVCSQTAZ";
	/** The numbers each command takes. */
	private static final int[] ARGS = {2, 2, 1, 1, 6, 4, 4, 2, 7, 0};

	/** The path of data: M, L, H, V, C, S, Q, T, A and Z, in upper case absolute and in lower case relative. */
	public static Path parse(String data)
	{
		final ArrayList<String> tokens = new ArrayList<>();
		for (Matcher m = TOKEN.matcher(data); m.find(); )
			tokens.add(m.group());
		final Path path = new Path();
		// Current point, start of the subpath, last control point
		float x = 0, y = 0, sx = 0, sy = 0, cx = 0, cy = 0;
		char cmd = 'M', prev = ' ';
		for (int i = 0; i < tokens.size(); )
		{
			final boolean letter = Character.isLetter(tokens.get(i).charAt(0));
			if (letter)
				cmd = tokens.get(i++).charAt(0);
			final char op = Character.toUpperCase(cmd);
			final int kind = COMMANDS.indexOf(op);
			// Numbers after Z, or too few numbers left
			if (kind < 0 || ARGS[kind] == 0 && !letter || i + ARGS[kind] > tokens.size())
				break;
			final float[] a = new float[ARGS[kind]];
			for (int k = 0; k < a.length; k++)
				a[k] = Float.parseFloat(tokens.get(i++));
			// Lower-case commands are offsets from the current point: from (10, 5), l 2 3 draws to
			// (12, 8).
			final float ox = cmd == op ? 0 : x, oy = cmd == op ? 0 : y;
			// S reflects the last control point only after C or S, T only after Q or T; otherwise
			// the current point serves instead.
			final boolean smooth = "CS".indexOf(prev) >= 0 && op == 'S' || "QT".indexOf(prev) >= 0 && op == 'T';
			switch (op)
			{
				case 'M':
					path.moveTo(sx = x = ox + a[0], sy = y = oy + a[1]);
					// Extra number pairs after a moveto are read as line-tos of the same case.
					cmd = cmd == op ? 'L' : 'l';
					break;
				case 'L':
					path.lineTo(x = ox + a[0], y = oy + a[1]);
					break;
				case 'H':
					path.lineTo(x = ox + a[0], y);
					break;
				case 'V':
					path.lineTo(x, y = oy + a[0]);
					break;
				case 'C':
					path.cubicTo(ox + a[0], oy + a[1], cx = ox + a[2], cy = oy + a[3], x = ox + a[4], y = oy + a[5]);
					break;
				case 'S':
					path.cubicTo(smooth ? 2 * x - cx : x, smooth ? 2 * y - cy : y, cx = ox + a[0], cy = oy + a[1], x = ox + a[2], y = oy + a[3]);
					break;
				case 'Q':
					path.quadTo(cx = ox + a[0], cy = oy + a[1], x = ox + a[2], y = oy + a[3]);
					break;
				case 'T':
					path.quadTo(cx = smooth ? 2 * x - cx : x, cy = smooth ? 2 * y - cy : y, x = ox + a[0], y = oy + a[1]);
					break;
				case 'A':
					arc(path, x, y, x = ox + a[5], y = oy + a[6], a[0], a[1], a[2], a[3] != 0, a[4] != 0);
					break;
				default:
					path.close();
					x = sx;
					y = sy;
			}
			if ("CSQT".indexOf(op) < 0)
			{
				cx = x;
				cy = y;
			}
			prev = op;
		}
		return path;
	}

	/** An elliptic arc from (x1, y1) to (x2, y2) as SVG gives it, drawn as cubic curves of at most 90 degrees. */
	private static void arc(Path path, float x1, float y1, float x2, float y2, float rx, float ry, float angle, boolean large, boolean sweep)
	{
		rx = Math.abs(rx);
		ry = Math.abs(ry);
		if (rx == 0 || ry == 0)
		{
			path.lineTo(x2, y2);
			return;
		}
		final double phi = Math.toRadians(angle), cos = Math.cos(phi), sin = Math.sin(phi);
		final double dx = (x1 - x2) / 2.0, dy = (y1 - y2) / 2.0;
		final double px = cos * dx + sin * dy, py = -sin * dx + cos * dy;
		// Radii too small to span both endpoints are scaled until they just do: from (0, 0) to
		// (10, 0) with rx = ry = 2, px is -5, the sum 6.25, grow 2.5, so both radii become 5.
		final double grow = Math.sqrt(Math.max(1, px * px / (rx * rx) + py * py / (ry * ry)));
		rx *= grow;
		ry *= grow;
		final double rxy = (double) rx * rx * py * py + (double) ry * ry * px * px;
		// The flags choose between the two possible centers by the sign; in that example both
		// terms are 625, so c is 0 and the center is the chord midpoint.
		final double c = (large == sweep ? -1 : 1) * Math.sqrt(Math.max(0, ((double) rx * rx * ry * ry - rxy) / rxy));
		final double qx = c * rx * py / ry, qy = -c * ry * px / rx;
		final double start = Math.atan2((py - qy) / ry, (px - qx) / rx);
		double extent = Math.atan2((-py - qy) / ry, (-px - qx) / rx) - start;
		if (sweep && extent < 0)
			extent += 2 * Math.PI;
		else if (!sweep && extent > 0)
			extent -= 2 * Math.PI;
		// Unit circle segments, mapped onto the ellipse
		final Matrix m = new Matrix();
		m.setScale(rx, ry);
		m.postRotate(angle);
		m.postTranslate((float) (cos * qx - sin * qy + (x1 + x2) / 2.0), (float) (sin * qx + cos * qy + (y1 + y2) / 2.0));
		// One piece per started quarter turn; the allowance keeps an exact 90 degrees at one piece
		// despite rounding.
		final int n = (int) Math.ceil(Math.abs(extent) / (Math.PI / 2) - 1e-6);
		// t is the handle length that makes a cubic follow a circular arc of step radians; about
		// 0.552 for a quarter turn.
		final double step = extent / n, t = 4.0 / 3 * Math.tan(step / 4);
		for (int i = 0; i < n; i++)
		{
			final double a = start + i * step, b = a + step;
			final float[] p = {(float) (Math.cos(a) - t * Math.sin(a)), (float) (Math.sin(a) + t * Math.cos(a)),
					(float) (Math.cos(b) + t * Math.sin(b)), (float) (Math.sin(b) - t * Math.cos(b)), (float) Math.cos(b), (float) Math.sin(b)};
			m.mapPoints(p);
			path.cubicTo(p[0], p[1], p[2], p[3], p[4], p[5]);
		}
	}
}
