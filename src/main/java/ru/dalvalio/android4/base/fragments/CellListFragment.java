package ru.dalvalio.android4.base.fragments;

import android.os.Bundle;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import java.util.HashMap;

/**
 * A cell-list tab whose server commands run as loaders: startCommand(cmd, data, this) runs
 * executeCommand(tag, data) in the background, which fills tag, and onCommandResult(tag) on the
 * main thread. A tab may also take the loader callbacks over itself.
 */
public class CellListFragment extends DalvalioFragment implements LoaderManager.LoaderCallbacks<HashMap> {
    // Command ids of the diary tab.
    protected static final int cmdFriendResponse = 1, cmdVote = 2, cmdTravelTime = 3, cmdSign = 4;

    @Override
    public Loader<HashMap> onCreateLoader(int id, final Bundle args) {
        Loader<HashMap> loader = new AsyncTaskLoader<HashMap>(requireContext()) {
            @Override
            public HashMap loadInBackground() {
                HashMap tag = new HashMap();
                executeCommand(tag, args);
                return tag;
            }
        };
        loader.forceLoad();
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<HashMap> loader, HashMap data) {
        onCommandResult(data);
    }

    @Override
    public void onLoaderReset(Loader<HashMap> loader) {
    }

    /** Runs the command in data on a background thread, putting its result into tag. */
    void executeCommand(HashMap tag, Bundle data) {
    }

    /** Gets the tag that executeCommand filled, on the main thread. */
    void onCommandResult(HashMap tag) {
    }
}
