/*
 * Serializable value that pairs a short URL with its long URL. Equality and hash code both use the
 * two fields, and either field may be null. Two instances with the same pair therefore match as
 * map keys or set entries.
 */
package cn.drabevex.android.shorturl;

import java.io.Serializable;
import java.util.Objects;

public class ShortUrl implements Serializable {
    private String shortUrl;
    private String longUrl;

    public ShortUrl() {
    }

    public ShortUrl(String shortUrl, String longUrl) {
        this.shortUrl = shortUrl;
        this.longUrl = longUrl;
    }

    public String getShortUrl() {
        return shortUrl;
    }

    public void setShortUrl(String shortUrl) {
        this.shortUrl = shortUrl;
    }

    public String getLongUrl() {
        return longUrl;
    }

    public void setLongUrl(String longUrl) {
        this.longUrl = longUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // The exact class check means a subclass instance never equals a ShortUrl, even when both
        // fields match.
        if (o == null || ShortUrl.class != o.getClass()) return false;
        ShortUrl shortUrl1 = (ShortUrl) o;
        return Objects.equals(shortUrl, shortUrl1.shortUrl) && Objects.equals(longUrl, shortUrl1.longUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shortUrl, longUrl);
    }
}
