package app.friends;

import ru.dalvalio.android4.base.R;

/**
 * More string resources, under the names the code uses.
 */
public final class TextIds {
   public static final int connectionError = R.string.connectionError;
   public static final int defaultGodName = R.string.defaultGodName;
   public static final int defaultShipName = R.string.defaultShipName;
}
