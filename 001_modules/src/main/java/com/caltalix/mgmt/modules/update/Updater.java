/*
 * Holds the repository data shown by UpdateWS and installs bundles. update records each installed
 * bundle under the key "local", then, when the HTTP communication service is available, sends an
 * update event to every configured repository address. push parses events on the topics Activator
 * registers this object for and stores the entries under the event's from value. updateBundle
 * removes the bundle at the same location, or a local bundle with the same name, before installing
 * from the URL.
 */
package com.caltalix.mgmt.modules.update;

import com.caltalix.core.DTOFactory;
import com.caltalix.core.communication.api.CommunicationService;
import com.caltalix.core.communication.api.CommunicationServicesAware;
import com.caltalix.core.communication.dto.AddressDTO;
import com.caltalix.core.crypto.api.CipherMode;
import com.caltalix.core.mapping.api.MappingService;
import com.caltalix.core.mapping.api.MappingServiceAware;
import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.dto.EventDTO;
import com.caltalix.mgmt.modules.Activator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.service.log.LogService;

public class Updater implements MappingServiceAware, CommunicationServicesAware, MessageConsumer{
    
    private MappingService mappingService;
    private Map<String, CommunicationService> communicationServices;

    /**
     * Maps a repository name to its address; the constructor fills one entry from the
     * caltalix.repository property or a built-in default.
     */
    private Map<String, String> repositories = new Hashtable<>();
    private Map<String, List<RepositoryEntryDTO>> repoData;
    
    
    public Updater() {
    	String repository = Activator.getContext().getProperty("caltalix.repository");
    	repositories.put("caltalix-framework", repository != null ? repository : "https://repo.example:443/SNAPSHOT/caltalix.json");
        
    	repoData = new Hashtable<>();
    }
    
    public void update() {
    	List<RepositoryEntryDTO> local = new ArrayList<>();
    	for(Bundle bundle : Activator.getContext().getBundles()) {
    		// setUrl parses a name and version from the location, but setName and setVersion then
    		// overwrite them with the bundle's symbolic name and version, so only the URL comes
    		// from the location.
    		RepositoryEntryDTO entry = new RepositoryEntryDTO().setUrl(bundle.getLocation()).setName(bundle.getSymbolicName()).setVersion(bundle.getVersion().toString());
    		local.add(entry);
    	}
    	repoData.put("local", local);
    	
    	// The local list is already stored, so GET still shows installed bundles when the remote
    	// step is skipped.
    	if(communicationServices == null) {
    		Activator.getLog().log(LogService.LOG_WARNING, "CommuncationServices not injected");
    		return;
    	}
    	CommunicationService httpService = communicationServices.get("com.caltalix.service.io.http");
    	if(httpService==null) {
    		Activator.getLog().log(LogService.LOG_WARNING, "no http service");
    		return;
    	}
        for (Map.Entry<String, String> entry : repositories.entrySet()) {
        	httpService.sendMessage(new AddressDTO().setTo(entry.getValue()), DTOFactory.createEvent("", entry.getKey(), "update", CipherMode.PLAIN, entry.getValue()));
        }
    }

    
    @Override
    public void push(EventDTO event, String topic) {
        String data = event.getBody();
        RepositoryEntryDTO[] entries = null;
		try {
			// The 404 check only logs. A parse failure is printed and leaves entries null, so
			// nothing is stored.
			if(data.contains("404 Not Found")) {
				Activator.getLog().log(LogService.LOG_WARNING, "Repo not found error 404 from: "+event.getFrom());
				
			}
			entries = (RepositoryEntryDTO[])mappingService.mapToObject(data,RepositoryEntryDTO[].class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (entries == null) {
			return;
		}
        List<RepositoryEntryDTO> entr = new ArrayList<>();
        for (RepositoryEntryDTO repositoryEntryDTO : entries) {
			entr.add(repositoryEntryDTO);
		}
        // A later event from the same sender replaces the earlier list instead of merging into it.
        repoData.put(event.getFrom(), entr);
    }


    public void updateBundle(RepositoryEntryDTO entry) throws IOException, Exception {
        String remoteFileName = entry.getUrl();
        
        BundleContext context = Activator.getContext();
        // The lookup tries the URL as a location first, then falls back to a local bundle whose
        // name matches the file name's first dash-separated part.
        Bundle oldBundle = context.getBundle(remoteFileName);
        if(oldBundle != null) {
            oldBundle.uninstall();
            
        }else {
            // check w/ old local name
            oldBundle = context.getBundle(getBundleLocationFromBundleURI(remoteFileName));
            if(oldBundle != null) {
                oldBundle.uninstall();
            }
        }
       
        
        Bundle installedBundle;
        try {
            installedBundle = context.installBundle(remoteFileName);
        } catch (BundleException e) {
            // puts back the bundle uninstalled above, so a failed download or install loses no module
            if (oldBundle != null) {
                context.installBundle(oldBundle.getLocation()).start();
            }
            throw e;
        }
        if (installedBundle != null) {
            installedBundle.start();    
        }

    }

    @Override
    public void setMappingService(MappingService mappingService) {
        this.mappingService=mappingService;
        // Both setters call update only when both fields are set, so whichever injection arrives
        // second triggers the first update.
        if(communicationServices != null && this.mappingService != null) {
        	update();
        }
        
    }

	@Override
	public void setCommunicationService(Map<String, CommunicationService> communicationServices) {
		this.communicationServices = communicationServices;
		if(mappingService != null && this.communicationServices != null) {
        	update();
        }
		
	}

	/**
	 * Returns the live map, so callers see later updates and pushes.
	 */
	public Map<String, List<RepositoryEntryDTO>> getRepoData() {
        return repoData;
    }

    private String getBundleLocationFromBundleURI(String uri) {
    	// For example, "repo/foo-bar-1.0.jar" yields "foo", which is compared with the symbolic
    	// names recorded under "local", and the matching entry's URL (its location) is returned.
    	String[] uriSplit = uri.split("/");
    	String bundleName = uriSplit[uriSplit.length-1].split("-")[0];
    	for(RepositoryEntryDTO repo : repoData.getOrDefault("local", new ArrayList<>())) {
    		if(repo.getName().equals(bundleName)) {
    			return repo.getUrl();
    		}
    	}
    	return "";
	}
	

}
