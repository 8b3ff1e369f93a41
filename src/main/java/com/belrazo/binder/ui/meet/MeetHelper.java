/*
 * Declares an empty final class with no members or behaviour.
 */
package com.belrazo.binder.ui.meet;

public final class MeetHelper {
}
