/*
 * Fills in RenameDialog's hooks with the "pet_name" argument key, the change_pet_name title, and a
 * send that returns the renamePet reply.
 */
package ru.dalvalio.android4.base.dialogs;

import org.json.JSONObject;

import app.friends.ServerApi;
import app.friends.StringIds;

/**
 * Changes the pet's name through ServerApi.renamePet.
 */
public class ChangePetNameDialog extends RenameDialog {
    @Override
    protected String argKey() {
        return "pet_name";
    }

    @Override
    protected int titleId() {
        return StringIds.change_pet_name;
    }

    @Override
    protected JSONObject send(String text) {
        return ServerApi.renamePet(text);
    }
}
