package app.friends;

import ru.dalvalio.android4.base.R;

/**
 * The styleable attributes, under the names the code uses.
 */
public final class StyleableIds {
   public static final int[] TButton = R.styleable.TButton;
   public static final int TButton_forcePressed = R.styleable.TButton_forcePressed;
}
