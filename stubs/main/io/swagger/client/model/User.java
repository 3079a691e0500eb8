// Stands in for the tracking server API's generated model class (generated for its API, not served).
package io.swagger.client.model;

/**
 * Unlike the swagger-codegen model, this stub overrides neither equals, hashCode nor toString, so
 * users compare by identity, and it offers no fluent setters.
 */
public class User {
    private Integer id;
    private String name;
    private String email;
    private String password;
    private Double latitude;
    private Double longitude;
    private Integer zoom;
    private Boolean twelveHourFormat;
    private String speedUnit;
    private String distanceUnit;

    public Integer getId() { return id; }
    public void setId(Integer id) { this.id = id; }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }

    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }

    public String getPassword() { return password; }
    public void setPassword(String password) { this.password = password; }

    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }

    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }

    public Integer getZoom() { return zoom; }
    public void setZoom(Integer zoom) { this.zoom = zoom; }

    public Boolean getTwelveHourFormat() { return twelveHourFormat; }
    public void setTwelveHourFormat(Boolean twelveHourFormat) { this.twelveHourFormat = twelveHourFormat; }

    public String getSpeedUnit() { return speedUnit; }
    public void setSpeedUnit(String speedUnit) { this.speedUnit = speedUnit; }

    public String getDistanceUnit() { return distanceUnit; }
    public void setDistanceUnit(String distanceUnit) { this.distanceUnit = distanceUnit; }
}
