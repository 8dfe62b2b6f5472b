/*
 * Declares an empty text selection helper type and an empty chat-list subtype of it.
 */
package org.telegram.ui.Cells;

public class TextSelectionHelper {

    public static class ChatListTextSelectionHelper extends TextSelectionHelper {
    }
}
