/*
 * Static helpers for the SDK. They pick the server host for the current environment and open a
 * title's page in the companion app or else the browser. They also read and write small text files
 * in app-private storage. Custom promotions are kept as a JSON list in promotion.txt, read whole
 * and written back whole on each save. Whether the APK update dialog shows depends on the version
 * config and a value kept in the ignored-update file.
 */
package com.selravan.game.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.StatFs;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.selravan.game.sdk.SelravanSdk;
import com.selravan.game.sdk.auth.SelravanUserInfo;
import com.selravan.game.sdk.customapi.model.CustomPromotion;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class SelravanUtil
{
	/**
	 * Holds either "0" or a version code, written by setApkUpdateDialogVisibility and read by
	 * shouldShowApkUpdateDialog.
	 */
	private final static String IGNORED_UPDATE_VERSION_CODE_FILE = "sdk_ignored_update";

	private SelravanUtil() { }

	/**
	 * True only when the active network reports Wi-Fi, cellular or VPN transport. Any other
	 * transport, or no capabilities at all, gives false.
	 */
	public static boolean checkNetworkConnect(Context context)
	{
		ConnectivityManager conMgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conMgr == null)
		{
			return false;
		}
		NetworkCapabilities capabilities = conMgr.getNetworkCapabilities(conMgr.getActiveNetwork());

		if (capabilities != null)
		{
			if(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)||
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
					capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	/**
	 * Returns true only if some activity resolves the deep link and the package is installed. The
	 * false result tells the caller to fall back to the web page.
	 */
	private static boolean crossDeeplinkToNASGamePage(Context context, String titleId)
	{
		Uri uri = Uri.parse("com.project.selravan://deeplink.gamedetails/param?titleId=" + titleId);

		Intent nasGamePageIntent = new Intent(Intent.ACTION_VIEW, uri);

		// NEW_TASK lets startActivity run from a Context that is not an Activity.
		nasGamePageIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK );

		if (nasGamePageIntent.resolveActivity(context.getPackageManager()) != null)
		{
			try
			{
				// The returned info is unused; the call serves as a presence check, because it
				// throws NameNotFoundException when the package is absent.
				context.getPackageManager().getApplicationInfo("com.project.selravan", 0);
				context.startActivity(nasGamePageIntent);
				return true;
			}
			catch (PackageManager.NameNotFoundException notFound)
			{
				Log.d("com.project.selravan not installed");
				return false;
			}
		}
		else
		{
			return false;
		}
	}

	public static void crossDeeplinkToNASOrWebGamePage(Context context, String titleId)
	{
		boolean crossToWeb = !crossDeeplinkToNASGamePage(context, titleId);
		if (crossToWeb)
		{
			crossDeeplinkToWebGamePage(context, titleId);
		}
	}

	private static void crossDeeplinkToWebGamePage(Context context, String titleId)
	{
		Uri uri = Uri.parse("https://www.gameportal.example/games/" + titleId + "/");

		Intent phoneBrowserIntent = new Intent(Intent.ACTION_VIEW, uri);

		phoneBrowserIntent.setFlags( Intent.FLAG_ACTIVITY_NEW_TASK );

		context.startActivity(phoneBrowserIntent);
	}

	/**
	 * Opening the URL can throw IOException. decodeStream returns null when the data is not a
	 * decodable image, and try-with-resources closes the stream either way.
	 */
	public static Bitmap getBitmap(String urlString) throws IOException
	{
		URL url = new URL(urlString);
		try (InputStream inputStream = url.openConnection().getInputStream())
		{
			return BitmapFactory.decodeStream(inputStream);
		}
	}

	/**
	 * Returns null when the file is missing (readFromFile gives ""), is empty by isEmpty, or does
	 * not parse. Gson skips the leading newline that readFromFile adds.
	 */
	public static List<CustomPromotion> getCustomPromotionList(Context context)
	{
		try
		{
			String promotionHistory = readFromFile(context, "promotion.txt");
			if (!SelravanUtil.isEmpty(promotionHistory))
			{
				Type promotionListType = new TypeToken<List<CustomPromotion>>(){}.getType();
				return new Gson().fromJson(promotionHistory, promotionListType);
			}
		}
		catch (Exception ex){}
		return null;
	}

	/**
	 * The frontend web domain for the current environment
	 */
	public static String getFrontendDomain()
	{
		String domain;
		// "stage" and "sandbox" get their own hosts; any other environment value uses the
		// production host. The next three methods choose in the same way.
		switch (SelravanSdk.getEnvironment())
		{
		case "stage":
			domain = "stage-www.gameportal.example";
			break;
		case "sandbox":
			domain = "sbox-www.gameportal.example";
			break;
		default:
			domain = "www.gameportal.example";
			break;
		}
		return domain;
	}

	public static String getMobileApiEndpoint()
	{
		String endpointUrlPrefix;
		switch (SelravanSdk.getEnvironment())
		{
		case "stage":
			endpointUrlPrefix = "https://stage-mobileapi.gameportal.example/";
			break;
		case "sandbox":
			endpointUrlPrefix = "https://sbox-mobileapi.gameportal.example/";
			break;
		default:
			endpointUrlPrefix = "https://mobileapi.gameportal.example/";
			break;
		}
		return endpointUrlPrefix;
	}

	public static String getPromotionEndPoint()
	{
		String promotionEndpoint;
		switch (SelravanSdk.getEnvironment())
		{
			// Stage and sandbox share one promotions file.
			case "stage":
			case "sandbox":
				promotionEndpoint =
						"https://cdn-updater.gameportal.example/androidsdk/stage/promotions/promotions.json";
				break;
			default:
				promotionEndpoint =
						"https://cdn-updater.gameportal.example/androidsdk/live/promotions/promotions.json";
				break;
		}
		return promotionEndpoint;
	}

	public static String getSocialEndpoint()
	{
		String endpointUrlPrefix;
		switch (SelravanSdk.getEnvironment())
		{
		case "stage":
			endpointUrlPrefix = "https://stage-osapi.gameportal.example/social_android/rest/";
			break;
		case "sandbox":
			endpointUrlPrefix = "https://sbox-osapi.gameportal.example/social_android/rest/";
			break;
		default:
			endpointUrlPrefix = "https://osapi.gameportal.example/social_android/rest/";
			break;
		}
		return endpointUrlPrefix;
	}

	public static boolean isEmpty(String string)
	{
		// Besides null and "", the literal texts null and "" wrapped in quotes count as empty, as
		// they can come from JSON or stored files. Whitespace such as " " does not.
		return string == null || "".equals(string) || "null".equals(string) || "\"\"".equals(string);
	}

	public static boolean isEnoughFreeStorageAvailable(final String path, final long fileSize)
	{
		if (SelravanUtil.isEmpty(path))
			return false;
		StatFs statFs = new StatFs(path);
		// The check is strict: a file exactly as large as the free space gives false.
		if (fileSize < statFs.getAvailableBytes())
			return true;
		return false;
	}

	/**
	 * Example: the items a, b, c with "," give "a,b,c". An empty iterable gives "", and a null
	 * element throws NullPointerException.
	 */
	public static String join(Iterable<?> s, String delimiter)
	{
		StringBuilder builder = new StringBuilder();
		boolean first = true;

		for (Object elem : s)
		{
			if (!first)
			{
				builder.append(delimiter);
			}
			first = false;
			builder.append(elem.toString());
		}
		return builder.toString();
	}

	public static void logoutAndExit(Activity activity)
	{
		Context context = activity.getBaseContext();
		String logoutQuery = String.format("https://%s/logout/", SelravanUtil.getFrontendDomain());
		String logoutParam = "?appId=" + SelravanSdk.getAppId()
			+ "&sdkVersion=3.5.0"
			+ "&prompt=consent"
			+ "&scheme=" + context.getPackageName();
		logoutQuery += logoutParam;

		// Auto-login data is cleared before the activities close, so the next launch does not sign
		// in again.
		SelravanUserInfo.clearAutoLoginData();
		Toast.makeText(context, "You are now logging out...", Toast.LENGTH_LONG).show();
		activity.finishAffinity();

		Uri uri = Uri.parse(logoutQuery);
		Intent logoutIntent = new Intent(Intent.ACTION_VIEW, uri);
		// The logout page is opened before the process is killed, so it runs in the browser after
		// this app is gone.
		activity.startActivity(logoutIntent);
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(0);
	}

	public static String readFromFile(Context context, String fileName)
	{
		String ret = "";

		try
		{
			InputStream inputStream = context.openFileInput(fileName);

			if (inputStream != null)
			{
				InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
				String receiveString = "";
				StringBuilder stringBuilder = new StringBuilder();

				while ((receiveString = bufferedReader.readLine()) != null)
				{
					// A newline goes before every line, so a file holding a and b on two lines
					// yields "\na\nb". A missing file or any error yields "".
					stringBuilder.append("\n").append(receiveString);
				}

				inputStream.close();
				ret = stringBuilder.toString();
			}
		}
		catch (Exception e) { }

		return ret;
	}

	/**
	 * Uses the SDK context. Lines are joined with "\n" and no leading newline, and a trailing
	 * newline is lost. A missing file returns null without logging; other errors are logged and
	 * also return null.
	 */
	public static String readFromLocalStoredFile(String fileName)
	{
		try
		{
			InputStream inputStream = SelravanSdk.getSdkContext().openFileInput(fileName);
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
			BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

			StringBuilder stringBuilder = new StringBuilder();
			String line;
			boolean leadingNewLine = true;

			while ((line = bufferedReader.readLine()) != null)
			{
				if (leadingNewLine)
				{
					leadingNewLine = false;
				}
				else
				{
					stringBuilder.append("\n");
				}
				stringBuilder.append(line);
			}

			inputStream.close();

			return stringBuilder.toString();
		}
		catch (FileNotFoundException fileNotFoundException) { }
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("Error when reading contents for locally stored file named " + fileName + ". Exception message: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Reads, appends and rewrites the whole history. A null promotion still rewrites the file
	 * unchanged, and any failure is swallowed.
	 */
	public static void saveCustomPromotion(Context context, CustomPromotion customPromotion)
	{
		try
		{
			List<CustomPromotion> promotionHistory = getCustomPromotionList(context);
			if (promotionHistory == null)
			{
				promotionHistory = new ArrayList<>();
			}
			if (customPromotion != null)
			{
				promotionHistory.add(customPromotion);
			}
			writeToFile(context, "promotion.txt", new Gson().toJson(promotionHistory));
		}
		catch (Exception ex) { }
	}

	public static void setApkUpdateDialogVisibility(boolean closeChecked)
	{
		// Storing "0" makes every newer version show the dialog. Storing the config code hides it
		// for that code only: stored 42 with a config of 43 shows it again.
		writeToLocalStoredFile(IGNORED_UPDATE_VERSION_CODE_FILE, closeChecked ? "0" : Long.toString(SelravanSdk.getVersionConfig().getCode()));
	}

	/**
	 * Checks run in this order. An installed code at or above the new one gives false, and a
	 * forced update gives true. A stored code below the new one gives true and any other stored
	 * code gives false. A missing file (null, so empty) or an unparseable value gives true.
	 */
	public static boolean shouldShowApkUpdateDialog()
	{
		long apkVersionCode = SelravanSdk.getApkVersionCode();
		long newVersionCode = SelravanSdk.getVersionConfig().getCode();
		if (apkVersionCode >= newVersionCode)
		{
			return false;
		}
		if (SelravanSdk.getVersionConfig().isForceUpdate())
		{
			return true;
		}

		try
		{
			String checkVersionCodeContent = readFromLocalStoredFile(IGNORED_UPDATE_VERSION_CODE_FILE);
			if (!isEmpty(checkVersionCodeContent))
			{
				long versionCode = Long.parseLong(checkVersionCodeContent);
				return versionCode < SelravanSdk.getVersionConfig().getCode();
			}
		}
		catch (Exception ex) { }
		return true;
	}

	public static void showErrorDialog(Activity activity, String title, String message, boolean closeApp)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(title);
		builder.setMessage(message);

		AlertDialog.OnClickListener listener;
		String label;
		if (closeApp)
		{
			// With closeApp, the task goes to the back and the process is killed; the dialog is
			// not dismissed first.
			listener = new AlertDialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					activity.moveTaskToBack(true);
					android.os.Process.killProcess(android.os.Process.myPid());
				}
			};
			label = "OK (Close App)";
		}
		else
		{
			listener = new AlertDialog.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// Without closeApp, only this activity finishes.
					dialog.dismiss();
					activity.finish();
				}
			};
			label = "OK (Close)";
		}

		builder.setPositiveButton(label, listener);
		builder.show();
	}

	public static void writeToFile(Context context, String fileName, String data)
	{
		try
		{
			OutputStreamWriter outputStreamWriter =
				new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
			outputStreamWriter.write(data);
			outputStreamWriter.close();
		}
		catch (IOException e) { }
	}

	public static void writeToLocalStoredFile(String fileName, String fileContent)
	{
		try
		{
			OutputStreamWriter outputStreamWriter =
				new OutputStreamWriter(SelravanSdk.getSdkContext().openFileOutput(fileName, Context.MODE_PRIVATE));
			outputStreamWriter.write(fileContent);
			outputStreamWriter.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			Log.e("Error when writing contents for locally stored file named " + fileName + ". Exception message: " + e.getMessage());
		}
	}
}
