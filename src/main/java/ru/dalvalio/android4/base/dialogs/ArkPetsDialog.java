/*
 * Lists the pets in App.PlayerState.pets as tappable rows, or shows a single empty-ark note when
 * there are none. A tap on a pet row opens a confirm box. Confirming calls restore, which restarts
 * a loader on every HeroStatsFragment in the parent fragment manager. The loader gets a
 * "restore_pet" bundle carrying the pet's name and class, and the dialog then closes.
 */
package ru.dalvalio.android4.base.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.friends.App;
import app.friends.CellAdapter;
import app.friends.StringIds;
import ru.dalvalio.android4.base.fragments.HeroStatsFragment;

/**
 * The pets in the ark (the hero's "pets"): a tap asks, then takes the pet out through the hero
 * tab's "restore_pet" command (a god command with the pet's name and class).
 */
public class ArkPetsDialog extends BaseDialog {
    /**
     * This is the loader id under which restore restarts the load on the hero fragment, with the
     * restore bundle as its arguments.
     */
    public static final int restorePetLoaderId = 19;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList cells = new ArrayList();
        for (final Map pet : App.PlayerState.pets) {
            // The subtitle is the ark_pet_info string filled in with the pet's class and level, in
            // that order.
            final String info = getString(StringIds.ark_pet_info, pet.get("class"), pet.get("level"));
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "pet");
                put("title", pet.get("name"));
                put("value", info);
                // The pet map itself rides in the cell under "object" so that onCellClick can read
                // the name and class back.
                put("object", pet);
                put("tap", Boolean.TRUE);
            }}));
        }
        if (cells.isEmpty()) {
            // With no pets, a single centred, click-disabled note stands in for the list.
            cells.add(Collections.unmodifiableMap(new HashMap<String, Object>() {{
                put("cell", "center_text");
                put("loc_id", StringIds.ark_pets_empty);
                put("c_type", CellAdapter.TYPE_CENTER_TEXT);
                put("click_disabled", 1);
            }}));
        }
        return new AlertDialog.Builder(requireActivity())
                .setTitle(StringIds.ark_pets_title)
                .setView(createListView(new CellAdapter(requireActivity(), cells, this)))
                .setNegativeButton(StringIds.close, null)
                .create();
    }

    @Override
    public void onCellClick(View v, int position, Map cell) {
        final Map pet = (Map) cell.get("object");
        new AlertDialog.Builder(requireActivity())
                .setMessage(getString(StringIds.ark_pet_restore_confirm, pet.get("name")))
                .setPositiveButton(StringIds.confirm, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        restore(pet);
                        // The dialog closes even if its state is already saved, since the restore
                        // has been started by then.
                        dismissAllowingStateLoss();
                    }
                })
                .setNegativeButton(StringIds.cancel, null)
                .show();
    }

    void restore(Map pet) {
        // Every HeroStatsFragment found is told to restore; if none is attached, the confirm
        // closes the dialog and nothing is sent.
        for (Fragment f : getParentFragmentManager().getFragments()) {
            if (f instanceof HeroStatsFragment) {
                Bundle b = new Bundle();
                b.putString("cmd", "restore_pet");
                b.putString("pet_name", (String) pet.get("name"));
                b.putString("pet_class", (String) pet.get("class"));
                // restartLoader drops any earlier load under this id, so each confirm starts a
                // fresh restore with the new bundle.
                LoaderManager.getInstance(f).restartLoader(restorePetLoaderId, b, (HeroStatsFragment) f);
            }
        }
    }
}
