/*
 * Holds shared image constants: MIME type strings, compression qualities of 50 (minimum) and 95,
 * and regular expressions matching @names, #tags# and http links.
 */
package com.lenovo.weather.utlis;

public class ImageUtility {
    private ImageUtility() {

    }

    public static final String IMAGE_PNG = "image/png";

    public static final String IMAGE_JPG = "image/jpg";

    public static final String IMAGE_JPEG = "image/jpeg";

    public static final String IMAGE_GIF = "image/gif";

    private static final String IMAGE_UNSPECIFIED = "image/*";

    public static final int MINIMUM_IMAGE_COMPRESSION_QUALITY = 50;

    public static final int IMAGE_COMPRESSION_QUALITY = 95;

    public static final String WEIBO_PATTERN_AT = "@([\\u4e00-\\u9fa5\\w\\-_]+)";

    public static final String WEIBO_PATTERN_TAG = "#(\\w+?)#";

    public static final String WEIBO_PATTERN_URL = "http://[a-z0-9A-Z_/.]+";

}
