package app.utils;

import util.RefreshTask;

/**
 * util.RefreshTask under the travel map's name.
 */
public class TokenRefreshTask extends RefreshTask {
}
