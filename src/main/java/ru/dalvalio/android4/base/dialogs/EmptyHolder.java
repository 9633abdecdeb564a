/*
 * Declares an empty final class that has no members or behavior.
 */
package ru.dalvalio.android4.base.dialogs;

public final class EmptyHolder {
}
