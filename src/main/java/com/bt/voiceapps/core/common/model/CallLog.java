package com.bt.voiceapps.core.common.model;

import java.util.Date;
import java.util.EnumSet;

/**
 * Representation of a single call log
 */
public class CallLog {

    /**
     * These are plain codes, not flag positions; getCallTypeAsInt returns them as is and
     * setCallTypeFromInt reads them back.
     */
    public static enum Type {
        INCOMING(0),
        OUTGOING(1),
        MISSED(2),
        MARKED_FOR_DELETION(3);

        private int bit;

        private Type(int bit) {
            this.bit = bit;
        }

        public int bit() {
            return bit;
        }
    }

    public static enum Outcome {
        ANSWERED,
        MISSED,
        FAILED,
        ERROR,
        CANCELLED
    }

    private Date startTime;
    private Date endTime;
    private long startOfDay;
    private Type callType;
    private String platformId;
    private String sourceURI;
    private String targetURI;
    private String contactName;
    private long _id;
    /**
     * Set only through setTime; the duration constructor leaves it null.
     */
    private Date time;
    private Outcome outcome;


    public CallLog() {
    }
    /**
     * startOfDay, time and contactName are left unset here.
     */
    public CallLog(String targetNumber, String sourceNumber, CallLog.Type type, long duration, CallLog.Outcome outcome) {
        long t = System.currentTimeMillis();
        // duration is in seconds; the call is taken to have ended now
        setStartTime(new Date(t - 1000 * duration));
        // duration is a long, so 1000 * duration cannot overflow int; e.g. 90 seconds puts the
        // start 90000 ms before the end.
        setEndTime(new Date(t));
        setOutcome(outcome);
        setCallType(type);
        setTargetURI(targetNumber);
        setSourceURI(sourceNumber);
        // Both ids come from the same millisecond clock, so two logs built in the same millisecond
        // share them.
        setId(t);
        setPlatformId("" + t);
    }

    public Type getCallType() {
        return this.callType;
    }

    public void setCallType(Type callType) {
        this.callType = callType;
    }

    /**
     * callType must be set first, or this throws NullPointerException.
     */
    public int getCallTypeAsInt() {
        return this.callType.bit();
    }

    public void setCallTypeFromInt(int type) {
        // An int that matches no type leaves callType unchanged.
        for(Type t : EnumSet.allOf(Type.class)) {
            if(type == t.bit()) {
                this.callType = t;
                break;
            }
        }
    }

    /**
     * Get call log time
     * @return timestamp
     * see {@link CallLog#getEndTime()}
     */
    public Date getTime() {
        return time;
    }

    /**
     * Get start of day timestamp for call.
     * @return start of day current call timestamp
     */
    public long getStartOfDay() {
        return this.startOfDay;
    }

    /**
     * Set call log time
     * @param time call log time
     */
    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * End time for the call
     * @return end time
     */
    public Date getEndTime() {
        return endTime;
    }

    /**
     * Set start time for the current call
     * @param time start time
     */
   public void setStartTime(Date time) {
        this.startTime=time;
    }
    /**
     * Get start time for the call
     * @return start time;
     */
    public Date getStartTime() {
        return this.startTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public long getId() {
        return this._id;
    }

    public void setId(long id) {
        this._id = id;
    }

    /**
     * Get unique platform id for the current call
     * @return call logs unique id
     */
    public String getPlatformId() {
        return platformId;
    }

    /**
     * Set call log's unique id for the current call log
     * @param id current call log id
     */
    public void setPlatformId(String id) {
        this.platformId = id;
    }

    /**
     * Get source address for current call
     * @return source uri
     */
    public String getSourceURI() {
        return sourceURI;
    }

    /**
     * Set source address for current call
     * @param sourceURI current call log source uri
     */
    public void setSourceURI(String sourceURI) {
        this.sourceURI = sourceURI;
    }

    /**
     * Get target address for current call
     * @return target uri
     */
    public String getTargetURI() {
        return targetURI;
    }

    /**
     * Set target address for current call
     * @param targetURI current call log target uri
     */
    public void setTargetURI(String targetURI) {
        this.targetURI = targetURI;
    }

    /**
     * Get current call log outcome state
     * @return Outcome
     */
    public Outcome getOutcome() {
        return outcome;
    }

    /**
     * Set call log outcome state
     * @param outcome call log outcome
     */
    public void setOutcome(Outcome outcome) {
        this.outcome = outcome;
    }

    /**
     * Set start of day time of the call
     * @param startOfDay start of day time
     */
    public void setStartOfDay(long startOfDay) {
        this.startOfDay = startOfDay;
    }

    /**
     * Get the second party identifier from the call log. If incoming, the second party is the source otherwise
     * the target.
     *
     * @return identifier of the second party
     */
    public String getSecondParty() {
        // Any type other than INCOMING, null included, yields the target.
        return callType == Type.INCOMING ? sourceURI : targetURI;
    }

    /**
     * Set friendly name of the caller
     *
     * @param contactName friendly name of the caller
     */
    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    /**
     * Get the contact name associated with the call log
     * @return name
     */
    public String getContactName() {
        return contactName;
    }
}
