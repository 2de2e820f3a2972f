/*
 * Keeps cookies in memory, grouped by host name in an ArrayMap. add merges cookies by name, get
 * hands out the stored list itself, and removeAll drops everything.
 */
package com.dalviria.easyandroid.http.cookie.store;

import android.support.v4.util.ArrayMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.HttpUrl;

public class MemoryCookieStore implements CookieStore
{
	private final ArrayMap<String, List<Cookie>> allCookies = new ArrayMap<>();

	@Override
	public void add(HttpUrl uri, List<Cookie> cookies)
	{
		// Each incoming cookie first removes stored cookies of the same name, and then all
		// incoming cookies are appended: stored [a=1, b=2] plus [a=3] leaves [b=2, a=3]. Domain
		// and path are not compared.
		List<Cookie> targetCookies = this.allCookies.get(uri.host());
		Iterator<Cookie> e;
		if (targetCookies != null)
		{
			e = cookies.iterator();

			while (e.hasNext())
			{
				String name = e.next().name();
				Iterator<Cookie> iterator = targetCookies.iterator();
				while (name != null && iterator.hasNext())
				{
					String targetName = iterator.next().name();
					if (targetName != null && name.equals(targetName))
					{
						iterator.remove();
					}
				}
			}
			targetCookies.addAll(cookies);
		} else
		{
			this.allCookies.put(uri.host(), cookies);
		}
	}

	/**
	 * 获取cookie
	 */
	@Override
	public List<Cookie> get(HttpUrl url)
	{
		// An unknown host gets an empty list stored for it. The returned list is the stored one,
		// so changes to it change the store.
		List<Cookie> cookies = this.allCookies.get(url.host());
		if (cookies == null)
		{
			cookies = new ArrayList<>();
			this.allCookies.put(url.host(), cookies);
		}

		return cookies;
	}

	@Override
	public List<Cookie> getCookies()
	{
		List<Cookie> cookies = new ArrayList<>();
		for (String key : this.allCookies.keySet())
		{
			cookies.addAll(this.allCookies.get(key));
		}
		return cookies;
	}

	@Override
	public boolean remove(HttpUrl uri, Cookie cookie)
	{
		List<Cookie> cookies = this.allCookies.get(uri.host());
		return cookie != null && cookies != null && cookies.remove(cookie);
	}

	@Override
	public boolean removeAll()
	{
		this.allCookies.clear();
		return true;
	}
}
