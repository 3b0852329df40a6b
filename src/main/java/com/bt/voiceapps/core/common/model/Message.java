/*
 * Holds one message's timestamp, source, media id, body, duration, read status and transcription
 * state, and orders messages by timestamp. Status and transcription state are stored as enums but
 * convert to and from the int codes their bit values give, one code per constant. makeMidnightDate
 * groups a message by its day through DateUtil.
 */
package com.bt.voiceapps.core.common.model;

import com.bt.voiceapps.core.utils.DateUtil;

import java.util.Date;
import java.util.EnumSet;

public class Message implements Comparable<Message> {
    /**
     * Codes 0, 1 and 2 are what getStatusToInt returns and setStatusFromInt accepts.
     */
    public static enum Status { READ(0), NEW(1), DELETED(2);

        private int bit;

        private Status(int bit) {
            this.bit = bit;
        }

        public int bit() {
            return bit;
        }
    }

    public enum TranscriptionState {
        PENDING(0),
        INAUDIBLE(1),
        TRANSCRIBED(2);

        private final int bit;

        TranscriptionState(int bit) {
            this.bit = bit;
        }

        public int bit() {
            return bit;
        }
    }

    private long timestamp;
    private String sourceURI;
    private String mediaId;
    private String body;
    private int duration;
    /**
     * Starts as READ, so isNew is false until NEW is set.
     */
    private Status status = Status.READ;
    private String platformId;
    private long modifiedTimestamp;
    /**
     * Starts null; getTranscriptionStatusToInt throws NullPointerException until a state is set.
     */
    private TranscriptionState transcriptionState;

    public Message() {
    }

    public Message(String platformId) {
        this.platformId = platformId;
    }

    @Override
    public int compareTo(Message another) {
        // Sorts ascending by timestamp; equal timestamps compare as 0 whatever their other fields.
        return  Long.valueOf(timestamp).compareTo(another.timestamp);
    }

    /**
     * Wraps DateUtil.getStartOfDay of the timestamp in a new Date on each call.
     */
    public Date makeMidnightDate() {
        return new Date(DateUtil.getStartOfDay(timestamp));
    }


    public String getPlatformId() {
        return platformId;
    }

    public long getTimestamp() {
        return timestamp;
    }


    public String getBody() {
        return body;
    }


    /**
     * Returns the stored duration unchanged, so setDuration must be given milliseconds.
     */
    public int getDurationInMillis() {
        return duration;
    }

    public void setPlatformId(String platformId) {
        this.platformId = platformId;
    }

    public void setMediaId(String mediaId) {
        this.mediaId = mediaId;
    }

    public String getMediaId() {
        return mediaId;
    }

    public String getSourceURI() {
        return sourceURI;
    }


    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setSourceURI(String sourceURI) {
        this.sourceURI = sourceURI;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }

    public int getStatusToInt() {
        return status.bit();
    }
    public int getTranscriptionStatusToInt () {
        return transcriptionState.bit();
    }
    /**
     * An int matching no code leaves the status as it was: 5 on a new message keeps READ.
     */
    public void setStatusFromInt(int status) {
        for(Status s : EnumSet.allOf(Status.class)) {
            if(status == s.bit()) {
                this.status = s;
                break;
            }
        }
    }
    /**
     * An unmatched code leaves the transcription state unchanged, which stays null on a new
     * message.
     */
    public void setTranscriptionStatusFromInt(int tStatus) {
        for(TranscriptionState s : EnumSet.allOf(TranscriptionState.class)) {
            if(tStatus == s.bit()) {
                this.transcriptionState = s;
                break;
            }
        }
    }

    public boolean isNew() {
        return status == Status.NEW;
    }

    public long getModifiedTimestamp() {
        return modifiedTimestamp;
    }

    public void setModifiedTimestamp(long modifiedTimestamp) {
        this.modifiedTimestamp = modifiedTimestamp;
    }

    public TranscriptionState getTranscriptionState() {
        return transcriptionState;
    }

    public void setTranscriptionState(TranscriptionState transcriptionState) {
        this.transcriptionState = transcriptionState;
    }
}
