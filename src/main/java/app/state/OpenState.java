/*
 * Two-value enum recording whether something is closed or opened.
 */
package app.state;

public enum OpenState {
    Closed,
    Opened
}
