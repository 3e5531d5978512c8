/*
 * Stand-in type of a native vector-drawing core (com.sydalin.pengencore), named only by
 * IViewHelper; it has no members here.
 */
package com.sydalin.pengencore;

public interface IGraphView {
}
