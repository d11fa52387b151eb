package com.alrara.datamodel;

/**
 * One airport's display data: its code and the "code label, city label" name.
 */
public class AirportDetail {

    private String code;
    private String name;

    public AirportDetail(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
