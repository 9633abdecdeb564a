/*
 * Fills in RenameDialog's hooks with no argument key, the change_shop_name title, and a send that
 * returns the renameShop reply.
 */
package ru.dalvalio.android4.base.dialogs;

import org.json.JSONObject;

import app.friends.ServerApi;
import app.friends.StringIds;

/**
 * Changes the shop's name through ServerApi.renameShop.
 */
public class ChangeShopNameDialog extends RenameDialog {
    @Override
    protected String argKey() {
        return null;
    }

    @Override
    protected int titleId() {
        return StringIds.change_shop_name;
    }

    @Override
    protected JSONObject send(String text) {
        return ServerApi.renameShop(text);
    }
}
