// Stand-in for the platform bundle com.caltalix.core, which cannot be had here.
package com.caltalix.core.communication.dto;

public class AddressDTO {

    private String to;

    public String getTo() {
        return to;
    }

    public AddressDTO setTo(String to) {
        this.to = to;
        return this;
    }

}
