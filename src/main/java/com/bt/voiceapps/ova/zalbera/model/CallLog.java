/*
 * Represents one call record, built either from a database cursor row or from a live CallHandler
 * plus a chosen outcome. Both data constructors fill the same fields and then derive startOfDay
 * from the start time, so records can be grouped by day. getSecondParty picks the remote URI
 * according to the call direction.
 */
package com.bt.voiceapps.ova.zalbera.model;

import android.database.Cursor;

import com.bt.voiceapps.core.utils.DateUtil;
import com.bt.voiceapps.ova.zalbera.ZalberaDBAdapter;
import com.zalbera.calls.CallHandler;
import com.zalbera.schema.Call;

import java.util.Date;

/**
 * Call Log Model
 *
 */
public class CallLog {
	public enum CallOutcome {
		ANSWERED,
		MISSED,
		FAILED,
		ERROR,
		CANCELLED
	}
	
	private long _id;
	private String zalberaId;
    private String sourceURI;
    private String targetURI;
    private Date startTime;
    private Date endTime;
    private Call.Direction direction;
    private CallLog.CallOutcome outcome;
    /**
     * Set only by the two data constructors; setStartTime does not update it, and the no-argument
     * constructor leaves it 0.
     */
    private long startOfDay;

    /**
     * Default constructor
     */
    public CallLog() {
    	
    }
    
    /**
     * getColumnIndexOrThrow throws if a column is absent. valueOf throws IllegalArgumentException
     * unless the stored direction and outcome text exactly match a constant name, such as MISSED.
     */
    public CallLog(Cursor c) {
    	this.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
    	this.setZalberaId(c.getString(c.getColumnIndexOrThrow("ribbitid")));
    	this.setSourceURI(c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_SRC_URI)));
    	this.setTargetURI(c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_TARGET_URI)));
    	this.setStartTime(new Date(c.getLong(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_START))));
    	this.setEndTime(new Date(c.getLong(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_END))));
    	this.setDirection(Call.Direction.valueOf(c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_DIRECTION))));
    	this.setOutcome(CallLog.CallOutcome.valueOf(c.getString(c.getColumnIndexOrThrow(ZalberaDBAdapter.CALL_OUTCOME))));
    	// This must follow setStartTime because it reads startTime. The stored start value is read
    	// as epoch milliseconds.
    	this.startOfDay = DateUtil.getStartOfDay(this.startTime.getTime());
    }
    
    public CallLog(CallHandler zalberaCallLog, CallOutcome outcome) {
    	// The local id stays 0 here; only the cursor constructor takes an id from a row.
    	this.setId(0);
    	this.setZalberaId(zalberaCallLog.getId());
        this.setSourceURI(zalberaCallLog.getSourceURI());
        this.setTargetURI(zalberaCallLog.getTargetURI());
        this.setStartTime(zalberaCallLog.getStartTime());
        this.setEndTime(zalberaCallLog.getEndTime());
        this.setDirection(zalberaCallLog.getDirection());
    	this.setOutcome(outcome);
		// A null start time from the handler makes this line throw NullPointerException.
		this.startOfDay = DateUtil.getStartOfDay(this.startTime.getTime());
    }

    /**
     * Time of the call from the perspective of the user starting the call
     */
    public Date getStartTime() {
		return startTime;
	}
    
    public long getStartOfDay() {
    	return startOfDay;
    }

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}


	public Date getEndTime() {
		return endTime;
	}


	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public long getId() {
		return _id;
	}

	public void setId(long id) {
		this._id = id;
	}
	
	public String getZalberaId() {
		return zalberaId;
	}


	public void setZalberaId(String id) {
		this.zalberaId = id;
	}


	public String getSourceURI() {
		return sourceURI;
	}


	public void setSourceURI(String sourceURI) {
		this.sourceURI = sourceURI;
	}


	public String getTargetURI() {
		return targetURI;
	}


	public void setTargetURI(String targetURI) {
		this.targetURI = targetURI;
	}

	public void setDirection(Call.Direction dir) {
		this.direction = dir;
	}
    
    public Call.Direction getDirection() {
    	return this.direction;
    }

	public CallOutcome getOutcome() {
		return outcome;
	}

	public void setOutcome(CallOutcome outcome) {
		this.outcome = outcome;
	}
	
	public String getSecondParty() {
		// Inbound calls return the caller's source URI; any other direction, including null,
		// returns the target URI.
		return direction == Call.Direction.INBOUND ? sourceURI : targetURI;
	}
}
