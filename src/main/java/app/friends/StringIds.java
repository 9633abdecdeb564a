package app.friends;

import ru.dalvalio.android4.base.R;

/**
 * The string resources, under the names the code uses.
 */
public final class StringIds {
   public static final int genericError = R.string.genericError;
}
