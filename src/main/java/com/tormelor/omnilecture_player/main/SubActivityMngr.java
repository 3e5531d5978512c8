/*
 * Keeps one lazily created, shared list of Activity instances. Callers register them with
 * addActivity and drop them with removeActivity, and finishAllSubActivities finishes every
 * registered one. getSubActivityList hands out the live list itself.
 */
package com.tormelor.omnilecture_player.main;

import android.app.Activity;

import java.util.ArrayList;

public class SubActivityMngr {
	private static SubActivityMngr subActivityMngr = null;
	private ArrayList<Activity> activityList = null;
	
	private SubActivityMngr(){
		activityList = new ArrayList<Activity>();
	}
	
	public static SubActivityMngr getInstance(){
		if(subActivityMngr == null){
			subActivityMngr = new SubActivityMngr();
		}
		
		return subActivityMngr;
	}
	
	public ArrayList<Activity> getSubActivityList(){
		return activityList;
	}
	
	public boolean removeActivity(Activity activity){
		return activityList.remove(activity);
	}
	
	public void addActivity(Activity activity){
		activityList.add(activity);
	}
	
	public void finishAllSubActivities(){
	    for(Activity subActivity : activityList)
	    	subActivity.finish();
	    
	    // Clearing after the loop drops the finished activities, so a later call does not finish
	    // them again.
	    activityList.clear();
	}
}
