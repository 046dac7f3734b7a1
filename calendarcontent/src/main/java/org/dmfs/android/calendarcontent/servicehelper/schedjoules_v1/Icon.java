package org.dmfs.android.calendarcontent.servicehelper.schedjoules_v1;

/**
 * The icon of an item: its url and its ETag.
 */
public class Icon
{
	final String path;
	final String etag;


	public Icon(String path, String etag)
	{
		this.path = path;
		this.etag = etag;
	}
}
