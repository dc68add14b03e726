/*
 * Holds URL prefixes and reports whether a URL starts with any of them; UrlManager keeps one
 * instance for allowed and one for restricted prefixes.
 */
package jp.zensatec.ebireader.net;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class UrlFilter
{
	
	private List urls = new ArrayList();
	
	public UrlFilter(String[] inputUrls)
	{
		urls.addAll(Arrays.asList(inputUrls));
	}
	
	public void addUrl(String url)
	{
	    Log.d("UrlFilter", "Adding Url: " + url);
		urls.add(url);
	}
	
	/**
	 * A null URL gives false, and the prefix comparison is case-sensitive.
	 */
	public boolean matches(String url)
	{
		if (url == null)
			return false;
		for (Object prefix : urls)
		{
			if (url.startsWith((String) prefix))
				return true;
		}
		return false;
	}
}
