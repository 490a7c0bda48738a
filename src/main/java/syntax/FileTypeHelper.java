package syntax;

import common.ArchiveUtils;

import java.util.HashMap;

/** Picks the editor's syntax for a file. */
public final class FileTypeHelper
{
	/** Extension, or mime subtype without "x-", to syntax id (ids as ZTextEditor.syntaxIds gives them). */
	private static final HashMap<String, Integer> TYPES = new HashMap<>();

	static
	{
		final String[] names = {"c cpp cc cxx h hpp c++src c++hdr csrc chdr", "java", "rs rust", "cs csharp", "go", "js mjs javascript",
				"php", "py python", "rb ruby", "sh bash shellscript", "xml html htm svg xhtml", "conf cfg ini properties prop", "css"};
		for (int id = 1; id <= names.length; id++)
			for (String name : names[id - 1].split(" "))
				TYPES.put(name, id);
	}

	/** The syntax id for the file's extension, else for its mime type; 0 for none. */
	public static int detect(String fileName, String mimeType)
	{
		Integer id = TYPES.get(ArchiveUtils.getExtension(fileName));
		if (id == null && mimeType != null)
		{
			final String sub = mimeType.substring(mimeType.indexOf('/') + 1);
			id = TYPES.get(sub.startsWith("x-") ? sub.substring(2) : sub);
		}
		return id != null ? id : 0;
	}
}
