/*
 * Web service over the framework's bundles. GET returns each installed bundle's id, symbolic name
 * and state name as a JSON string. POST maps the body to a CommandDTO and runs update, start, stop
 * or uninstall on the bundle with that id. Both rely on the BundleContext held by Activator and on
 * a MappingService injected through setMappingService. A command other than these four does
 * nothing, and the body is echoed back either way.
 */
package com.caltalix.mgmt.modules;

import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.webserver.api.JSONServiceGET;
import com.caltalix.core.webserver.api.JSONServicePOST;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;
import java.util.Objects;

import org.osgi.framework.Bundle;
import org.osgi.service.log.LogService;

/**
 * Lists the installed bundles and runs update, start, stop and uninstall commands on them.
 */
public class ModuleWS implements JSONServiceGET, JSONServicePOST<String>, MappingServiceAware {

    /**
     * Null until injected through the MappingServiceAware registration; both get and post
     * dereference it.
     */
    private MappingService mappingService;

    /**
     * Turns the numeric bundle state into an enum name, so Bundle.ACTIVE gives "ACTIVE" and a
     * value that matches no constant gives "UNKNOWN".
     */
    private String stateToString(int state){
        return State.getState(state).name();
    }
    
    @Override
    public Object get(Map<String, String> params, String uri) throws Exception {
        ArrayList<Hashtable<String,Object>> bundleList = new ArrayList<>();
        
        for(Bundle bundle: Activator.getContext().getBundles()) {
            
            Hashtable<String,Object> ht = new Hashtable<>();
            ht.put("bundleId", bundle.getBundleId());
            ht.put("bundleName", bundle.getSymbolicName());
            ht.put("state", stateToString(bundle.getState()));
            bundleList.add(ht);
        }
        return mappingService.mapToString(bundleList);
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }
    
    @Override
    public String post(Object object, Map<String, String> params, String uri) throws Exception {
        // The request body's toString is parsed as JSON into a CommandDTO.
        CommandDTO cmd = (CommandDTO)mappingService.mapToObject(object.toString(), CommandDTO.class);
        // Commands are matched ignoring case, so "Start" and "START" both start the bundle.
        if(cmd.command.equalsIgnoreCase("update")) {
            // requireNonNull turns an unknown id into a NullPointerException whose message names
            // the id, for example "no bundle with id 42".
            Bundle bundle = Objects.requireNonNull(Activator.getContext().getBundle(cmd.bundleId), "no bundle with id " + cmd.bundleId);
            bundle.update();
        }else if(cmd.command.equalsIgnoreCase("start")) {
            Bundle bundle = Objects.requireNonNull(Activator.getContext().getBundle(cmd.bundleId), "no bundle with id " + cmd.bundleId);
            bundle.start();
        }else if(cmd.command.equalsIgnoreCase("stop")) {
            Bundle bundle = Objects.requireNonNull(Activator.getContext().getBundle(cmd.bundleId), "no bundle with id " + cmd.bundleId);
            bundle.stop();
        }else if(cmd.command.equalsIgnoreCase("uninstall")) {
            Bundle bundle = Objects.requireNonNull(Activator.getContext().getBundle(cmd.bundleId), "no bundle with id " + cmd.bundleId);
            bundle.uninstall();
            Activator.getLog().log(LogService.LOG_INFO, "uninstalling "+bundle.getLocation());
        }
       
        return object.toString();
    }
    
    enum State {
        ACTIVE(Bundle.ACTIVE),
        INSTALLED(Bundle.INSTALLED),
        RESOLVED(Bundle.RESOLVED),
        STARTING(Bundle.STARTING),
        STOPPING(Bundle.STOPPING),
        UNINSTALLED(Bundle.UNINSTALLED),
        UNKNOWN(20);
        
        private final int stateNum;  
        
        State(int state) {
            this.stateNum = state;
        }

        public int getStateNum() {
            return stateNum;
        }
        
        /**
         * Linear search over the constants, so getState(Bundle.RESOLVED) returns RESOLVED and any
         * number without a matching constant falls through to UNKNOWN.
         */
        public static State getState(int id) {
            for(State state : values()) {
                if(state.getStateNum() == id) {
                    return state;
                }
            }
            return UNKNOWN;
        }
    }

    public void setMappingService(MappingService mappingService) {
        this.mappingService = mappingService;
    }

}
