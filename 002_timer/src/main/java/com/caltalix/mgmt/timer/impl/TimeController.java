/*
 * Runs a background thread, started by the constructor, that wakes every five seconds and
 * publishes plain "timer." events through the most recently set MessagingService. Each wake
 * publishes "5s", preceded by "daily", "hourly" or "min" when the day of month, hour or minute
 * differs from the last recorded value. The volatile service field is read once per cycle, so
 * another thread can swap or clear it. stop() ends the loop by clearing the running flag and
 * interrupting the sleep.
 */
package com.caltalix.mgmt.timer.impl;

import com.caltalix.core.DTOFactory;
import com.caltalix.core.crypto.api.CipherMode;
import com.caltalix.core.messaging.api.MessagingService;
import com.caltalix.core.messaging.api.MessagingServiceAware;

import java.util.Calendar;

public class TimeController implements MessagingServiceAware {
    private volatile MessagingService messagingService;
    private Thread runner;
    private volatile boolean running;
    
    public TimeController()
    {
    	// Every 5 seconds publishes a "5s" event, plus "min", "hourly" and "daily"
    	// events whenever the minute, hour or day has changed since the last check.
    	runner = new Thread(new Runnable() {

			@Override
			public void run() {
				
				// Baselines come from thread start, so the first wake fires no change event unless
				// a boundary has passed.
				int dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
				int currentDayOfMonth = dayOfMonth;
				int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
				int currentH = h;
				int min = Calendar.getInstance().get(Calendar.MINUTE);
				int currentMin = min;
				
				while(!runner.isInterrupted() && running)
				{
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e1) {
						// An interrupt during sleep exits at once, so stop() need not wait out the
						// remaining five seconds.
						return;
					}
					
					MessagingService messagingService = TimeController.this.messagingService;
					// Skipping here also leaves the recorded values untouched, so changes during
					// the gap are reported once a service appears.
					if(messagingService == null) continue;
					
					String topic = "timer.";
					
					dayOfMonth = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
					// E.g. checks at 23:59:58 then 00:00:03 publish daily, hourly and min in that
					// order, then 5s.
					if(dayOfMonth != currentDayOfMonth){
						currentDayOfMonth = dayOfMonth;
						messagingService.publishMessage(topic + "daily", DTOFactory.createEvent("", "", "daily", CipherMode.PLAIN, ""));
					}
					
					h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
					if(h != currentH){
						currentH = h;
						messagingService.publishMessage(topic + "hourly", DTOFactory.createEvent("", "", "hourly", CipherMode.PLAIN, ""));
					}
					
					min = Calendar.getInstance().get(Calendar.MINUTE);
					if(min != currentMin){
						currentMin = min;
						messagingService.publishMessage(topic + "min", DTOFactory.createEvent("", "", "min", CipherMode.PLAIN, ""));
					}
					
					messagingService.publishMessage(topic + "5s", DTOFactory.createEvent("", "", "5s", CipherMode.PLAIN, ""));
				}
				
			}
    		
    	});
    	
    	// Set before start so the loop sees true on its first check.
    	running = true;
    	runner.start();
    }
    
    public void stop()
    {
    	running = false;
    	if(runner != null && runner.isAlive())
    		runner.interrupt();
    }

	@Override
	public void setMessagingService(MessagingService messagingService) {
		this.messagingService = messagingService;
		
	}

}
