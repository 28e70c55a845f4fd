package com.gallerio.internal;

/**
 * @exclude For Internal Usage
 *
 * The state enum which indicates whether something is opened or closed.
 */
public enum OpenClosedState {
    /**
     * Order sets ordinals, Closed is 0 and Opened is 1; reordering changes both.
     */
    Closed, Opened
}
