/*
 * Web service that turns each POST into a message. The request path, with every slash turned into
 * a dot, becomes both the topic and the sender of an EventDTO whose body is the posted text.
 * Without an injected MessagingService it only logs a warning, and it returns the body in both
 * cases.
 */
package com.caltalix.mgmt.modules.update;

import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.api.MessagingServiceAware;
import com.caltalix.core.messaging.dto.EventDTO;
import com.caltalix.core.webserver.api.JSONServicePOST;
import com.caltalix.mgmt.modules.Activator;

import java.util.Map;

import org.osgi.service.log.LogService;

/**
 * Publishes the posted body as a message on the topic derived from the request path.
 */
public class ManualEventWS implements JSONServicePOST<String>, MessagingServiceAware {

    /**
     * Set through MessagingServiceAware and may still be null when post runs, which post checks.
     */
    private MessagingService messagingService;
    
    public ManualEventWS() {
        
    }
    
    @Override
    public Class<String> getType() {
        return String.class;
    }
    
    @Override
    public String post(Object object, Map<String, String> params, String path) throws Exception {
    	// For example, "/caltalix/message" becomes ".caltalix.message", and that string is used as
    	// both the topic and the from value.
    	path = path.replaceAll("/", ".");
    	if(messagingService != null) {
    		boolean res = messagingService.publishMessage(path, new EventDTO().setFrom(path).setBody(object.toString()));
    		Activator.getLog().log(LogService.LOG_INFO, "sent message to "+path+" --- result: "+res);
    	}else {
    		Activator.getLog().log(LogService.LOG_WARNING, "message service not available, unable to send message");
    	}
       
        return object.toString();
    }

	@Override
	public void setMessagingService(MessagingService messagingService) {
		Activator.getLog().log(LogService.LOG_DEBUG, "injected messaging service "+messagingService);
		this.messagingService = messagingService;
		
	}

}
