/*
 * Callback through which a Device reports its connection outcome to a listener.
 */
package device;

public interface DeviceStatusInterface {

    public void directConnectionMadeByDevice(Device device);

}
