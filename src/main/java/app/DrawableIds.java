package app;

/**
 * The drawable resources under this package's name: the same members as core.DrawableIds.
 */
public class DrawableIds extends core.DrawableIds {
}
