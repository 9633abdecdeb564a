package util;

/**
 * RefreshTask under the dungeon map's name.
 */
public class RedirectTask extends RefreshTask {
}
