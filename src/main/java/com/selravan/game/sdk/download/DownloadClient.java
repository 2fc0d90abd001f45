/*
 * Downloads an update APK over HTTP on a background thread and reports the outcome to the
 * request's listener, while a cancellable horizontal progress dialog is shown. The dialog lives in
 * a static field of the splash activity. startDownload resets the per-download fields, shows that
 * dialog and starts a worker thread. The worker follows redirects, checks the content length and
 * the external storage, then streams the body into a file. Any failure is recorded as an error
 * title and message, and submitDownloadResult then sends at most one success or error callback.
 * All of this state sits on one shared instance, so a new startDownload overwrites the fields of
 * the previous one.
 */
package com.selravan.game.sdk.download;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import com.selravan.game.R;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.app.SelravanSplashActivity;
import com.selravan.game.sdk.util.Log;
import com.selravan.game.sdk.util.SelravanUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadClient
{
	/**
	 * Created lazily by getInstance; every download reuses this one object and its fields.
	 */
	private static DownloadClient _instance;

	private DownloadRequest _downloadRequest;
	/**
	 * Set to false by the cancel button on the UI thread and read by the worker's copy loop;
	 * volatile so the worker sees that change.
	 */
	private volatile boolean _isNotCancelled;
	/**
	 * Makes submitDownloadResult notify the listener at most once per startDownload.
	 */
	private boolean _isResultAlreadySubmitted;
	private boolean _isDownloadSuccess;
	/**
	 * Both stay null unless a step fails; no success with a null message produces the generic
	 * error below.
	 */
	private String _errorTitle;
	private String _errorMessage;

	private DownloadClient()
	{
	}

	public static DownloadClient getInstance()
	{
		if (_instance == null)
		{
			_instance = new DownloadClient();
		}
		return _instance;
	}

	/**
	 * Success leads to onDownloadSuccess, and a failure that was not cancelled leads to
	 * onDownloadError with the recorded text. A cancelled run sends nothing here, because the
	 * cancel button already called onDownloadCancel. With no listener the result is only marked as
	 * submitted.
	 */
	private void submitDownloadResult()
	{
		if (_isResultAlreadySubmitted)
		{
			return;
		}
		_isResultAlreadySubmitted = true;

		if (_downloadRequest.getListener() != null)
		{
			if (_isDownloadSuccess)
			{
				_downloadRequest.getListener().onDownloadSuccess(_downloadRequest);
			}
			else if (_isNotCancelled)
			{
				if (_errorMessage != null)
				{
					_downloadRequest.getListener().onDownloadError(_errorTitle, _errorMessage);
				}
				else
				{
					_downloadRequest.getListener().onDownloadError("Unexpected error", "An unexpected error occurred while trying to download the updated APK. If the problem persists, you could also download the new APK manually from the Selravan site.");
				}
			}
		}
	}

	/**
	 * Returns right after starting the worker. Success and error callbacks later run on that
	 * worker thread, while the cancel callback runs from the dialog click.
	 */
	public void startDownload(final Activity activity, final DownloadRequest downloadRequest)
	{
		_downloadRequest = downloadRequest;
		_isNotCancelled = true;
		_isResultAlreadySubmitted = false;
		_isDownloadSuccess = false;
		_errorTitle = null;
		_errorMessage = null;

		SelravanSplashActivity.apkUpdateDownloadProgressDialog = new ProgressDialog(activity);
		SelravanSplashActivity.apkUpdateDownloadProgressDialog.setIndeterminate(false);
		SelravanSplashActivity.apkUpdateDownloadProgressDialog.setMax(100);
		// Back presses and outside touches do not close the dialog, so only the negative button
		// cancels.
		SelravanSplashActivity.apkUpdateDownloadProgressDialog.setCancelable(false);
		SelravanSplashActivity.apkUpdateDownloadProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		SelravanSplashActivity.apkUpdateDownloadProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.download_cancel), new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// The copy loop stops at its next check, and the worker then deletes the partial
				// file.
				_isNotCancelled = false;
				if (_downloadRequest.getListener() != null)
				{
					_downloadRequest.getListener().onDownloadCancel();
				}
			}
		});
		SelravanSplashActivity.apkUpdateDownloadProgressDialog.show();

		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				InputStream inputStream = null;
				OutputStream outputStream = null;
				HttpURLConnection httpUrlConnection = null;

				try
				{
					long fileLength = 0;
					long totalReceived;

					URL url = new URL(_downloadRequest.getUrl());
					// Follow up to 5 redirects
					for (int i=5; i>0; i--)
					{
						if (httpUrlConnection != null)
						{
							httpUrlConnection.disconnect();
						}
						httpUrlConnection = (HttpURLConnection) url.openConnection();
						httpUrlConnection.setRequestMethod("GET");
						httpUrlConnection.setUseCaches(false);
						httpUrlConnection.connect();

						int responseCode = httpUrlConnection.getResponseCode();
						if (responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER)
						{
							url = new URL(httpUrlConnection.getHeaderField("Location"));
						}
						else
						{
							break;
						}
					}

					// An unknown length (reported as -1) or zero is treated as an empty APK. Such
					// a reply never reaches the storage steps.
					if (httpUrlConnection.getContentLength() <= 0)
					{
						_errorTitle = "Server Error";
						_errorMessage = "The updated APK seems to be empty. If the problem persists, you could also download the new APK manually from the Selravan site.";
					}
					else
					{
						// Null when shared storage is unavailable, which the platform documents
						// for getExternalFilesDir.
						File externalFilesDir = SelravanSdk.getSdkContext().getExternalFilesDir(null);
						if (externalFilesDir == null)
						{
							_errorTitle = "Storage Error";
							_errorMessage = "An error occurred while preparing to write to the external storage. Please make sure you have an SD card inserted. If the problem persists, you could also download the new APK manually from the Selravan site.";
						}
						else
						{
							String filePath = externalFilesDir.getPath() + "/selravan_apk_updates/";
							File fileDir = new File(filePath);
							// mkdirs is only tried when the folder is missing; if it returns
							// false, a storage error is recorded.
							if (!fileDir.exists() && !fileDir.mkdirs())
							{
								_errorTitle = "Storage Error";
								_errorMessage = "An error occurred while writing to the external storage. Please make sure you have an SD card inserted. If the problem persists, you could also download the new APK manually from the Selravan site.";
							}
							else if (!SelravanUtil.isEnoughFreeStorageAvailable(filePath, httpUrlConnection.getContentLength()))
							{
								_errorTitle = "Insufficient space";
								_errorMessage = "It appears your SD card does not have enough free space available to download the game update. Please free some space before trying again. You could also download the new APK manually from the Selravan site.";
							}
							else
							{
								// Becomes the denominator of the progress percentage.
								fileLength = httpUrlConnection.getContentLength();
								// Recorded before writing, so the listener can find the file on
								// success; filePath already ends with a slash.
								_downloadRequest.setFilePath(filePath + _downloadRequest.getFileName());
								File fullFilePath = new File(fileDir, _downloadRequest.getFileName());
								outputStream = new FileOutputStream(fullFilePath);
								inputStream = httpUrlConnection.getInputStream();

								byte data[] = new byte[4096];
								int count;
								totalReceived = 0;

								// Each chunk is read before the flag is checked, so a chunk read
								// after cancelling is dropped. Progress uses long math, because
								// 30,000,000 bytes times 100 would overflow an int; 4096 of 8192
								// bytes gives 50.
								while ((count = inputStream.read(data)) != -1 && _isNotCancelled)
								{
									totalReceived += count;
									SelravanSplashActivity.apkUpdateDownloadProgressDialog.setProgress((int) (totalReceived * 100 / fileLength));
									outputStream.write(data, 0, count);
								}

								// Success needs the loop to reach end of stream with the flag
								// still set; a cancelled run removes its file.
								if (_isNotCancelled)
								{
									_isDownloadSuccess = true;
								}
								else if (!fullFilePath.delete())
								{
									Log.d("Cleanup of temporary file not successful or it didn't exist anyway");
								}
							}
						}
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					_errorTitle = "Connection Error";
					_errorMessage = "An error occurred while connecting to the APK download site. If the problem persists, you could also download the new APK manually from the Selravan site.";
				}
				catch (Exception e)
				{
					e.printStackTrace();
					_errorTitle = "System Error";
					_errorMessage = "An system error occurred while trying to download the updated APK. If the problem persists, you could also download the new APK manually from the Selravan site.";
				}
				finally
				{
					if (inputStream != null)
					{
						try
						{
							inputStream.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (outputStream != null)
					{
						try
						{
							outputStream.close();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
					if (httpUrlConnection != null)
					{
						try
						{
							httpUrlConnection.disconnect();
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}

				// Runs after cleanup, so the file is closed before the listener hears of success.
				submitDownloadResult();
			}
		});
		thread.start();
	}
}
