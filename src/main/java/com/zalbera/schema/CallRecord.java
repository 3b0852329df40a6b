/*
 * Describes a call recording request: tone handling, target file, audio format, append flag and
 * duration. Getters read the JSON and setters record changes and return this for chaining. The
 * audio format travels as a MIME-type string and is converted to and from the AudioFormat enum
 * through audioFormatMap.
 */
package com.zalbera.schema;

import com.zalbera.util.BiDirectionalMap;

import org.json.simple.JSONObject;

public class CallRecord extends ObjectBase {
  
  /**
   * Maps the MIME-type strings used on the wire to AudioFormat constants. Both getAudioFormat and
   * setAudioFormat use this one table.
   */
  public static final BiDirectionalMap<String, AudioFormat> audioFormatMap = new BiDirectionalMap<String, AudioFormat>();
  static {
  
    audioFormatMap.put("audio/mpeg", AudioFormat.AUDIO_MPEG);
    audioFormatMap.put("audio/x-mulaw", AudioFormat.AUDIO_X_MULAW);
    audioFormatMap.put("audio/x-wav", AudioFormat.AUDIO_X_WAV);
  }
  public enum AudioFormat { AUDIO_MPEG, AUDIO_X_MULAW, AUDIO_X_WAV }
  
  

  public CallRecord(JSONObject obj) { super(obj); }

  public CallRecord() { super(new JSONObject()); }

  public Boolean getFlushTones() { return getBooleanValue("flushTones"); }
  
  public CallRecord setFlushTones(Boolean flushTones) 
  {
    putChange("flushTones", flushTones);
    return this;
  }

  public String getStopTones() { return getStringValue("stopTones"); }
  
  public CallRecord setStopTones(String stopTones) 
  {
    putChange("stopTones", stopTones);
    return this;
  }

  public String getFile() { return getStringValue("file"); }
  
  public CallRecord setFile(String file) 
  {
    putChange("file", file);
    return this;
  }

  /**
   * Returns null when "audioFormat" is absent; otherwise it looks up the string, for example
   * "audio/mpeg" gives AUDIO_MPEG.
   */
  public AudioFormat getAudioFormat()
  {
    AudioFormat out = null;
    String s  = getStringValue("audioFormat");
    if (s != null) {
      out = audioFormatMap.get(s);
    }
    return out;
  }
  
  /**
   * Writes the MIME string for the enum, so AUDIO_X_WAV is stored as "audio/x-wav".
   */
  public CallRecord setAudioFormat(AudioFormat audioFormat) 
  {
    putChange("audioFormat", audioFormatMap.getKey(audioFormat));
    return this;
  }

  public Boolean getAppend() { return getBooleanValue("append"); }
  
  public CallRecord setAppend(Boolean append) 
  {
    putChange("append", append);
    return this;
  }

  public Number getDuration() { return getNumberValue("duration"); }
  
  public CallRecord setDuration(Number duration) 
  {
    putChange("duration", duration);
    return this;
  }

}
