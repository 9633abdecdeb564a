/*
 * Declares an empty final class with no fields or methods, so nothing in this file runs.
 */
package ru.dalvalio.android4.base.dialogs;

public final class UnusedMarker {
}
