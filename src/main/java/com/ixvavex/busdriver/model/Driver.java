/*
 * Receives the login reply. Act_Login's Retrofit call parses the JSON into this class through
 * Gson, which fills the private fields by reflection because there are no setters or constructor.
 */
package com.ixvavex.busdriver.model;

public class Driver {
    /**
     * Act_Login treats status "success" as a good login and a null status as a server error; any
     * other value makes it show message instead.
     */
    private String status;

    private String message;

    /**
     * Field names must match the JSON keys, because Gson maps by field name and there are no
     * annotations here.
     */
    private String fld_driver_id;

    private String fld_driver_name;

    private String fld_username;

    private String fld_password;

    private String fld_address;

    private String fld_email_id;

    private String fld_mobile_no;

    private String fld_blood_grp;

    private String fld_org_id;

    private String fld_branch_id;

    private String fld_status;

    public String getFld_driver_id() {
        return fld_driver_id;
    }

    public String getFld_driver_name() {
        return fld_driver_name;
    }

    public String getFld_username() {
        return fld_username;
    }

    public String getFld_password() {
        return fld_password;
    }

    public String getFld_address() {
        return fld_address;
    }

    public String getFld_email_id() {
        return fld_email_id;
    }

    public String getFld_mobile_no() {
        return fld_mobile_no;
    }

    public String getFld_blood_grp() {
        return fld_blood_grp;
    }

    public String getFld_org_id() {
        return fld_org_id;
    }

    public String getFld_branch_id() {
        return fld_branch_id;
    }

    public String getFld_status() {
        return fld_status;
    }

    public String getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }
}
