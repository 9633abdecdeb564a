/*
 * Declares an empty final public class in the dialogs package with no members.
 */
package ru.dalvalio.android4.base.dialogs;

final public class DialogHelpers {
}
