/*
 * Fills in RenameDialog's hooks with no argument key, the change_ark_name title, and a send that
 * returns the setArkName reply for the text.
 */
package ru.dalvalio.android4.base.dialogs;

import org.json.JSONObject;

import app.friends.ServerApi;
import app.friends.StringIds;

/**
 * Changes the ark's name through ServerApi.setArkName.
 */
public class ChangeArkNameDialog extends RenameDialog {
    @Override
    protected String argKey() {
        return null;
    }

    @Override
    protected int titleId() {
        return StringIds.change_ark_name;
    }

    @Override
    protected JSONObject send(String text) {
        return ServerApi.setArkName(text);
    }
}
