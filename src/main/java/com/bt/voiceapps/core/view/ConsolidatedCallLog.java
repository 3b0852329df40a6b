/*
 * Represents one call-list entry that groups several calls: it wraps the call log given at
 * construction and the address built from it, plus the date of every call added. Sorting orders
 * entries newest first by that log's time. getFormattedDate shows a relative time for calls since
 * midnight today and a clock time for older ones.
 */
package com.bt.voiceapps.core.view;

import android.content.Context;

import com.bt.voiceapps.core.common.model.CallLog;
import com.bt.voiceapps.core.linphone.ZalberaAddressImpl;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ConsolidatedCallLog implements Comparable<ConsolidatedCallLog> {
	private static final int MINUTE = 60*1000;
	private static final int HOUR = 60*MINUTE;
	private CallLog callLog;
	private int listSection;
	private long startTimeMs;
	private List<Date> otherCalls = new ArrayList<Date>();
	private ZalberaAddressImpl address;
	/**
	 * A 12-hour clock time with AM/PM, used for any date before today's midnight.
	 */
	SimpleDateFormat yesterdayFormat  = new SimpleDateFormat("h:mm a");
	
	public ConsolidatedCallLog(Context c , CallLog cl){
		this.callLog = cl;
		this.address = new ZalberaAddressImpl(c, cl);
		// The constructor records the wrapped call itself, so getCallCount starts at 1.
		addCallDate(cl.getTime());
	}

	public void addCallDate(Date date){ 
		otherCalls.add(date);
	}
	
	public List<Date> getCallDates(){
		return otherCalls;
	}
	
	public int getCallCount(){
		return otherCalls.size();
	}
	
	public Date getMostRecentDate(){
		// Read from the wrapped log, so later addCallDate calls do not change it.
		return callLog.getTime();
	}
	
	public CallLog.Type getCallType(){
		return callLog.getCallType();
	}
	
	public long getMostRecentDateEpoch(){
		// Cached on first use; the default 0 means not yet computed.
		if(startTimeMs < 1){
			startTimeMs = callLog.getTime().getTime();
			
		}
		return startTimeMs;
	}
	
	public void setListSection(int listSection){
		this.listSection = listSection;
	}
	
	public int getListSection(){
		return listSection;
	}
	
	/**
	 * Work out a displayable name based on what data is available for this call list entry.
	 */
	public String getDisplayName()
	{
		return address.getDisplayName();
	}
	
	public String getContactNumber(){
		return address.asStringUriOnly();
	}
	
	public String getType(){
		return address.getType();
	}
	
	public long getContactId(){
		return address.getContactId();
	}
	
	/**
	 * Example: at 15:00, a call at 12:30 is 2.5 hours old and gives "2 hours ago", while one at
	 * 14:59:30 gives "0 mins ago". Future dates count as 0 ms. Midnight is worked out in the local
	 * zone without clearing milliseconds.
	 */
	public String getFormattedDate(Date date, Date currentTime){
		
		if(date == null) return "unknown";
		
		long now = currentTime.getTime();
		
		StringBuffer ret = new StringBuffer();
		long diffTimeMs = now - date.getTime();
		if(diffTimeMs < 0) diffTimeMs = 0;
		
		Date today = new Date(now);
		today.setHours(0);
		today.setMinutes(0);
		today.setSeconds(0);
		
		if(date.after(today) ){
		    if(diffTimeMs >1 *HOUR){
		    	long hoursSince  = diffTimeMs/HOUR; 
		    	ret.append(hoursSince);
		    	ret.append(hoursSince >1?" hours ago" : " hour ago");
		    }else{
		    	long minutes = diffTimeMs/MINUTE;
		    	ret.append(minutes);
		    	ret.append(minutes > 1 || minutes == 0?" mins ago" : " min ago");
		    }
		}else{
			ret.append(yesterdayFormat.format(date));
		}
		return ret.toString();
	}

	public long getId() {
		return callLog.getId();
	}

	public String getCallLogId() {
		return callLog.getPlatformId();
	}

	@Override
	public int compareTo(ConsolidatedCallLog another) {
		
		// A null entry sorts after this one.
		if(another == null) return -1;

		Date me = getMostRecentDate();
		Date them = another.getMostRecentDate();
		// Comparing the other entry's date to this one's gives descending order. When the other
		// date is null, -1 is returned.
		if(them != null) return them.compareTo(me);
		
		
		
		return -1;
	}

	
	public String capitaliseFirstCharacter(String target) {
		
		// Null and empty strings are returned unchanged.
		if(target == null || target.length() == 0) return target;
		
		return new StringBuilder().append(Character.toUpperCase(target.charAt(0))).append(target.length() > 1 ? target.substring(1) : "" ).toString();
	}
}
