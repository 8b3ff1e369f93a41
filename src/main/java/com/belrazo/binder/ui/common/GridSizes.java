package com.belrazo.binder.ui.common;

/**
 * Cell sizes of the page/file grids ({width, height} in dp, except sizes and AVATAR_SIZE which are
 * pixels) and the badge colours of service-request types.
 */
public class GridSizes {

    /** Grid cell of a page thumbnail, in px. */
    public static final int[] sizes = {240, 320};

    /** Avatar bitmap size, in px. */
    public static final int[] AVATAR_SIZE = {192, 192};

    public static final int[] phoneSizes = {100, 140};

    public static final int[] tabletSizes = {150, 200};

    public static final int[] PORTRAIT_SIZES = {100, 140};

    public static final int[] LANDSCAPE_SIZES = {140, 100};

    public static final String[] BADGE_COLORS = {"#3F51B5", "#009688", "#FF9800", "#E91E63", "#795548", "#607D8B"};
}
