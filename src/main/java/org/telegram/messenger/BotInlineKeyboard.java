/*
 * Declares an empty nested ButtonCustom type that has no members.
 */
package org.telegram.messenger;

public class BotInlineKeyboard {

    public static class ButtonCustom {
    }
}
