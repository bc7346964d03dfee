/*
 * Matches URLs against each site's keyword; matchesVideoSite is true when a non-null URL contains
 * any of them, e.g. "youtube".
 */
package com.quatera.meghna.util;

public enum VideoSite {

	YOU_TUBE("youtube");
	private String keyword;
	private VideoSite(String keyword)
	{
		this.keyword=keyword;
	}
	public static boolean matchesVideoSite(String videoUrl)
	{
		for(VideoSite videoSite : VideoSite.values())
		{
			if(videoUrl.contains(videoSite.keyword))
				return true;
		}
		return false;
	}
}
