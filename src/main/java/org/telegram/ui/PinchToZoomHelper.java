/*
 * Declares an empty helper class with no fields or methods.
 */
package org.telegram.ui;

public class PinchToZoomHelper {
}
