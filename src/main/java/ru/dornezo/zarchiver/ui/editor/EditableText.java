/*
 * Holds the editor's text in a StringBuilder, keeps size equal to its length after each change,
 * and colours it by one chosen syntax. setSyntaxType picks a row of RULES and builds the keyword
 * set from it. colors() then scans the whole text once, from left to right, and gives each run a
 * colour class. EditableView reads the text through the CharSequence methods and indexes its
 * colour table with these classes.
 */
package ru.dornezo.zarchiver.ui.editor;

import java.util.Arrays;
import java.util.HashSet;

/** The editor's text: a growable character buffer and the syntax it is coloured in. */
public final class EditableText implements CharSequence
{
	/** Colour classes that colors() gives each character. */
	static final byte PLAIN = 0, KEYWORD = 1, STRING = 2, COMMENT = 3;

	/**
	 * For each syntax id, 1 to 13 as ZTextEditor.syntaxIds gives them: keywords, line comment start,
	 * block comment start and end, quote characters.
	 */
	private static final String[][] RULES = {
		null,
		{"auto bool break case char class const continue default delete do double else enum extern false float for if include inline int long"
				+ " namespace new private protected public return short signed sizeof static struct switch template this true typedef union"
				+ " unsigned using virtual void volatile while", "//", "/*", "*/", "\"'"},
		{"abstract boolean break byte case catch char class continue default do double else enum extends false final finally float for if"
				+ " implements import instanceof int interface long new null package private protected public return short static super"
				+ " switch synchronized this throw throws true try void volatile while", "//", "/*", "*/", "\"'"},
		{"as break const continue crate else enum extern false fn for if impl in let loop match mod move mut pub ref return self Self static"
				+ " struct super trait true type unsafe use where while", "//", "/*", "*/", "\"'"},
		{"abstract as base bool break byte case catch char class const continue decimal default do double else enum false finally float for"
				+ " foreach if in int interface internal is long namespace new null object out override private protected public readonly ref"
				+ " return sealed short static string struct switch this throw true try using var virtual void while", "//", "/*", "*/", "\"'"},
		{"break case chan const continue default defer else fallthrough false for func go goto if import interface map nil package range"
				+ " return select struct switch true type var", "//", "/*", "*/", "\"'`"},
		{"async await break case catch class const continue default delete do else export extends false finally for function if import in"
				+ " instanceof let new null return super switch this throw true try typeof undefined var void while yield", "//", "/*", "*/", "\"'`"},
		{"abstract and array as break case catch class const continue default do echo else elseif extends false final for foreach function"
				+ " if implements include interface namespace new null private protected public require return static switch throw true try"
				+ " use var while", "//", "/*", "*/", "\"'"},
		{"and as assert async await break class continue def del elif else except False finally for from global if import in is lambda None"
				+ " nonlocal not or pass raise return True try while with yield", "#", null, null, "\"'"},
		{"alias and begin break case class def defined do else elsif end ensure false for if in module next nil not or redo rescue retry"
				+ " return self super then true undef unless until when while yield", "#", null, null, "\"'"},
		{"case do done elif else esac export fi for function if in local read return select then until while", "#", null, null, "\"'"},
		{"", null, "<!--", "-->", "\""},
		{"", "#", null, null, "\""},
		{"", null, "/*", "*/", "\"'"},
	};

	private final StringBuilder text = new StringBuilder();
	/** Number of characters held. */
	public int size;
	/**
	 * 0 means no colouring; otherwise this is a row index into RULES.
	 */
	private int syntax;
	/**
	 * Rebuilt whenever the syntax changes; it is empty for syntax 0.
	 */
	private HashSet<String> keywords = new HashSet<>();

	public void clear()
	{
		text.setLength(0);
		size = 0;
	}

	public void append(CharSequence s)
	{
		text.append(s);
		size = text.length();
	}

	/** Puts s in place of the characters from start to end. */
	void replace(int start, int end, CharSequence s)
	{
		text.replace(start, end, s.toString());
		size = text.length();
	}

	/** The syntax id to colour in, 0 or an unknown id for none. */
	public void setSyntaxType(int type)
	{
		// RULES has 14 rows, so only 1 to 13 are kept. For example, 14 or -2 both become 0.
		syntax = type > 0 && type < RULES.length ? type : 0;
		// Syntaxes 11 to 13 have an empty keyword list, so split gives {""}. No identifier run
		// matches it, because a run is never empty.
		keywords = syntax == 0 ? new HashSet<>() : new HashSet<>(Arrays.asList(RULES[syntax][0].split(" ")));
	}

	int getSyntaxType()
	{
		return syntax;
	}

	/** The colour class of each character: keywords, strings and comments of the syntax. */
	byte[] colors()
	{
		// The result has one class per character and is all PLAIN when no syntax is set.
		final int n = text.length();
		final byte[] colors = new byte[n];
		if (syntax == 0)
			return colors;
		final String[] rule = RULES[syntax];
		final String s = text.toString();
		// Each pass colours one run [i, end) and jumps to end. Every branch makes end greater than
		// i, so the scan always moves forward.
		for (int i = 0; i < n; )
		{
			final char c = s.charAt(i);
			int end = i + 1;
			byte color = PLAIN;
			if (rule[2] != null && s.startsWith(rule[2], i))
			{
				end = s.indexOf(rule[3], i + rule[2].length());
				end = end < 0 ? n : end + rule[3].length();
				color = COMMENT;
			}
			else if (rule[1] != null && s.startsWith(rule[1], i))
			{
				// The comment stops before the newline. The newline is then coloured PLAIN by the
				// next pass.
				end = s.indexOf('\n', i);
				end = end < 0 ? n : end;
				color = COMMENT;
			}
			else if (rule[4].indexOf(c) >= 0)
			{
				// A backslash skips the next character, so an escaped quote does not close the
				// string. For "a\"b", the scan steps over the backslash pair, stops on the last
				// quote, and colours all 6 characters.
				while (end < n && s.charAt(end) != c && s.charAt(end) != '\n')
					end += s.charAt(end) == '\\' ? 2 : 1;
				// The +1 takes in the closing quote. Math.min keeps end within the text when a
				// trailing backslash pushes the scan past n.
				end = Math.min(n, end + 1);
				color = STRING;
			}
			else if (Character.isJavaIdentifierStart(c))
			{
				// A digit cannot start an identifier, so "2if" colours '2' as PLAIN on its own and
				// then looks up "if" as a keyword.
				while (end < n && Character.isJavaIdentifierPart(s.charAt(end)))
					end++;
				if (keywords.contains(s.substring(i, end)))
					color = KEYWORD;
			}
			Arrays.fill(colors, i, end, color);
			i = end;
		}
		return colors;
	}

	@Override
	public int length()
	{
		return text.length();
	}

	@Override
	public char charAt(int index)
	{
		return text.charAt(index);
	}

	@Override
	public CharSequence subSequence(int start, int end)
	{
		return text.subSequence(start, end);
	}

	@Override
	public String toString()
	{
		return text.toString();
	}
}
