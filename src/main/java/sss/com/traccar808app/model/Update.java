/*
 * Groups an array of server positions and an array of devices.
 */
package sss.com.traccar808app.model;

import io.swagger.client.model.Device;
import io.swagger.client.model.Position;

public class Update {
    public Position[] positions;
    public Device[] devices;
}
