/*
 * Gives the layout resources of the R class in ru.dalvalio.android4.base fixed names, so code in
 * app.friends refers to them through this class and not through R.
 */
package app.friends;

import ru.dalvalio.android4.base.R;

/**
 * The layout resources, under the names the code uses.
 */
public final class LayoutIds {
   /**
    * friendsFragment, friendSearchDialog and godPhraseDialog are camel-case forms of underscored
    * resource names; the other fields keep the resource's own name.
    */
   public static final int friendsFragment = R.layout.friends_fragment;
   public static final int edit_text_with_comment = R.layout.edit_text_with_comment;
   public static final int about_dialog = R.layout.about_dialog;
   public static final int about_row = R.layout.about_row;
   public static final int dialog_hero_search = R.layout.dialog_hero_search;
   public static final int dialog_text_input = R.layout.dialog_text_input;
   public static final int friendSearchDialog = R.layout.friend_search_dialog;
   public static final int godPhraseDialog = R.layout.god_phrase_dialog;
   public static final int dialog_dungeon_map = R.layout.dialog_dungeon_map;
   public static final int web_dialog = R.layout.web_dialog;
   public static final int dialog_voice_report = R.layout.dialog_voice_report;
}
