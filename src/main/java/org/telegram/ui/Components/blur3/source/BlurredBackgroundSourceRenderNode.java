/*
 * Declares an empty class with no fields or methods.
 */
package org.telegram.ui.Components.blur3.source;

public class BlurredBackgroundSourceRenderNode {
}
