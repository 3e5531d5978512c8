/*
 * Stand-in for a pen device's SDK (PenGenerations): no device is reached here, and none reports itself
 * connected. The current pen.
 */
package com.pengenerations.sdk.pen;

public class PGPen {
}
