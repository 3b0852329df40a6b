/*
 * Wraps one CallLog and its resolved address as a single call-history row. It collects the dates
 * of repeated calls grouped into the row, sorts newest first, and formats call times relative to a
 * given moment.
 */
package com.bt.voiceapps.core.view;

import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.linphone.ZalberaAddressImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HistoryListFacade implements Comparable<HistoryListFacade>{

	/**
	 * Both constants are in milliseconds.
	 */
	private static final int MINUTE = 60000;
	private static final int HOUR = 3600000;
	private CallLog callLog;
	private long startTimeMs;
	private List<Date> otherCalls = new ArrayList<Date>();  // dates of all calls grouped into this entry
	private int listSection;	
	private ZalberaAddressImpl address;
	/**
	 * Time-only pattern, used for calls made before midnight of the current day.
	 */
	SimpleDateFormat yesterdayFormat= new SimpleDateFormat("h:mm a");

	/**
	 * Adds the log's own time as the first date, so a new row has a call count of 1.
	 */
	public HistoryListFacade(VoiceApplication app, CallLog cl) {
		callLog = cl;
		address = new ZalberaAddressImpl(app, cl);
		addCallDate(cl.getTime());
	}
	public void addCallDate(Date date){
		otherCalls.add(date);
	}	
	public CallLog.Type getCallType(){
		return callLog.getCallType();
	}
	public List<Date> getCallDates(){
		return otherCalls;
	}	
	public int getCallCount() {
		return otherCalls.size();
	}
	/**
	 * Returns the wrapped log's time, not the latest entry in otherCalls.
	 */
	public Date getMostRecentDate(){
		return callLog.getTime();
	}
	public long getMostRecentDateEpoch(){
		// A stored value below 1 means not yet cached, so a log time of 0 or earlier is read again
		// on every call.
		if(startTimeMs < 1){ // Cache value
			startTimeMs = callLog.getTime().getTime();  
		}
		return startTimeMs;
	}
	
	public void setListSection(int listSection){
		this.listSection = listSection;
	}	
	public int getListSection(){
		return this.listSection;
	}	
	public CallLog.Type getDirection(){
		return callLog.getCallType();
	}
	public CallLog.Outcome getCallOutcome(){
		return callLog.getOutcome();
	}
	public String getDisplayName() {
		return address.getDisplayName();
	}
	public String getContactNumber(){
		return address.asStringUriOnly();
	}
	public String getType() {
		return address.getType();
	}
	public long getContactId() {
		return address.getContactId();
	}
	
	/**
	 * Midnight is taken from currentTime, and a negative diff becomes 0. For a call after
	 * midnight: 90 minutes gives 5,400,000 ms, which is over HOUR, so "1 hour ago". Exactly
	 * 3,600,000 ms is not over HOUR, so "60 mins ago". 45 minutes gives "45 mins ago", 1 minute "1
	 * min ago", and under a minute "0 mins ago". Calls before midnight show only the clock time,
	 * for example "3:05 PM".
	 */
	public String getFormattedDate(Date date,Date currentTime){
		if(date==null){
			return "unknown";
		}
		long now = currentTime.getTime();
		
		StringBuffer ret = new StringBuffer();
		long diff = (now - date.getTime());
		if(diff < 0) {
			diff=0;
		}
				
		Date today = new Date(now);				
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);		
		if (date.after(today)) {
			if (diff > HOUR) {
				long hours = diff/HOUR;
				ret.append(hours);
				ret.append(hours>1 ?   " hours ago" : " hour ago");							
			} else {
				long mins = diff/MINUTE;
				ret.append(mins);
				ret.append((mins<=1 && mins!=0) ? " min ago" : " mins ago");
			}
			return ret.toString();
		} else {			
			ret.append(yesterdayFormat.format(date));

			return ret.toString();	
		}
	}
	
	public long getId() {
		return callLog.getId();
	}
	
	public String getCallLogId(){
		return callLog.getPlatformId();
	}
	
	/**
	 * Compares the other row's date to this one's, so sorting puts the newest first. If the other
	 * row or its date is null, the result is -1.
	 */
	public int compareTo(HistoryListFacade another) {
		if(another!=null){
			Date me = this.getMostRecentDate();
			Date them = another.getMostRecentDate();
			if(them!=null){
				return them.compareTo(me);
			}
		}
		return -1;
	}
	
	/**
	 * Null and "" are returned unchanged; otherwise only the first character is upper-cased.
	 */
	public String capitaliseFirstCharacter(String target){
	    if(target == null || target.length() == 0){
	    	return target;
	    } else {
	    	return new StringBuilder().append(Character.toUpperCase(target.charAt(0))).append( (target.length()>1) ? target.substring(1) : "").toString();
	    		    	
	    }
	}
}
