// Stands in for the tracking server API's generated model class (generated for its API, not served).
package io.swagger.client.model;

import java.util.Map;

/**
 * Unlike the swagger-codegen model, this stub overrides no equals, hashCode or toString, so
 * devices compare by identity.
 */
public class Device {
    private Integer id;
    private String name;
    private String uniqueId;
    private String status;
    private String phone;
    private Map<String, Object> attributes;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getUniqueId() { return uniqueId; }
    public void setUniqueId(String uniqueId) { this.uniqueId = uniqueId; }

    public String getStatus() { return status; }
    public void setStatus(String status) { this.status = status; }

    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }

    public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }
}
