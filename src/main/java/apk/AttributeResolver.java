package apk;

import android.util.AttributeSet;

import arsc.ResourceTable;

import common.ArchiveUtils;

/** Reads an element's attributes as a styleable lists them, references resolved through the APK's resources. */
public final class AttributeResolver
{
	private final ResourceTable resources;

	public AttributeResolver(ResourceTable resources)
	{
		this.resources = resources;
	}

	/**
	 * The values of the attributes ids (by names where the file gives no attribute id), by their
	 * index in ids.
	 */
	public ResolvedAttributes obtain(AttributeSet attrs, String[] names, int[] ids)
	{
		final String[] values = new String[ids.length];
		for (int i = 0; i < attrs.getAttributeCount(); i++)
		{
			final int id = attrs.getAttributeNameResource(i);
			for (int k = 0; k < ids.length; k++)
			{
				if (id != 0 ? id != ids[k] : !names[k].equals(attrs.getAttributeName(i)))
					continue;
				String value = attrs.getAttributeValue(i);
				if (value != null && value.startsWith("@"))
				{
					final ResourceTable.Value v = resources.resolve(ArchiveUtils.parseInt(0, value.substring(1)), null);
					value = v == null ? null : v.toString();
				}
				values[k] = value;
			}
		}
		return new ResolvedAttributes(values);
	}
}
