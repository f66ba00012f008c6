/*
 * Holds constant lookup tables for classes that implement this interface: two country codes paired
 * by position with two language codes, and the navigation menu entries, where each entry's icon
 * string, title string, id and divider flag sit at the same index across four arrays.
 */
package unnamed;

import music.free.utubemp3music.player.R;

/**
 * Navigation tables. iconResIds, titleResIds, navigationIds and dividerFlags are parallel arrays
 * that must keep the same length and order.
 */
public interface AppConstants {
  int[] spanCounts    = {4, 16};
  String[] countryCodes  = {"US", "BR"};
  String[] languageCodes = {"EN", "pt-BR"};

  int[] iconResIds = {
      R.string.icon_headphone, R.string.icon_top_charts, R.string.icon_library,
      R.string.icon_playlist, R.string.icon_folder, R.string.icon_equalizer, R.string.icon_setting,
      R.string.icon_about_us,
  };
  int[] titleResIds = {
      R.string.title_listen_now, R.string.title_top_charts, R.string.title_my_music,
      R.string.title_my_playlist, R.string.title_folder, R.string.title_equalizer,
      R.string.title_settings, R.string.title_about_us,
  };
  int[] navigationIds = {
      1, 2, 3, 5, 10, 8, 7, 6
  };
  /**
   * Only the fifth entry, the folder item, is flagged true.
   */
  boolean[]      dividerFlags    = {
      false, false, false, false, true, false, false, false
  };
}
