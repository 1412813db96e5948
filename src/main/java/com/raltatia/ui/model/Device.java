package com.raltatia.ui.model;

/**
 * Plain holder for one device linked to the account, as listed on the account screens.
 */
public class Device {

    /**
     * Whether the device currently counts against the account's device limit.
     */
    public enum UsedStatus {
        IN_USE,
        NOT_IN_USE
    }

    /**
     * Id, name and type stay null until their setters run.
     */
    private String id;
    private String name;
    /**
     * Stays null when the server gives no serial number.
     */
    private String serialNumber;
    private String type;
    /**
     * Time of the device's last update as the server sends it (a Unix timestamp in seconds).
     */
    private int updated;
    /**
     * A device counts as not in use until the server's status is set.
     */
    private UsedStatus usedStatus = UsedStatus.NOT_IN_USE;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getUpdated() {
        return updated;
    }

    /**
     * Stored as int seconds; a millisecond time needs the factor 1000 applied in long arithmetic.
     */
    public void setUpdated(int updated) {
        this.updated = updated;
    }

    public UsedStatus getUsedStatus() {
        return usedStatus;
    }

    public void setUsedStatus(UsedStatus usedStatus) {
        this.usedStatus = usedStatus;
    }
}
