/*
 * An empty class with no members or behaviour of its own.
 */
package org.telegram.ui.Components;

public class AnimatedEmojiSpan {
}
