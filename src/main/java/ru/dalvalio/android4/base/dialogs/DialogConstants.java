/*
 * Declares an empty final class in the dialogs package with no members.
 */
package ru.dalvalio.android4.base.dialogs;

public final class DialogConstants {
}
