package com.galnetro.commons.api.credentials;

/**
 * The device ID and when it was created, in milliseconds.
 */
public class IDInformation {
    public String id;
    public Long createdDate;
}
