package com.selravan.game.sdk.download;

import android.net.Uri;

/**
 * A file to download, where it was saved, and who hears the outcome.
 */
public final class DownloadRequest
{
	public interface DownloadRequestListener
	{
		void onDownloadSuccess(DownloadRequest downloadRequest);

		void onDownloadError(String title, String message);

		void onDownloadCancel();
	}

	private String _url;
	private String _filePath;
	private DownloadRequestListener _listener;

	public String getUrl()
	{
		return _url;
	}

	public void setUrl(String url)
	{
		_url = url;
	}

	public DownloadRequestListener getListener()
	{
		return _listener;
	}

	public void setListener(DownloadRequestListener listener)
	{
		_listener = listener;
	}

	/** The last segment of the URL's path. */
	public String getFileName()
	{
		return Uri.parse(_url).getLastPathSegment();
	}

	public String getFilePath()
	{
		return _filePath;
	}

	public void setFilePath(String filePath)
	{
		_filePath = filePath;
	}
}
