/*
 * Carries a POST body. ModuleWS reads command and bundleId directly through package access, and
 * UpdateWS reads bundleUrl through its getter.
 */
package com.caltalix.mgmt.modules;

public class CommandDTO {

    String command;
    String bundleUrl;
    long bundleId;
    
    public String getCommand() {
        return command;
    }
    
    public void setCommand(String command) {
        this.command = command;
    }
    
    public String getBundleUrl() {
        return bundleUrl;
    }
    
    public void setBundleUrl(String bundleUrl) {
        this.bundleUrl = bundleUrl;
    }
    
    public long getBundleId() {
        return bundleId;
    }
    
    public void setBundleId(long bundleId) {
        this.bundleId = bundleId;
    }
    
}
