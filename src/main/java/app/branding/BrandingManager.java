/*
 * Resolves an organization's branding for the UI: colors, chat bubble backgrounds, role terms,
 * wording overrides and a prebuilt light or dark theme style. Tag values come from a
 * BrandingSettings object, with fallbacks to an app-level override color, color resources, cached
 * fields and values persisted in prefs. The color getters skip tag lookups when useDefaultBranding
 * holds, while the term and wording loaders check only offlineMode. getThemeRes matches the
 * branding color against the two style tables by building a color scheme and picking the nearest
 * row. Callers obtain the single instance, then call init to restore saved wording and
 * initInteractor to create the settings source and refresh wording; reset clears wording and
 * forces the next load to reparse.
 */
package app.branding;

import android.content.Context;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.text.TextUtils;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.StyleRes;
import androidx.core.content.ContextCompat;

import com.google.android.material.color.MaterialColors;
import com.belrazo.binder.ui.util.UiUtils;
import config.AppConfig;
import com.belrazo.mepsdk.MepClientInternal;
import com.belrazo.mepsdk.R;
import com.belrazo.sdk.ChatClientInternal;
import com.belrazo.util.Log;

import app.callback.BrandingSettings;
import app.callback.BrandingSettingsImpl;
import app.config2.ConfigManager;
import core.AppContext;
import com.google.android.material.color.utilities.Scheme;
import app.util.UrlUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance; every branding lookup reads and updates the cached colors, theme choices
 * and wording maps held in its fields.
 */
public class BrandingManager {
    private static final String TAG_ORG_BRANDING = "OrgBranding";

    /**
     * Marked volatile so the double-checked creation in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile BrandingManager instance;

    /**
     * Source of the branding and wording tag values. It stays null until initInteractor runs, and
     * every lookup checks for null and falls back to resource or cached values.
     */
    private BrandingSettings interactor;
    /**
     * Built once in the constructor and shared by all callers. They are not rebuilt later, so they
     * keep the colors resolved at creation time.
     */
    private ColorFilter disabledColorFilter;
    private ColorFilter grey60ColorFilter;
    private ColorFilter grey40ColorFilter;

    /**
     * Set by init from a boolean config flag. When true, useDefaultBranding holds and the term and
     * wording loaders skip the interactor entirely.
     */
    private boolean offlineMode;
    /**
     * Cache key for viewColorFilter. The filter is rebuilt only when the view's resolved primary
     * color differs from the value stored here.
     */
    private int lastViewColor;
    private ColorFilter viewColorFilter;

    /**
     * Set by reset so the next wording load reparses tag JSON even when it equals the last string
     * seen.
     */
    private boolean forceReload;
    /**
     * Raw tag JSON last parsed into binderWording. A new value identical to it skips reparsing.
     * The next three fields do the same for their own maps.
     */
    private String binderWordingJson;
    private String bindersWordingJson;
    private String meetingWordingJson;
    private String meetWordingJson;
    private String orgId;

    /**
     * Seeded in the constructor from light-mode resource colors. It is overwritten only when a tag
     * value parses, and returned when default branding applies or no interactor exists.
     */
    private int incomingBgColor;
    private int outgoingBgColor;

    /**
     * Wording overrides keyed by JSON key. init fills them from prefs, the loaders refill them
     * from tag JSON, and reset clears them.
     */
    private Map<String, String> binderWording = new HashMap<>();
    private Map<String, String> bindersWording = new HashMap<>();
    private Map<String, String> meetWording = new HashMap<>();
    private Map<String, String> meetingWording = new HashMap<>();

    /**
     * -1 is opaque white (0xFFFFFFFF) as ARGB. A first branding color of white therefore equals
     * it, and getThemeRes keeps the two initial styles without matching.
     */
    private int lastPrimaryColor = -1;
    /**
     * Styles returned by getThemeRes. Each starts at the first row of its table and is replaced by
     * the nearest match whenever the branding color changes.
     */
    private int lightThemeRes = R.style.GEN_LIGHT_000_030_015;
    private int darkThemeRes = R.style.GEN_DARK_000_030_015;

    /**
     * Last resolved branding color. It is also the fallback when a tag value fails to parse, and
     * starts at 0.
     */
    private int primaryColor;
    private int prevColor = -1;

