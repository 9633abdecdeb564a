package core;

import ru.dalvalio.android4.base.R;

/**
 * The drawable resources, under the names the code uses.
 */
public class DrawableIds {
   public static final int searchIcon = R.drawable.search_icon;
   public static final int ok_icon = R.drawable.ok_icon;
   public static final int warning_icon = R.drawable.warning_icon;
}
