/*
 * Web service over the shared Updater. GET serialises the repository map, keyed by "local" and by
 * each reply's sender, to JSON. POST maps the body to a CommandDTO, installs the bundle at its
 * bundleUrl through Updater.updateBundle, and then returns the refreshed map.
 */
package com.caltalix.mgmt.modules.update;

import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.webserver.api.JSONServiceGET;
import com.caltalix.core.webserver.api.JSONServicePOST;
import com.caltalix.mgmt.modules.CommandDTO;

import java.util.Map;

/**
 * Shows the repository data and installs a bundle from a posted URL.
 */
public class UpdateWS implements JSONServiceGET, JSONServicePOST<String>, MappingServiceAware {

    private Updater updateService;
    private MappingService mappingService;
    
    public UpdateWS(Updater updateService) {
        this.updateService = updateService;
        
    }
    
    
    @Override
    public Object get(Map<String, String> params, String uri) throws Exception {
        return mappingService.mapToString(updateService.getRepoData());
    }

    /* (non-Javadoc)
     * @see com.caltalix.core.mapping.api.MappingServiceAware#setMappingService(com.caltalix.core.mapping.api.MappingService)
     */
    @Override
    public void setMappingService(MappingService mappingService) {
        this.mappingService = mappingService;
        

    }

    @Override
    public Class<String> getType() {
        return String.class;
    }
    
    @Override
    public String post(Object object, Map<String, String> params, String uri) throws Exception {
        CommandDTO command = (CommandDTO) mappingService.mapToObject(object.toString(), CommandDTO.class);
        // Only the URL matters to updateBundle. Any exception it throws leaves post without
        // returning the map.
        updateService.updateBundle(new RepositoryEntryDTO().setUrl(command.getBundleUrl()));
        return mappingService.mapToString(updateService.getRepoData());
    }

}
