package ui;

import ru.dalvalio.android4.base.BaseActivity;

/**
 * The activity that hosts the tabs and the dialogs they open (the main screen,
 * ru.dalvalio.android4.base.fragments.ScreenMain).
 */
public class HostActivity extends BaseActivity {
}
