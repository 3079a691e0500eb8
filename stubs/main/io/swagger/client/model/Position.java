// Stands in for the tracking server API's generated model class (generated for its API, not served).
package io.swagger.client.model;

import java.util.Date;
import java.util.Map;

/**
 * Unlike the swagger-codegen model, this stub has no equals, hashCode or toString, so two
 * positions with the same fields are still unequal, and it has no fluent setters.
 */
public class Position {
    private Integer id;
    private Integer deviceId;
    private Date serverTime;
    private Date deviceTime;
    private Date fixTime;
    private Boolean valid;
    private Double latitude;
    private Double longitude;
    private Double altitude;
    private Double speed;
    private Double course;
    private Map<String, Object> attributes;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public Integer getDeviceId() { return deviceId; }
    public void setDeviceId(Integer deviceId) { this.deviceId = deviceId; }

    public Date getServerTime() { return serverTime; }
    public void setServerTime(Date serverTime) { this.serverTime = serverTime; }

    public Date getDeviceTime() { return deviceTime; }
    public void setDeviceTime(Date deviceTime) { this.deviceTime = deviceTime; }

    public Date getFixTime() { return fixTime; }
    public void setFixTime(Date fixTime) { this.fixTime = fixTime; }

    public Boolean getValid() { return valid; }
    public void setValid(Boolean valid) { this.valid = valid; }

    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }

    public Double getAltitude() { return altitude; }
    public void setAltitude(Double altitude) { this.altitude = altitude; }

    /** In knots. */
    public Double getSpeed() { return speed; }
    public void setSpeed(Double speed) { this.speed = speed; }

    public Double getCourse() { return course; }
    public void setCourse(Double course) { this.course = course; }

    public Map<String, Object> getAttributes() { return attributes; }
    public void setAttributes(Map<String, Object> attributes) { this.attributes = attributes; }
}