    // Light themes: style, then the two reference colors matched against the color scheme
    private final static int[][] lightThemes = {
            {R.style.GEN_LIGHT_000_030_015, -6799263, -9758},
            {R.style.GEN_LIGHT_000_075_035, -5104030, -9758},
            {R.style.GEN_LIGHT_000_090_045, -4652957, -9758},
            {R.style.GEN_LIGHT_010_060_025, -5819058, -9763},
            {R.style.GEN_LIGHT_010_090_035, -4712376, -9763},
            {R.style.GEN_LIGHT_014_090_045, -4325318, -9509},
            {R.style.GEN_LIGHT_020_075_025, -5296844, -9512},
            {R.style.GEN_LIGHT_020_090_035, -4581845, -9512},
            {R.style.GEN_LIGHT_024_030_035, -6536646, -9514},
            {R.style.GEN_LIGHT_024_105_045, -4194282, -9514},
            {R.style.GEN_LIGHT_028_075_045, -5035495, -9516},
            {R.style.GEN_LIGHT_030_090_045, -4580352, -9517},
            {R.style.GEN_LIGHT_036_060_025, -6275041, -9264},
            {R.style.GEN_LIGHT_038_075_045, -5687552, -9265},
            {R.style.GEN_LIGHT_052_030_015, -6928120, -9272},
            {R.style.GEN_LIGHT_072_030_015, -8104960, -8778},
            {R.style.GEN_LIGHT_086_030_035, -8890112, -8291},
            {R.style.GEN_LIGHT_094_030_015, -9348096, -7813},
            {R.style.GEN_LIGHT_098_075_085, -9544192, -7587},
            {R.style.GEN_LIGHT_102_060_075, -9740544, -203970},
            {R.style.GEN_LIGHT_102_075_085, -9740544, -72928},
            {R.style.GEN_LIGHT_110_030_015, -10264320, -1316754},
            {R.style.GEN_LIGHT_112_060_065, -10460672, -1578413},
            {R.style.GEN_LIGHT_114_075_085, -10591488, -1840095},
            {R.style.GEN_LIGHT_120_030_075, -11115264, -2560901},
            {R.style.GEN_LIGHT_120_075_075, -11115264, -2887618},
            {R.style.GEN_LIGHT_122_060_065, -11311872, -3018913},
            {R.style.GEN_LIGHT_122_090_085, -11311872, -3411423},
            {R.style.GEN_LIGHT_128_075_075, -12032000, -4590269},
            {R.style.GEN_LIGHT_130_030_015, -12031985, -3608439},
            {R.style.GEN_LIGHT_130_060_055, -12293888, -4263056},
            {R.style.GEN_LIGHT_130_090_085, -12293888, -5572319},
            {R.style.GEN_LIGHT_134_075_065, -13014528, -5899945},
            {R.style.GEN_LIGHT_136_060_065, -13473024, -5245315},
            {R.style.GEN_LIGHT_136_090_075, -13473024, -7340737},
            {R.style.GEN_LIGHT_136_105_085, -13473024, -7995871},
            {R.style.GEN_LIGHT_138_030_015, -13014498, -4590954},
            {R.style.GEN_LIGHT_140_075_045, -14848768, -6489735},
            {R.style.GEN_LIGHT_140_090_065, -14848768, -8389035},
            {R.style.GEN_LIGHT_142_075_055, -16421376, -7799696},
            {R.style.GEN_LIGHT_144_060_035, -15307494, -6228077},
            {R.style.GEN_LIGHT_144_075_045, -16749039, -7275900},
            {R.style.GEN_LIGHT_144_090_065, -16749039, -9109652},
            {R.style.GEN_LIGHT_146_030_015, -14259157, -5573212},
            {R.style.GEN_LIGHT_148_060_045, -16749019, -7210601},
            {R.style.GEN_LIGHT_148_075_065, -16749019, -9568383},
            {R.style.GEN_LIGHT_152_030_025, -15766219, -6293841},
            {R.style.GEN_LIGHT_154_060_065, -16749258, -8324188},
            {R.style.GEN_LIGHT_154_075_075, -16749258, -10420328},
            {R.style.GEN_LIGHT_160_030_025, -16749245, -7145540},
            {R.style.GEN_LIGHT_162_060_065, -16749499, -9372489},
            {R.style.GEN_LIGHT_162_075_085, -16749499, -11599952},
            {R.style.GEN_LIGHT_170_060_075, -16749488, -10945081},
            {R.style.GEN_LIGHT_170_075_085, -16749488, -13238331},
            {R.style.GEN_LIGHT_172_030_015, -16749486, -8193841},
            {R.style.GEN_LIGHT_182_060_075, -16749731, -10880033},
            {R.style.GEN_LIGHT_182_060_085, -16749731, -13369888},
            {R.style.GEN_LIGHT_184_030_025, -16749729, -9045789},
            {R.style.GEN_LIGHT_196_060_075, -16749974, -10749704},
            {R.style.GEN_LIGHT_196_060_085, -16749975, -13304839},
            {R.style.GEN_LIGHT_204_030_015, -16750225, -8915457},
            {R.style.GEN_LIGHT_208_030_025, -16750221, -7147009},
            {R.style.GEN_LIGHT_218_030_015, -16750469, -5313281},
            {R.style.GEN_LIGHT_236_030_015, -16751221, -3807233},
            {R.style.GEN_LIGHT_254_030_015, -16424540, -3021569},
            {R.style.GEN_LIGHT_260_030_015, -14655578, -2759681},
            {R.style.GEN_LIGHT_266_060_045, -16753982, -2563329},
            {R.style.GEN_LIGHT_270_030_035, -12887127, -2432257},
            {R.style.GEN_LIGHT_270_060_035, -14657341, -2432257},
            {R.style.GEN_LIGHT_274_075_045, -16756764, -2301441},
            {R.style.GEN_LIGHT_276_075_035, -14725407, -2235905},
            {R.style.GEN_LIGHT_278_060_025, -12757820, -2170369},
            {R.style.GEN_LIGHT_280_090_035, -14597634, -2105089},
            {R.style.GEN_LIGHT_282_075_025, -12891930, -2039553},
            {R.style.GEN_LIGHT_286_030_015, -11184727, -1908737},
            {R.style.GEN_LIGHT_286_090_035, -12371713, -1908737},
            {R.style.GEN_LIGHT_288_075_055, -11450154, -1843201},
            {R.style.GEN_LIGHT_294_060_025, -10401089, -1646849},
            {R.style.GEN_LIGHT_294_090_035, -10475009, -1646849},
            {R.style.GEN_LIGHT_296_075_035, -10143007, -1581313},
            {R.style.GEN_LIGHT_302_090_035, -9100305, -1384961},
            {R.style.GEN_LIGHT_304_030_015, -9613663, -1254145},
            {R.style.GEN_LIGHT_306_075_025, -8962873, -1188609},
            {R.style.GEN_LIGHT_308_090_045, -8060688, -1123329},
            {R.style.GEN_LIGHT_310_090_055, -8181290, -992257},
            {R.style.GEN_LIGHT_314_060_035, -8437586, -861441},
            {R.style.GEN_LIGHT_318_090_045, -7012139, -599553},
            {R.style.GEN_LIGHT_320_075_035, -7264066, -468737},
            {R.style.GEN_LIGHT_322_030_015, -8435565, -403201},
            {R.style.GEN_LIGHT_328_075_025, -7195231, -10498},
            {R.style.GEN_LIGHT_328_090_045, -6160198, -10499},
            {R.style.GEN_LIGHT_332_090_035, -6218328, -10504},
            {R.style.GEN_LIGHT_338_030_015, -7519360, -10254},
            {R.style.GEN_LIGHT_338_090_045, -5504865, -10254},
            {R.style.GEN_LIGHT_342_075_035, -5759090, -10002},
            {R.style.GEN_LIGHT_348_075_025, -6147718, -10006},
            {R.style.GEN_LIGHT_348_090_045, -5046140, -10006},
    };

