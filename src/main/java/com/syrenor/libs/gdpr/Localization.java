package com.syrenor.libs.gdpr;

import android.os.Build;

import java.util.Locale;

/**
 * <p>Provides localization information about the user's current lang/country configuration.</p>
 */
public class Localization {
  /**
   * Returns the user's current locale country (ISO)
   * @return the user's current locale country (ISO)
   */
  public static String getLocaleCountry() {
    return Locale.getDefault().getCountry();
  }

  /**
   * Returns the user's current locale language (ISO).
   * @return the user's current locale language (ISO).
   */
  public static String getLocaleLanguage() {
      String script = getLocaleScript();

      // Only Chinese gets a script suffix, so a Taiwan locale yields "zh-Hant" while English
      // yields just "en".
      if(getLocaleSimpleLanguage().equals("zh")) {
          return getLocaleSimpleLanguage() + "-" + script;
      }

      return getLocaleSimpleLanguage();
  }

  /**
   * Returns the user's system script override
   * @return the user's system script override
   */
  public static String getLocaleScript() {
    // If android 21 or above, check for Locale.script override
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Locale.getDefault().getScript() != null && Locale.getDefault().getScript().length() > 0) {
          // On API 21 and above, a script set explicitly in the default locale wins over the
          // country-based guess below.
          return Locale.getDefault().getScript();
      } else if(getLocaleSimpleLanguage().equals("zh")) {
          // If Hong Kong, China (Macau) or Taiwan Country code, then this is Hant, otherwise Hans
          if(getLocaleCountry().equals("HK") || getLocaleCountry().equals("TW") || getLocaleCountry().equals("MO")) {
              return "Hant";
          }

          return "Hans";
      }

      // Returns an empty string, never null, for non-Chinese locales without a script.
      return "";
  }

  public static String getLocaleSimpleLanguage() {
    return Locale.getDefault().getLanguage();
  }

  /**
   * Returns the user's current locale variant (ISO).
   * @return the user's current locale variant (ISO).
   */
  public static String getLocaleVariant() {
    return Locale.getDefault().getVariant();
  }
}
