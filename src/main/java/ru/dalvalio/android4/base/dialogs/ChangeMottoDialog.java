/*
 * Fills in RenameDialog's hooks with the "motto" argument key, the change_motto title, and a send
 * that returns the setMotto reply.
 */
package ru.dalvalio.android4.base.dialogs;

import org.json.JSONObject;

import app.friends.ServerApi;
import app.friends.StringIds;

/**
 * Changes the motto through ServerApi.setMotto.
 */
public class ChangeMottoDialog extends RenameDialog {
    @Override
    protected String argKey() {
        return "motto";
    }

    @Override
    protected int titleId() {
        return StringIds.change_motto;
    }

    @Override
    protected JSONObject send(String text) {
        return ServerApi.setMotto(text);
    }
}
