/*
 * Class with no members, so its instances carry no state or behavior.
 */
package com.cyderel.scheduler;

public class ScheduledTrigger {
	
   
}
