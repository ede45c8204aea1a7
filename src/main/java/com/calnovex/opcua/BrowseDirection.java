/*
 * Maps each browse direction to a fixed integer code from 0 to 2.
 */
package com.calnovex.opcua;

/** Browse direction. */
public enum BrowseDirection {

    FORWARD(0),
    INVERSE(1),
    BOTH(2);

    public final int value;

    BrowseDirection(int v) {
        this.value = v;
    }
}
