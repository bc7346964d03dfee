/*
 * Static helpers shared by the downloader code: lifecycle and API-level checks, parsing of sizes,
 * hosts and file names that tolerates bad input, size formatting, and accessors that read label
 * strings from the LocalizedStrings singleton. Most parsing helpers catch every Throwable and
 * return an empty string, null or the input instead of throwing. The label accessors read the
 * singleton on each call without caching, so they reflect whatever it holds at that moment.
 * MediaLinkResolver and StreamParser match link text against these labels to classify links.
 */
package com.quatera.meghna.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import com.quatera.meghna.download.model.LocalizedStrings;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class AppUtils {

	/**
	 * Always two decimal places, e.g. 1536 bytes divided by 1024 formats as "1.50".
	 */
	private static DecimalFormat sizeFormat=new DecimalFormat("0.00");
	/**
	 * Kept as float so the divisions in formatFileSize produce fractions instead of truncating;
	 * megabyte works out to 1048576.
	 */
	private static float kilobyte = 1024;
	private static float megabyte = kilobyte * kilobyte;
	public static String doneFormat="%s %s done";
	public static String doneWithSizeFormat="%s %s done (File Size : %s)";
	public static String plainFormat="%s";
	public final static Pattern ipPattern=Pattern.compile("^\\d*\\.\\d*\\.\\d*\\.\\d*$");

	public static boolean isActivityAlive(Activity activity)
	{
		// isDestroyed exists only from API 17, so the version test short-circuits before it and
		// older devices rely on isFinishing alone.
		return (activity!=null && !activity.isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed()));
	}

	/**
	 * Parses a decimal byte count, e.g. "2048" gives "2.00 KB"; a blank, non-numeric, zero,
	 * negative or out-of-int-range value gives "".
	 */
	public static String formatSizeString(String size)
	{
		try
		{
			if(!isBlank(size))
			{
				int parsedSize=Integer.parseInt(size);
				if(parsedSize>0)
				{
					return AppUtils.formatFileSize(parsedSize);
				}
			}
		}
		catch(Throwable ignored)
		{

		}
		return "";
	}

	public static String getHost(String url)
	{
		String host;
		try {
			// Any Throwable from parsing yields null, as does a URI with no host part.
			host = Uri.parse(url).getHost();
		} catch (Throwable ex) {
			host = null;
		}
		return  host;
	}

	/**
	 * Takes the last path component and drops everything up to and including its first underscore,
	 * e.g. "/d/12_clip.mp4" gives "clip.mp4"; with no underscore, indexOf is -1 and substring(0)
	 * keeps the whole name; on any Throwable the input comes back unchanged.
	 */
	public static String getFileNameWithoutId(String url)
	{
		try {
			File f=new File(url);
			String fName=f.getName();
			if(fName!=null)
			{
				int index=fName.indexOf('_');
				fName=fName.substring(index+1);
			}
			return fName;
		} catch (Throwable ignored) {
			return url;
		}
	}
	public static String getUrlLastSegment(String download)
	{
		// Stays null when parsing fails or the URI has no path segment.
		String segment=null;
		try {
			Uri u=Uri.parse(download);
			if(u!=null)
				segment=u.getLastPathSegment();
		} catch (Throwable ignored) {

		}
		return segment;
	}

	public static boolean isHttpUrl(String download) {
		// Prefix test is case-sensitive, so only the listed casings count.
		return download!=null && (download.startsWith("http")
				|| download.startsWith("https") || download.startsWith("HTTPS") || download.startsWith("HTTP"));
	}

	public static boolean isCollectionEmpty(Collection<?> list)
	{
		return (list==null || list.size()<=0);
	}

	public static boolean isBlank(String str)
	{
		// Whitespace-only strings count as blank.
		return (str==null || str.trim().length()<=0);
	}

	/**
	 * True when the url contains any of nine label strings; url must be non-null.
	 */
	public static boolean containsBlockedDomain(String url){
		return  (url.contains(getBlockedLabel()) || url.contains(getOpenLabel()) || url.contains(getShareLabel()) || url.contains(getDeleteLabel()) || url.contains(getCancelLabel())
				|| url.contains(getOkLabel()) || url.contains(getDurationLabel()) || url.contains(getDateLabel()) || url.contains(getNoneLabel()));
	}
	public static String getAppName() {
		// Each getter from here down delegates to the LocalizedStrings singleton with no caching
		// or defaulting.
		return LocalizedStrings.getInstance().getAppName();
	}

	public static  String getSaveDirectory() {
		return LocalizedStrings.getInstance().getSaveDirectory();
	}

	public static String getPendingLabel() {
		return LocalizedStrings.getInstance().getPendingLabel();
	}

	public static String getTitleLabel() {
		return LocalizedStrings.getInstance().getTitleLabel();
	}

	public static String getDurationLabel() {
		return LocalizedStrings.getInstance().getDurationLabel();
	}

	public static String getDateLabel() {
		return LocalizedStrings.getInstance().getDateLabel();
	}

	public static String getNoneLabel() {
		return LocalizedStrings.getInstance().getNoneLabel();
	}

	public static String getBlockedLabel() {
		return LocalizedStrings.getInstance().getBlockedLabel();
	}

	public static String getOpenLabel() {
		return LocalizedStrings.getInstance().getOpenLabel();
	}

	public static String getShareLabel() {
		return LocalizedStrings.getInstance().getShareLabel();
	}

	public static String getDeleteLabel() {
		return LocalizedStrings.getInstance().getDeleteLabel();
	}

	public static String getCancelLabel() {
		return LocalizedStrings.getInstance().getCancelLabel();
	}

	public static String getOkLabel() {
		return LocalizedStrings.getInstance().getOkLabel();
	}

	public static String getResumeLabel() {
		return LocalizedStrings.getInstance().getResumeLabel();
	}

	public static String getPauseLabel() {
		return LocalizedStrings.getInstance().getPauseLabel();
	}

	public static String getSettingT() {
		return LocalizedStrings.getInstance().getSettingT();
	}

	public static String getSettingH() {
		return LocalizedStrings.getInstance().getSettingH();
	}

	public static String getSettingI() {
		return LocalizedStrings.getInstance().getSettingI();
	}

	/**
	 * Picks the app-details screen by API level: API 9 and later use the settings action with a
	 * "package:" data URI, API 8 targets the settings component with a "pkg" extra, and older
	 * levels use the same component with a different extra key. NEW_TASK on every branch lets the
	 * intent start from a non-Activity context.
	 */
	public static Intent createAppSettingsIntent(String packageName) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setData(Uri.parse("package:" + packageName));
			return intent;
		}
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.FROYO){
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
			intent.putExtra("pkg", packageName);
			return intent;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setClassName("com.android.settings","com.android.settings.InstalledAppDetails");
		intent.putExtra("com.android.settings.ApplicationPkgName", packageName);
		return intent;
	}

	public static boolean isKitKatOrLater()
	{
		// Exact complement of isBeforeKitKat; exactly one of the two is true on any device.
		return (Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT);
	}

	public static boolean isBeforeKitKat()
	{
		return (Build.VERSION.SDK_INT<Build.VERSION_CODES.KITKAT);
	}

	/**
	 * True only when at least one activity matches under MATCH_DEFAULT_ONLY, which is what
	 * startActivity uses for implicit intents; any exception yields false.
	 */
	public static boolean canResolveIntent(Context context, Intent intent) {
		boolean retVal = false;
		try
		{
			PackageManager packageManager=context.getPackageManager();
			List activities = packageManager.queryIntentActivities(intent,
					PackageManager.MATCH_DEFAULT_ONLY);
			boolean isIntentSafe = activities.size() > 0;
			if(isIntentSafe)
				retVal=true;
		}
		catch(final Throwable ignored)
		{

		}
		return retVal;
	}

	/**
	 * Below 1048576 bytes the result is in KB, otherwise MB, with no larger unit, e.g. 512000
	 * gives "500.00 KB", 5242880 gives "5.00 MB" and 0 gives "0.00 KB".
	 */
	public static String formatFileSize(long size) {
		if (size < megabyte) {
			return sizeFormat.format(size / kilobyte) + " KB";
		}
		return sizeFormat.format(size / megabyte) + " MB";
	}
}
