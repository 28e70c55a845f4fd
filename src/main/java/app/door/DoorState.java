/*
 * Enumerates the two door states used by the app: closed and opened.
 */
package app.door;

public enum DoorState {
    Closed, Opened;
}
