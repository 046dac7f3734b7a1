/*
 * Read-only holder for one fetch outcome: the body, an etag normalized at construction by a
 * helper, and whether content changed, was unchanged or removed.
 */
package org.dmfs.android.calendarcontent.utils;

public class FetchResult
{

	public static enum Status
	{
		OK, UNCHANGED, REMOVED
	};

	private String content, etag;
	public final Status status;


	public FetchResult(String content, String etag, Status status)
	{
		this.content = content;
		this.etag = org.dmfs.util.StringHelper.normalize(etag);
		this.status = status;
	}


	public String getContent()
	{
		return content;
	}


	public String getEtag()
	{
		return etag;
	}

}
