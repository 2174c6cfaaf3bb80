/*
 * Route to a peer: its own sockets, or through the relay.
 */
package device;

public enum DeviceType {
    DIRECT,
    INDIRECT
}
