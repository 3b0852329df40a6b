package com.bt.voiceapps.core.common.model;

import com.bt.voiceapps.core.view.HistoryListFacade;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 *  Internal data model of the call history list with its section titles and positions
 */
public class CallHistoryInternalDataModel {
	/**
	 * All fields are public and mutable, so callers fill and read them directly.
	 */
	public List<HistoryListFacade> all = new ArrayList<>();
    public List<String> mSectionTitles = new ArrayList<>();
    public List<Integer> mSectionPositionIndex = new ArrayList<>();
    public HashMap<Date, Integer> mSectionMap = new HashMap<>();


}
