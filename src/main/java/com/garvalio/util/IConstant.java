/*
 * String option constants for a return mode, an image data type, a resize type and an output
 * format. Each DEFAULT_ constant aliases one of the choices in its group.
 */
package com.garvalio.util;

public interface IConstant {

    public static final String RETURN_BASE64 = "returnBase64";
    public static final String RETURN_URI = "returnUri";

    public static final String IMAGE_DATA_TYPE_BASE64 = "base64Image";
    public static final String IMAGE_DATA_TYPE_URL = "urlImage";
    /**
     * Defaults refer to the constants themselves, so changing a choice's string also changes its
     * default.
     */
    public static final String DEFAULT_IMAGE_DATA_TYPE = IMAGE_DATA_TYPE_BASE64;


    public static final String RESIZE_TYPE_MAX_PIXEL="maxPixelResize";
    public static final String RESIZE_TYPE_MIN_PIXEL="minPixelResize";
    public static final String RESIZE_TYPE_FACTOR="factorResize";
    public static final String DEFAULT_RESIZE_TYPE = RESIZE_TYPE_FACTOR;


    public static final String FORMAT_JPG = "jpg";
    public static final String FORMAT_PNG = "png";
    public static final String DEFAULT_FORMAT = FORMAT_JPG;
}
