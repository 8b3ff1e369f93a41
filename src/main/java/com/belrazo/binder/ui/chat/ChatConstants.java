/*
 * An empty final class that holds no constants or other members.
 */
package com.belrazo.binder.ui.chat;

public final class ChatConstants {
}
