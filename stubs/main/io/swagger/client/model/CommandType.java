// Stands in for the tracking server API's generated model class (generated for its API, not served).
package io.swagger.client.model;

public class CommandType {
    private String type;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
}