    private BrandingManager() {
        // Multiplying by black zeroes every RGB channel, and the add color then supplies it.
        // Filtered pixels take the grey while keeping their own alpha.
        disabledColorFilter = new LightingColorFilter(0xFF000000, ContextCompat.getColor(AppContext.getContext(),
                R.color.mx_disable_grey_08));

        // These call the public grey getters, so the instance can only be created once AppContext
        // can resolve resources.
        grey60ColorFilter = new LightingColorFilter(0xFF000000,  getGrey60Color());
        grey40ColorFilter = new LightingColorFilter(0xFF000000,  getGrey40Color());

        // Light-mode bubble colors are the starting values. The dark variants are only picked up
        // per call inside the background getters.
        incomingBgColor = AppContext.getColor(R.color.mx_chat_feed_from_bg);
        outgoingBgColor = AppContext.getColor(R.color.mx_chat_feed_to_bg);
    }

    public static BrandingManager getInstance() {
        // The first check avoids locking once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (BrandingManager.class) {
                if (instance == null) {
                    instance = new BrandingManager();
                }
            }
        }
        return instance;
    }

    public void init() {
        // The wording loaders read offlineMode, so init should run before initInteractor.
        // Otherwise the first load sees the default false.
        offlineMode = ConfigManager.getInstance().isEnabled(R.bool.enable_offline_branding);
        loadOrgId();
        // Restored wording is available before any tag values arrive and before an interactor
        // exists.
        restoreWording();
    }

    public void initInteractor() {
        // The interactor must exist before loadWording, because every loader reads its tag through
        // it.
        interactor = new BrandingSettingsImpl();
        loadWording();
    }

    public void reset() {
        if (interactor != null) {
            // Only cleanup is called here; the reference itself is kept.
            interactor.cleanup();
        }
        binderWording.clear();
        bindersWording.clear();
        meetWording.clear();
        meetingWording.clear();
        // The persisted prefs and the saved JSON strings are left in place. This flag makes the
        // next load reparse even when the tag text is unchanged.
        forceReload = true;
    }

    ///////////////////////////////
    // Branding Color
    ///////////////////////////////

    public @ColorInt int getPrimaryColor(View view) {
        // Resolved from the theme of the view's context, not from the tag values read elsewhere in
        // this class.
        return MaterialColors.getColor(view, R.attr.colorPrimary);
    }

    public @ColorInt int getAccentColor() {
        return 0;
    }

    public @ColorInt int getDefaultFgColor() {
        return 0;
    }

    public @ColorInt int getGrey60Color() {
        // Resolved through the app context on every call. The constructor uses it once to build
        // grey60ColorFilter.
        return ContextCompat.getColor(AppContext.getContext(), R.color.mxGrey60);
    }

    public ColorFilter getBrandingFilter() {
        return null;
    }

    public ColorFilter getAccentFilter() {
        return null;
    }

    public @ColorInt int getDisabledGreyColor(){
        return ContextCompat.getColor(AppContext.getContext(), R.color.mx_disable_grey_08);
    }

    public ColorFilter getOverlayColorFilter(){
        return null;
    }

    public @ColorInt int getGrey40Color(){
        return ContextCompat.getColor(AppContext.getContext(), R.color.mxGrey40);
    }

    public ColorFilter getGrey60ColorFilter(){
        return grey60ColorFilter;
    }

    public ColorFilter getSelectedFilter() {
        return null;
    }

    public ColorFilter getHighlightFilter() {
        return null;
    }

    public ColorFilter getViewColorFilter(View view){
        // Example: two views whose primary is 0xFF2196F3 share one filter. A view resolving to a
        // different primary replaces the cached filter for all later callers.
        int primary = getPrimaryColor(view);
        if(primary != lastViewColor){
            lastViewColor = primary;
            viewColorFilter = new LightingColorFilter(0xFF000000, primary);
        }

        return viewColorFilter;
    }

    public void loadOrgId() {
        // Captured once here, so a later org change needs another call to refresh it.
        orgId = AppContext.getOrgId();
    }

    private Integer getOverrideColor() {
        if (AppConfig.getOverrideColor() != null) {
            return AppConfig.getOverrideColor();
        }
        return null;
    }

    public int getBrandingColor2() {
        // An app-level override wins over every tag value here and, through this method, in
        // getThemeRes and in getNewBrandingColor's empty-tag branch.
        Integer overrideColor = getOverrideColor();
        if (overrideColor != null) {
            return overrideColor;
        }
        String tagValue = null;
        // Default branding or a missing interactor leaves tagValue null, which takes the
        // resource-color branch below.
        if(!useDefaultBranding() && interactor != null){
            tagValue = interactor.getString("B_Branding_Color", "");
            Log.d(TAG_ORG_BRANDING, "getBrandingColor(), tag value: {}", tagValue);
        }
        int newColor;
        if (TextUtils.isEmpty(tagValue)) {
            newColor = AppContext.getColor(R.color.mxColorPrimary);
        } else {
            // Unparseable text keeps the previous primaryColor. For example, "#GG0000" returns the
            // current value unchanged.
            newColor = parseColorOrDefault(tagValue, primaryColor);
        }
        // Prefs are written only on a change, as a decimal string. "#FF0000" yields -65536, stored
        // as "-65536".
        if (newColor != primaryColor) {
            primaryColor = newColor;
            AppContext.getPrefs().putString("PREF_KEY_BRANDING_COLOR", String.valueOf(newColor));
        }
        return primaryColor;
    }
    
    public int getNewBrandingFgColor() {
        boolean darkMode = UiUtils.isDarkMode(AppContext.getContext());
        // Each mode reads its own key. In dark mode an empty dark value falls back to the
        // light-mode key below.
        String key = darkMode ? "B_Branding_Foreground_Color_Dark_Mode" : "B_Branding_Foreground_Color";
        String tagValue = null;
        if(!useDefaultBranding() && interactor != null){
            tagValue = interactor.getString(key, "");
            if(darkMode && TextUtils.isEmpty(tagValue)){
                tagValue = interactor.getString("B_Branding_Foreground_Color", "");
            }
            Log.d(TAG_ORG_BRANDING, "getNewBrandingFgColor(), tag value: {}", tagValue);
        }

        if (TextUtils.isEmpty(tagValue)) {
            // Both an empty tag and an unparseable one resolve to getDefaultFgColor.
            return getDefaultFgColor();
        } else {
            return parseColorOrDefault(tagValue, getDefaultFgColor());
        }
    }

    /**
     * Unlike getNewBrandingColor, this ignores useDefaultBranding and has no fallback to the
     * light-mode key, so in dark mode it can return false while getNewBrandingColor still uses a
     * light-mode value.
     */
    public boolean hasNewBrandingColor() {
        if (interactor == null) {
            Log.w(TAG_ORG_BRANDING, "hasNewBrandingColor: invalid interactor!");
            return false;
        }
        String key = UiUtils.isDarkMode(AppContext.getContext()) ? "B_Branding_Background_Color_Dark_Mode"
                : "B_Branding_Background_Color";
        String tagValue = interactor.getString(key, "");
        return !TextUtils.isEmpty(tagValue);
    }

    /**
     * Unlike getNewBrandingFgColor, this ignores useDefaultBranding and has no fallback to the
     * light-mode key.
     */
    public boolean hasNewBrandingFgColor() {
        if (interactor == null) {
            Log.w(TAG_ORG_BRANDING, "hasNewBrandingFgColor: invalid interactor!");
            return false;
        }
        String key = UiUtils.isDarkMode(AppContext.getContext()) ? "B_Branding_Foreground_Color_Dark_Mode"
                : "B_Branding_Foreground_Color";
        String tagValue = interactor.getString(key, "");
        return !TextUtils.isEmpty(tagValue);
    }

    /**
     * Fetches the new branding color
     * @return the configured background branding color, or the branding color if none is set
     */
    public int getNewBrandingColor() {
        boolean darkMode = UiUtils.isDarkMode(AppContext.getContext());
        String key = darkMode ? "B_Branding_Background_Color_Dark_Mode" : "B_Branding_Background_Color";
        String tagValue = null;
        if(!useDefaultBranding() && interactor != null){
            tagValue = interactor.getString(key, "");
            if(darkMode && TextUtils.isEmpty(tagValue)){
                tagValue = interactor.getString("B_Branding_Background_Color", "");
            }
            Log.d(TAG_ORG_BRANDING, "getNewBrandingColor(), tag value: {}", tagValue);
        }
        // An empty tag defers to getBrandingColor2, which still applies the override and persists
        // the color. A present but unparseable tag returns the plain resource primary instead.
        if (TextUtils.isEmpty(tagValue)) {
            return getBrandingColor2();
        } else {
            return parseColorOrDefault(tagValue, AppContext.getColor(R.color.mxColorPrimary));
        }
    }

    public String getInternalTerm2() {
        String tagValue = null;
        // Gated only by offlineMode, not useDefaultBranding. Terms therefore still come from tags
        // when the site-name feature is on and the client is unlinked.
        if(!offlineMode && interactor != null){
            tagValue = interactor.getString("B_Term_Set_Internal", null);
            Log.d(TAG_ORG_BRANDING, "getInternalTerm(), tag value: {}", tagValue);
        }
        // Only null falls back to the fixed text. A non-null empty value from the interactor is
        // returned as is.
        return tagValue != null ? tagValue : "Internal";
    }

    public String getClientTerm2() {
        String tagValue = null;
        if(!offlineMode && interactor != null){
            tagValue = interactor.getString("B_Term_Set_Client", null);
            Log.d(TAG_ORG_BRANDING, "getClientTerm(), tag value: {}", tagValue);
        }
        // Same rule as getInternalTerm2: only a null tag yields "Client".
        return tagValue != null ? tagValue : "Client";
    }

    public int getIncomingBackgroundColor2() {
        boolean darkMode = UiUtils.isDarkMode(AppContext.getContext());
        String key = darkMode ? "B_Incomming_Msg_BgColor_Dark_Mode" : "B_Incomming_Msg_BgColor";
        String tagValue = null;
        if(!useDefaultBranding() && interactor != null){
            tagValue = interactor.getString(key, "");
            if(darkMode && TextUtils.isEmpty(tagValue)){
                tagValue = interactor.getString("B_Incomming_Msg_BgColor", "");
            }
            Log.d(TAG_ORG_BRANDING, "getIncomingBackgroundColor(), tag value: {}", tagValue);
            // An empty tag returns the mode's resource color without updating incomingBgColor.
            // Later default-branding calls therefore still see the last parsed or constructor
            // value.
            if (TextUtils.isEmpty(tagValue)) {
                return AppContext.getColor(darkMode ? R.color.mx_chat_feed_from_bg_dark : R.color.mx_chat_feed_from_bg);
            } else {
                // A failed parse keeps the previous cached color.
                incomingBgColor = parseColorOrDefault(tagValue, incomingBgColor);
            }
        }

        // With default branding or no interactor, the cached field is returned. Until a tag has
        // parsed, this is the light-mode resource color even in dark mode.
        return incomingBgColor;
    }

    public int getOutgoingBackgroundColor2() {
        boolean darkMode = UiUtils.isDarkMode(AppContext.getContext());
        String key = darkMode ? "B_Outgoing_Msg_BgColor_Dark_Mode" : "B_Outgoing_Msg_BgColor";
        String tagValue = null;
        if(!useDefaultBranding() && interactor != null){
            tagValue = interactor.getString(key, "");
            if(darkMode && TextUtils.isEmpty(tagValue)){
                tagValue = interactor.getString("B_Outgoing_Msg_BgColor", "");
            }
            Log.d(TAG_ORG_BRANDING, "getOutgoingBackgroundColor(), tag value: {}", tagValue);
            // Same pattern as the incoming color: the empty-tag case returns the mode's resource
            // color and leaves outgoingBgColor untouched.
            if (TextUtils.isEmpty(tagValue)) {
                return AppContext.getColor(darkMode ? R.color.mx_chat_feed_to_bg_dark : R.color.mx_chat_feed_to_bg);
            } else {
                outgoingBgColor = parseColorOrDefault(tagValue, outgoingBgColor);
            }
        }
        // Reached with default branding, a missing interactor, or after a parse. It holds the
        // constructor's light-mode color until a tag value has parsed.
        return outgoingBgColor;
    }

    /**
     * Returns the dark or light style for the current mode. Both styles are rematched whenever
     * getBrandingColor2 yields a new color. The context argument is not read; mode comes from the
     * app context.
     */
    @StyleRes
    public int getThemeRes(Context context) {
        int newPrimaryColor = getBrandingColor2();
        Log.d(TAG_ORG_BRANDING, "getThemeRes: oldPrimaryColor={}, newPrimaryColor={}",
                lastPrimaryColor, newPrimaryColor);
        // Matching scans both tables, so it is skipped while the color is unchanged. Both styles
        // update together, so a later light/dark switch needs no rescan.
        if (newPrimaryColor != lastPrimaryColor) {
            lastPrimaryColor = newPrimaryColor;
            updateLightTheme(newPrimaryColor);
            updateDarkTheme(newPrimaryColor);
        }

        // Checked on every call, so a mode change takes effect without a color change.
        if (UiUtils.isDarkMode(AppContext.getContext())) {
            return darkThemeRes;
        }
        return lightThemeRes;
    }

    private void updateDarkTheme(@ColorInt int color) {
        // Scheme.dark derives dark-scheme roles from the seed color. Its primary and
        // primaryContainer are compared with columns 1 and 2 of each row.
        Scheme lj = Scheme.dark(color);
        double minDist = Double.MAX_VALUE;
        int theme = -1;
        for (int[] district : darkThemes) {
            double dist = colorDistance(lj.getPrimary(), district[1], lj.getPrimaryContainer(), district[2]);
            // Strict less-than keeps the earliest row on ties. Because the table is non-empty and
            // every distance is finite, theme always ends up set to a row's style.
            if (dist < minDist) {
                minDist = dist;
                theme = district[0];
            }
        }
        darkThemeRes = theme;
        // The resource name is looked up only for the log line.
        Log.d(TAG_ORG_BRANDING, "updateThemeResDark: minDist={}, themeName={}", minDist,
                MepClientInternal.getApplication().getResources().getResourceName(theme));
    }

    private void updateLightTheme(@ColorInt int color) {
        // Same matching as updateDarkTheme, but against the light scheme and the light table.
        Scheme lj = Scheme.light(color);
        double minDist = Double.MAX_VALUE;
        int theme = -1;
        for (int[] district : lightThemes) {
            double dist = colorDistance(lj.getPrimary(), district[1], lj.getPrimaryContainer(), district[2]);
            if (dist < minDist) {
                minDist = dist;
                theme = district[0];
            }
        }
        lightThemeRes = theme;
        Log.d(TAG_ORG_BRANDING, "updateThemeResLight: minDist={}, themeName={}", minDist,
                MepClientInternal.getApplication().getResources().getResourceName(theme));
    }

    // Euclidean distance over the RGB channels of both pairs (c1, c2) and (c3, c4)
    private static double colorDistance(@ColorInt int c1, @ColorInt int c2, @ColorInt int c3, @ColorInt int c4) {
        // Alpha bits are masked off, so only RGB counts. Example: c1=0xFF102030 and c2=0xFF000000
        // give blue 48, green 32, red 16, i.e. 2304+1024+256=3584 from this pair.
        int blue12 = (c1 & 0x000000FF) - (c2 & 0x000000FF);
        int green12 = ((c1 & 0x0000FF00) >> 8) - ((c2 & 0x0000FF00) >> 8);
        int red12 = ((c1 & 0x00FF0000) >> 16) - ((c2 & 0x00FF0000) >> 16);
        int blue34 = (c3 & 0x000000FF) - (c4 & 0x000000FF);
        int green34 = ((c3 & 0x0000FF00) >> 8) - ((c4 & 0x0000FF00) >> 8);
        int red34 = ((c3 & 0x00FF0000) >> 16) - ((c4 & 0x00FF0000) >> 16);

        // The largest possible sum is 6*255*255=390150, which fits in an int; its square root is
        // about 624.6.
        return Math.sqrt(blue12 * blue12 + green12 * green12 + red12 * red12
                + blue34 * blue34 + green34 * green34 + red34 * red34);
    }

    /**
     * Each loader reads its own key and fills its own map, so their order does not matter.
     */
    private void loadWording() {
        loadBinderWording2();
        loadBindersWording2();
        loadMeetWording2();
        loadMeetingWording2();
    }

    /**
     * Only the maps are filled here. The saved JSON fields stay null, so the first loader run
     * after initInteractor reparses any non-empty tag.
     */
    private void restoreWording() {
        readWordingPref("PREF_KEY_WORDING_BINDER", binderWording);
        readWordingPref("PREF_KEY_WORDING_BINDERS", bindersWording);
        readWordingPref("PREF_KEY_WORDING_MEET", meetWording);
        readWordingPref("PREF_KEY_WORDING_MEETING", meetingWording);
    }

    private void readWordingPref(String prefKey, Map<String, String> wording) {
        // Values are merged into the existing map without clearing it. Keys already present but
        // missing from the pref survive.
        if (wording == null) {
            return;
        }
        String prefValue = AppContext.getPrefs().getString(prefKey);
        if (!TextUtils.isEmpty(prefValue)) {
            try {
                JSONObject json = new JSONObject(prefValue);
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    wording.put(key, json.getString(key));
                }
            } catch (JSONException e) {
                // A malformed pref is logged and leaves the map as it was, apart from any keys put
                // before the error.
                Log.e(TAG_ORG_BRANDING, "readWording error for key {}", prefKey, e);
            }
        }
    }

    /**
     * Reads the W_Binder tag, reparses it into binderWording when it is new or a reload is forced,
     * and then persists the map to prefs.
     */
    private void loadBinderWording2() {
        String tagValue = null;
        if(!offlineMode && interactor != null){
            tagValue = interactor.getString("W_Binder", "");
        }
        Log.d(TAG_ORG_BRANDING, "loadBinderWording(), tag value: {}", tagValue);
        // Example: a tag equal to binderWordingJson with forceReload false skips the block. The
        // existing map is kept and only persisted again.
        if(!TextUtils.isEmpty(tagValue) &&
                (!TextUtils.equals(tagValue, binderWordingJson) || forceReload)){
            // The text is saved before parsing, so malformed JSON is not retried until the text
            // changes or reset sets forceReload. The map, already cleared, stays empty.
            binderWordingJson = tagValue;
            binderWording.clear();
            try {
                JSONObject json = new JSONObject(tagValue);

                Iterator<String> it = json.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = it.next();
                        // optString turns non-string values into their text, so a value of 3 is
                        // stored as "3".
                        String wordingValue = json.optString(key);
                        binderWording.put(key, wordingValue);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The map is persisted whenever it is non-empty, including when offline or unchanged. An
        // empty map leaves the earlier pref in place, and init will restore it next time.
        if (!binderWording.isEmpty()) {
            JSONObject json = new JSONObject(binderWording);
            AppContext.getPrefs().putString("PREF_KEY_WORDING_BINDER", json.toString());
        }
    }

    /**
     * Same flow as loadBinderWording2, for the W_Binders tag, bindersWording and its own pref key.
     */
    private void loadBindersWording2() {
        String tagValue = null;
        if(!offlineMode && interactor != null){
            tagValue = interactor.getString("W_Binders", "");
        }
        Log.d(TAG_ORG_BRANDING, "loadBindersWording(), tag value: {}", tagValue);
        if(!TextUtils.isEmpty(tagValue) &&
                (!TextUtils.equals(tagValue, bindersWordingJson) || forceReload)){
            bindersWordingJson = tagValue;
            bindersWording.clear();
            try {
                JSONObject json = new JSONObject(tagValue);
                Iterator<String> it = json.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = it.next();
                        String wordingValue = json.optString(key);
                        bindersWording.put(key, wordingValue);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!bindersWording.isEmpty()) {
            JSONObject json = new JSONObject(bindersWording);
            AppContext.getPrefs().putString("PREF_KEY_WORDING_BINDERS", json.toString());
        }
    }

    /**
     * Same flow for the W_Meet tag and meetWording, persisted under its own pref key.
     */
    private void loadMeetWording2() {
        String tagValue = null;
        if(!offlineMode && interactor != null){
            tagValue = interactor.getString("W_Meet", "");
        }
        Log.d(TAG_ORG_BRANDING, "loadMeetWording(), tag value: {}", tagValue);
        if(!TextUtils.isEmpty(tagValue) &&
                (!TextUtils.equals(tagValue, meetWordingJson) || forceReload)){
            meetWordingJson = tagValue;
            meetWording.clear();
            try {
                JSONObject json = new JSONObject(tagValue);
                Iterator<String> it = json.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = it.next();
                        String wordingValue = json.optString(key);
                        meetWording.put(key, wordingValue);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!meetWording.isEmpty()) {
            JSONObject json = new JSONObject(meetWording);
            AppContext.getPrefs().putString("PREF_KEY_WORDING_MEET", json.toString());
        }
    }

    /**
     * Same flow for the W_Meeting tag and meetingWording. A parse error leaves the map empty until
     * the text changes or a reload is forced.
     */
    private void loadMeetingWording2() {
        String tagValue = null;
        if(!offlineMode && interactor != null){
            tagValue = interactor.getString("W_Meeting", "");
        }
        Log.d(TAG_ORG_BRANDING, "loadMeetingWording(), tag value: {}", tagValue);
        if(!TextUtils.isEmpty(tagValue) &&
                (!TextUtils.equals(tagValue, meetingWordingJson) || forceReload)){
            meetingWordingJson = tagValue;
            meetingWording.clear();
            try {
                JSONObject json = new JSONObject(tagValue);
                Iterator<String> it = json.keys();
                if (it != null) {
                    while (it.hasNext()) {
                        String key = it.next();
                        String wordingValue = json.optString(key);
                        meetingWording.put(key, wordingValue);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (!meetingWording.isEmpty()) {
            JSONObject json = new JSONObject(meetingWording);
            AppContext.getPrefs().putString("PREF_KEY_WORDING_MEETING", json.toString());
        }
    }

    private int parseColorOrDefault(String tagValue, int defaultColor) {
        try {
            int result;
            // Color.parseColor rejects the short form, so #FFF is expanded to #FFFFFF first.
            if (UrlUtils.isBlank(tagValue) || !tagValue.startsWith("#") || tagValue.length() != 4) {
                result = Color.parseColor(tagValue);
            } else {
                result = Color.parseColor(new StringBuffer("#")
                    .append(tagValue.substring(1, 2)).append(tagValue.substring(1, 2))
                    .append(tagValue.substring(2, 3)).append(tagValue.substring(2, 3))
                    .append(tagValue.substring(3, 4)).append(tagValue.substring(3, 4))
                    .toString());
            }
            return result;
        } catch (IllegalArgumentException e) {
            Log.e(TAG_ORG_BRANDING, "parseColor: unknownColor {}", tagValue, e);
            return defaultColor;
        }
    }

    private boolean isFeatureEnabled() {
        return UiUtils.isSiteNameEnabled(AppContext.getContext());
    }

    private boolean useDefaultBranding(){
        // Example: offlineMode false, site-name feature on and client not linked gives true.
        // Linking the client flips it to false, and tag colors are then used.
        return offlineMode || (isFeatureEnabled() && !ChatClientInternal.isLinked());
    }

    // Dark themes: style, then the two reference colors matched against the color scheme
    private static final int[][] darkThemes = {
            {R.style.GEN_DARK_000_030_015, -20024, -8705719},
            {R.style.GEN_DARK_000_075_035, -20024, -7471030},
            {R.style.GEN_DARK_010_060_025, -19780, -7922632},
            {R.style.GEN_DARK_012_075_035, -19782, -7274448},
            {R.style.GEN_DARK_022_030_045, -19538, -8508888},
            {R.style.GEN_DARK_022_075_025, -19538, -7466726},
            {R.style.GEN_DARK_026_090_035, -19287, -7143419},
            {R.style.GEN_DARK_032_060_025, -19293, -8051958},
            {R.style.GEN_DARK_046_030_015, -18799, -8834816},
            {R.style.GEN_DARK_060_030_015, -18566, -9618944},
            {R.style.GEN_DARK_070_030_035, -18080, -10142208},
            {R.style.GEN_DARK_078_060_065, -17856, -10469120},
            {R.style.GEN_DARK_082_060_075, -17636, -10599936},
            {R.style.GEN_DARK_094_030_015, -1653687, -11123456},
            {R.style.GEN_DARK_094_060_085, -1195512, -11123456},
            {R.style.GEN_DARK_104_060_075, -2438882, -11581440},
            {R.style.GEN_DARK_108_030_045, -3093676, -11843328},
            {R.style.GEN_DARK_108_060_065, -2962632, -11777792},
            {R.style.GEN_DARK_108_075_085, -2831616, -11777792},
            {R.style.GEN_DARK_116_075_075, -4009955, -12236032},
            {R.style.GEN_DARK_120_060_065, -4533695, -12563456},
            {R.style.GEN_DARK_120_075_085, -4730112, -12497920},
            {R.style.GEN_DARK_122_030_015, -4599451, -12694528},
            {R.style.GEN_DARK_126_075_075, -5908707, -13021952},
            {R.style.GEN_DARK_128_060_085, -5778094, -13283840},
            {R.style.GEN_DARK_128_090_085, -6498048, -13218304},
            {R.style.GEN_DARK_130_075_065, -6563526, -13480192},
            {R.style.GEN_DARK_132_030_015, -5712780, -13742336},
            {R.style.GEN_DARK_132_090_075, -7545826, -13742336},
            {R.style.GEN_DARK_134_090_085, -8462848, -14004224},
            {R.style.GEN_DARK_136_060_045, -7022237, -14397184},
            {R.style.GEN_DARK_136_075_065, -8135357, -14397184},
            {R.style.GEN_DARK_138_090_075, -10100450, -14855680},
            {R.style.GEN_DARK_138_105_085, -10558976, -14855680},
            {R.style.GEN_DARK_140_030_015, -6629760, -14921206},
            {R.style.GEN_DARK_140_090_065, -10231494, -15445504},
            {R.style.GEN_DARK_142_060_035, -8004751, -16559360},
            {R.style.GEN_DARK_142_075_055, -9642153, -16559360},
            {R.style.GEN_DARK_142_090_065, -11607238, -16559360},
            {R.style.GEN_DARK_142_105_075, -13703905, -16559360},
            {R.style.GEN_DARK_142_105_085, -15800832, -16559360},
            {R.style.GEN_DARK_144_090_075, -13245377, -16755958},
            {R.style.GEN_DARK_144_105_085, -16718288, -16755958},
            {R.style.GEN_DARK_146_030_015, -7350134, -16428267},
            {R.style.GEN_DARK_146_075_055, -10231959, -16755948},
            {R.style.GEN_DARK_146_090_065, -11738533, -16755949},
            {R.style.GEN_DARK_146_090_085, -15669944, -16755949},
            {R.style.GEN_DARK_148_060_045, -8987522, -16755942},
            {R.style.GEN_DARK_148_090_075, -13900707, -16755942},
            {R.style.GEN_DARK_150_090_085, -16718492, -16755937},
            {R.style.GEN_DARK_152_075_065, -11673221, -16755933},
            {R.style.GEN_DARK_154_030_035, -8332904, -16756184},
            {R.style.GEN_DARK_154_060_085, -10232181, -16756184},
            {R.style.GEN_DARK_154_075_075, -13835396, -16756185},
            {R.style.GEN_DARK_156_075_085, -16718976, -16756181},
            {R.style.GEN_DARK_162_060_065, -11542628, -16756173},
            {R.style.GEN_DARK_162_075_075, -13835880, -16756173},
            {R.style.GEN_DARK_164_045_065, -9446488, -16756170},
            {R.style.GEN_DARK_164_075_085, -16719205, -16756171},
            {R.style.GEN_DARK_174_060_065, -11477578, -16756417},
            {R.style.GEN_DARK_174_060_075, -13770828, -16756417},
            {R.style.GEN_DARK_174_060_085, -16719692, -16756417},
            {R.style.GEN_DARK_188_030_015, -11478064, -16756661},
            {R.style.GEN_DARK_188_060_075, -13705778, -16756662},
            {R.style.GEN_DARK_188_060_085, -16720177, -16756662},
            {R.style.GEN_DARK_204_060_085, -16720920, -16756908},
            {R.style.GEN_DARK_206_060_075, -13640983, -16756907},
            {R.style.GEN_DARK_208_030_025, -11609878, -16756905},
            {R.style.GEN_DARK_224_030_055, -10562307, -16757407},
            {R.style.GEN_DARK_234_030_015, -8728321, -16757656},
            {R.style.GEN_DARK_246_030_015, -7090945, -16757900},
            {R.style.GEN_DARK_260_030_035, -5781249, -16758904},
            {R.style.GEN_DARK_268_030_015, -5191937, -15055985},
            {R.style.GEN_DARK_270_060_035, -5061121, -16760672},
            {R.style.GEN_DARK_276_075_035, -4668161, -16762950},
            {R.style.GEN_DARK_278_060_025, -4537345, -14665045},
            {R.style.GEN_DARK_280_030_015, -4406273, -13418608},
            {R.style.GEN_DARK_280_075_035, -4406529, -16701484},
            {R.style.GEN_DARK_284_075_025, -4144641, -14343470},
            {R.style.GEN_DARK_284_090_035, -4144641, -15400724},
            {R.style.GEN_DARK_288_060_025, -3882753, -12831575},
            {R.style.GEN_DARK_288_090_035, -3882753, -13565724},
            {R.style.GEN_DARK_292_075_025, -3620865, -12378170},
            {R.style.GEN_DARK_294_030_015, -3424513, -11978356},
            {R.style.GEN_DARK_294_090_045, -3490049, -12058410},
            {R.style.GEN_DARK_300_060_025, -3031809, -11326302},
            {R.style.GEN_DARK_302_075_035, -2900993, -10876990},
            {R.style.GEN_DARK_310_030_015, -2311937, -10800252},
            {R.style.GEN_DARK_310_075_025, -2311937, -10216794},
            {R.style.GEN_DARK_312_075_035, -2115585, -9830223},
            {R.style.GEN_DARK_318_060_025, -1526785, -9821298},
            {R.style.GEN_DARK_322_075_035, -1134337, -9043813},
            {R.style.GEN_DARK_324_030_015, -937985, -10014857},
            {R.style.GEN_DARK_328_075_025, -349185, -8972409},
            {R.style.GEN_DARK_334_075_035, -21771, -8388478},
            {R.style.GEN_DARK_336_030_055, -21521, -9426071},
            {R.style.GEN_DARK_338_075_025, -21269, -8514189},
            {R.style.GEN_DARK_346_075_035, -20771, -7864215},
            {R.style.GEN_DARK_348_060_025, -20775, -8316065},
    };
}
