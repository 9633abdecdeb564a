/*
 * Declares an empty final class with no members and no behaviour.
 */
package ru.dalvalio.android4.base.dialogs;

public final class EmptyStub {
}
