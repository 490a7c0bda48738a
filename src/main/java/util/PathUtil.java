package util;

import java.io.File;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Pattern;

public final class PathUtil
{
	/** Size unit labels appended to formatted amounts. */
	public static String unitKb = " KB";
	public static String unitMb = " MB";

	public static boolean isEmpty(String text)
	{
		return text == null || text.isEmpty();
	}

	/**
	 * Turns a search mask into patterns for names lower-cased with the default locale. '*' matches
	 * any run and '?' one character; a mask with neither matches names containing it. Without
	 * shell, [0] is the regex. With shell, [0] is the glob for find -name ("*", as -name is
	 * case-sensitive) and [1] the regex.
	 */
	public static String[] splitMask(String mask, boolean shell)
	{
		String lower = mask.toLowerCase(Locale.getDefault());
		boolean wild = lower.indexOf('*') >= 0 || lower.indexOf('?') >= 0;
		StringBuilder regex = new StringBuilder(wild ? "" : ".*");
		for (int i = 0; i < lower.length(); i++)
		{
			char c = lower.charAt(i);
			if (c == '*')
				regex.append(".*");
			else if (c == '?')
				regex.append('.');
			else
			{
				if (!Character.isLetterOrDigit(c))
					regex.append('\\');
				regex.append(c);
			}
		}
		if (!wild)
			regex.append(".*");
		return shell ? new String[] {"*", regex.toString()} : new String[] {regex.toString()};
	}

	/** Splits at each separator, keeping empty fields: "a\t\tb" gives "a", "", "b". */
	public static String[] split(String text, char separator)
	{
		return text.split(Pattern.quote(String.valueOf(separator)), -1);
	}

	/** The path with symbolic links resolved, or the path as given when that fails. */
	public static String resolve(String path)
	{
		try
		{
			return new File(path).getCanonicalPath();
		}
		catch (IOException e)
		{
			return path;
		}
	}
}
