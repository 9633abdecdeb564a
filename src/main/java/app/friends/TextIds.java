/*
 * Gives six string resources of R names that the code uses.
 */
package app.friends;

import ru.dalvalio.android4.base.R;

/**
 * More string resources, under the names the code uses.
 */
public final class TextIds {
   public static final int connectionError = R.string.connectionError;
   public static final int defaultGodName = R.string.defaultGodName;
   public static final int defaultShipName = R.string.defaultShipName;
   /**
    * The three review prompt fields are camel-case forms of the underscored resource names.
    */
   public static final int reviewPromptText = R.string.review_prompt_text;
   public static final int reviewPromptYes = R.string.review_prompt_yes;
   public static final int reviewPromptNo = R.string.review_prompt_no;
}
