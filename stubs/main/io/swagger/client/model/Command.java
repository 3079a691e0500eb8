// Stands in for the tracking server API's generated model class (generated for its API, not served).
package io.swagger.client.model;

import java.util.Map;

public class Command {
    private Integer deviceId;
    private String type;
    private Map<String, String> attributes;

    public Integer getDeviceId() { return deviceId; }
    public void setDeviceId(Integer deviceId) { this.deviceId = deviceId; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public Map<String, String> getAttributes() { return attributes; }
    public void setAttributes(Map<String, String> attributes) { this.attributes = attributes; }
}
