/*
 * MessageConsumer that runs Updater.update for every event it receives, whatever the topic or
 * body. It calls update inside AccessController.doPrivileged, so the update runs with this code's
 * own permissions rather than those of the code that delivered the event.
 */
package com.caltalix.mgmt.modules.update;

import com.caltalix.core.messaging.api.MessageConsumer;
import com.caltalix.core.messaging.dto.EventDTO;
import com.caltalix.mgmt.modules.Activator;

import java.security.AccessController;
import java.security.PrivilegedAction;

import org.osgi.service.log.LogService;

public class Timer implements MessageConsumer{

    private Updater updateService;

    public Timer(Updater updateService){
        this.updateService = updateService;
    }

    @Override
    public void push(EventDTO event, String topic) {
    	Activator.getLog().log(LogService.LOG_DEBUG, "Update triggered from "+ topic);
    	
    	AccessController.doPrivileged(new PrivilegedAction<Boolean>() {
		    @Override
		    public Boolean run() {
		        updateService.update();
		        return true;
		    }
		});
    	
    	
    }


}
