package com.cymetro.wankasportwristlet.model;

/**
 * One row of the official hotline list: a region (country or area name, "" for a country's own
 * sub-entry without a name) and the number to dial there.
 */
public class PhoneEntry {
    private String region;
    private String number;

    public PhoneEntry(String region, String number) {
        this.region = region;
        this.number = number;
    }

    public String getRegion() {
        return region;
    }

    public String getNumber() {
        return number;
    }
}
