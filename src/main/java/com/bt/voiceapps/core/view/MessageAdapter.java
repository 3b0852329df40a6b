/*
 * Binds a list of voicemail messages to an expandable list whose rows are grouped by day. Whenever
 * the list is replaced, through updateCursor or a published filter result, the messages are
 * scanned once to build day titles, a date-to-section map and each section's first position. The
 * header, pinned-header and section-index methods read these back. At most one row is expanded at
 * a time: the click listener records the expanded holder and message, and getAmazingView restores
 * or tears down that state as views are recycled. Expanding a row fetches its audio and saves its
 * read status through background tasks.
 */
package com.bt.voiceapps.core.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.common.ObjectCursor;
import com.bt.voiceapps.core.common.VoiceApplication;
import com.bt.voiceapps.core.common.model.Message;
import com.bt.voiceapps.core.contacts.ContactManager;
import com.bt.voiceapps.core.contacts.LocalAndroidContact;
import com.bt.voiceapps.core.service.FeatureManager;
import com.bt.voiceapps.core.utils.DateUtil;
import com.bt.voiceapps.core.utils.DialogUtil;
import com.bt.voiceapps.core.utils.KeyboardUtil;
import com.bt.voiceapps.core.utils.NetworkUtil;
import com.bt.voiceapps.core.utils.PhoneFormatterUtil;
import com.foound.widget.AmazingAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MessageAdapter extends AmazingAdapter implements Filterable {

    /**
     * Current messages in display order. A null list gives a count of zero. It is replaced by
     * updateCursor and by published filter results.
     */
    private List<Message> mCursor;
    private Context mContext;
    private VoiceApplication mApp;
    private Message currentMessage;
    /**
     * Set on each getAmazingView call to the holder of the row just bound;
     * updateMessageStatusAndCursorTask also reads it.
     */
    private ViewHolder holder;

    /**
     * Holder and message of the single expanded row. The holder is null when no row is expanded.
     * getAmazingView compares both, so a recycled view shows as expanded only for the same
     * message.
     */
    private ViewHolder mCurrentlyExpandedHolder_;
    private Message mCurrentlyExpandedMessage_;

    ViewHolder getCurrentlyExpandedHolder() {
        return mCurrentlyExpandedHolder_;
    }

    void setCurrentlyExpandedHolder(final ViewHolder vHolder) {
        mCurrentlyExpandedHolder_ = vHolder;
    }


    /**
     * Start-of-day times for today and yesterday, computed in updateCursor. They are compared with
     * each message's midnight to choose the today and yesterday titles.
     */
    private long mTodayMidnight;
    private long mYesterdayMidnight;

    /**
     * Built together by createSectionsFromCursor: titles in order of first appearance, the list
     * position where each title first appears, and a map from midnight date to title index.
     */
    private List<String> mSectionTitles;
    private List<Integer> mSectionPositionIndex;
    private HashMap<Date, Integer> mSectionMap;

    /**
     * Read from the feature manager once, at construction; when false, expanded rows get no
     * transcription text.
     */
    private boolean showTranscriptions = false;

    public MessageAdapter(Context context, final List<Message> c) {
        super();
        mContext = context;
        // updateCursor runs before mApp is set; it only needs mContext, which is assigned first.
        updateCursor(c);
        mApp = ((VoiceApplication) mContext.getApplicationContext());
        FeatureManager fm = FeatureManager.getFeatureManager(context);
        showTranscriptions = fm
                .isFeatureEnabled(FeatureManager.VOICEMAIL_TRANSCRIPTIONS);
    }

    /**
     * Expects a non-null list. It recomputes the today and yesterday boundaries before building
     * sections, because getDateString compares against them.
     */
    public void updateCursor(List<Message> c) {
        mCursor = c;

        mTodayMidnight = getDateMidnight(0);
        mYesterdayMidnight = getDateMidnight(-1);
        createSectionsFromCursor(mCursor);
    }

    /**
     * Opens a new section at the first message of each calendar day not seen before. Example:
     * messages at positions 0 and 1 from today and 2 from yesterday give titles [Today,
     * Yesterday], positions [0, 2] and the map {today→0, yesterday→1}. A day seen again later
     * joins its earlier section instead of starting a new one.
     */
    private void createSectionsFromCursor(List<Message> c) {
        mSectionTitles = new ArrayList<String>();
        mSectionPositionIndex = new ArrayList<Integer>();
        mSectionMap = new HashMap<Date, Integer>();

        Message m;
        for (int i = 0; i < c.size(); i++) {
            m = c.get(i);
            Date msgTimeMidnight = m.makeMidnightDate();
            if (!mSectionMap.containsKey(msgTimeMidnight)) {
                mSectionTitles.add(getDateString(msgTimeMidnight.getTime()));
                mSectionMap.put(msgTimeMidnight, mSectionTitles.size() - 1);
                mSectionPositionIndex.add(i);
            }
        }

    }

    /**
     * Picks a title by exact millisecond equality with the stored boundaries. A midnight one day
     * back yields the yesterday string; any other midnight is shown as a numeric date.
     */
    private String getDateString(long msgTimeMidnight) {
        String formattedDate;

        if (msgTimeMidnight == mTodayMidnight) {
            formattedDate = mContext.getString(R.string.today);
        } else if (msgTimeMidnight == mYesterdayMidnight) {
            formattedDate = mContext.getString(R.string.yesterday);
        } else {
            formattedDate = DateUtil
                    .formatNumericDateOnly(mContext, msgTimeMidnight);
        }

        return formattedDate;
    }

    /**
     * Moves the current time by daysOffset days on the default calendar and returns the start of
     * that day; an offset of -1 gives the start of yesterday.
     */
    private long getDateMidnight(int daysOffset) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        cal.add(java.util.Calendar.DAY_OF_YEAR, daysOffset);
        return DateUtil.getStartOfDay(cal.getTimeInMillis());
    }

    @Override
    public Filter getFilter() {
        // Each call builds a new filter. As the Android Filter contract sets, performFiltering
        // runs off the UI thread and publishResults runs on it.
        return new Filter() {
            @Override
            protected void publishResults(CharSequence constraint,
                                          FilterResults results) {
                Log.d("BTVoiceApps",
                        "**** PUBLISHING RESULTS for: " + constraint);
                // Swaps in the filtered list and rebuilds sections for it; the today and yesterday
                // boundaries keep their values from the last updateCursor.
                mCursor = (List<Message>) results.values;
                notifyDataSetChanged();
                createSectionsFromCursor(mCursor);
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                Log.d("BTVoiceApps",
                        "**** PERFORM FILTERING for: " + constraint);
                VoiceApplication app = (VoiceApplication) mContext
                        .getApplicationContext();
                // Always starts from the full platform message list, so each constraint filters
                // all messages rather than the previous result.
                ObjectCursor<Message> value = app.getPlatform().getMessages(
                        null);

                FilterResults results = new FilterResults();
                // A message matches when any of these holds: its source URI contains the text, the
                // default toString of its date contains it, its body contains it, or the local
                // contact's name contains it ignoring case. Only the name test ignores case; e.g.
                // "ali" matches a contact named Alice but must match a body's case exactly.
                if ((constraint != null) && (!constraint.equals(""))) {

                    List<Message> filteredMessages = new LinkedList<Message>();

                    for (Message m : value.makeList()) {
                        Date voicemailDate = new Date(m.getTimestamp());
                        // The contact is looked up for every message so that names can match; a
                        // null contact only skips the name test.
                        LocalAndroidContact lac = ContactManager
                                .getInstance()
                                .getAndroidContactBasedOnPhoneNumber(
                                        mContext,
                                        PhoneFormatterUtil.getFormatedPhone(m
                                                .getSourceURI()));
                        if (m.getSourceURI().contains(constraint)
                                || voicemailDate.toString().contains(
                                constraint)

                                || (m.getBody() != null && m.getBody()
                                .contains(constraint))

                                || (lac != null && lac.getName()
                                .toLowerCase()
                                .contains(
                                        constraint.toString()
                                                .toLowerCase()))) { // if name
                            // filter too
                            filteredMessages.add(m);
                        }
                    }

                    results.values = filteredMessages;

                    Log.d("BTVoiceApps", "**** NUM RESULTS for: " + constraint
                            + " ARE: " + value.getCount());

                } else {
                    // A null or empty constraint restores the whole list.
                    results.values = value.makeList();
                }

                return results;
            }
        };
    }

    /**
     * Loads the message's audio on a background thread and hands the file to the row's audio
     * controller. Nothing happens when the message has no media id.
     */
    private void fetchAudioInBackground(final ViewHolder viewHolder,
                                        final Message mMessage) {
        if (mMessage.getMediaId() != null) {
            new AsyncTask<Message, Void, File>() {
                // An anonymous task cannot take constructor arguments, so setViewHolder stores the
                // holder and returns the task so execute can be chained.
                private ViewHolder viewHolder;

                public AsyncTask<Message, Void, File> setViewHolder(
                        final ViewHolder viewHolder) {
                    this.viewHolder = viewHolder;
                    return this;
                }

                @Override
                protected void onPreExecute() {
                    // Controls stay disabled, with a progress indicator, until the file arrives.
                    this.viewHolder.mAudioController.enableUI(false);
                    this.viewHolder.mAudioController.setProgressActive(true);
                }

                @Override
                protected File doInBackground(Message... params) {
                    return params.length == 0 ? null : mApp.getPlatform()
                            .getMedia(params[0].getMediaId());
                }

                @Override
                protected void onPostExecute(File mediaFile) {
                    // If getMedia returns null, the progress indicator stops but the controls stay
                    // disabled.
                    this.viewHolder.mAudioController.setProgressActive(false);
                    if (mediaFile != null) {
                        this.viewHolder.mAudioController.setSource(mediaFile
                                .getAbsolutePath());
                        this.viewHolder.mAudioController.enableUI(true);
                        this.viewHolder.mAudioController
                                .setDuration(mMessage.getDurationInMillis());
                        this.viewHolder.mAudioController
                                .syncThisViewWithAudioPlayer();
                    }
                }
            }.setViewHolder(viewHolder).execute(mMessage);
        }
    }

    /**
     * Saves the message status on a background thread, then redraws the list. A message still
     * marked NEW is not sent, so callers change the status first, as the click listener does.
     */
    public void updateMessageStatusAndCursorTask(final Message message) {
        if (message.getStatus() != Message.Status.NEW) {
            new AsyncTask<Message, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Message... params) {
                    // An empty argument list returns null instead of reading params[0].
                    return params.length == 0 ? null : Boolean.valueOf(mApp.getPlatform()
                            .modifyMessageStatus(params[0]));
                }

                @Override
                protected void onPostExecute(Boolean result) {
                    holder.markNew(false);
                    notifyDataSetChanged();
                }
            }.execute(message);
        }
    }

    @Override
    public int getCount() {
        // A null list reports an empty adapter.
        return (mCursor != null) ? mCursor.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mCursor.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    protected void onNextPageRequested(int page) {
    }

    @Override
    protected void bindSectionHeader(View view, int position,
                                     boolean displaySectionHeader) {
        // Rows that open a section show the day title; other rows hide the header view.
        if (displaySectionHeader) {
            populateSectionView(view, position);
        } else {
            view.findViewById(R.id.lsheader).setVisibility(View.GONE);
        }
    }

    @Override
    public void configurePinnedHeader(View header, int position, int alpha) {
        // The pinned header always shows the title of the section that holds position; alpha is
        // not used.
        populateSectionView(header, position);

        TextView lSectionHeader = (TextView) header
                .findViewById(R.id.lsheader);
        lSectionHeader.setVisibility(View.VISIBLE);

    }

    /**
     * Looks up the row's day in mSectionMap, so the map must have been built from the same list; a
     * day missing from it would fail when its Integer is unboxed.
     */
    private void populateSectionView(View view, int position) {
        TextView lSectionHeader = (TextView) view.findViewById(R.id.lsheader);
        lSectionHeader.setVisibility(View.VISIBLE);

        Message m = mCursor.get(position);
        Date msgTimeMidnight = m.makeMidnightDate();
        int sectionPos = mSectionMap.get(msgTimeMidnight);
        String sectionTitle = mSectionTitles.get(sectionPos);
        lSectionHeader.setText(sectionTitle);

    }

    @Override
    public View getAmazingView(int position, View convertView, ViewGroup parent) {
        View res = convertView;
        if (res == null) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            res = inflater.inflate(R.layout.message_list_item, null);
        }

        currentMessage = mCursor.get(position);

        currentMessage.getPlatformId();

        holder = (ViewHolder) res.getTag();

        if (holder == null) {
            holder = new ViewHolder(res);
            res.setTag(holder);
        }

        LocalAndroidContact lac = ContactManager.getInstance()
                .getAndroidContactBasedOnPhoneNumber(
                        mContext,
                        PhoneFormatterUtil.getFormatedPhone(currentMessage
                                .getSourceURI()));

        // The number fields are filled only when the contact has a type; a null or empty type
        // clears both.
        if ((lac.getType() == null) || (lac.getType().equals("")))
        {
            holder.phoneExpanded.setText("");
            holder.phoneUnexpanded.setText("");
        } else
            {
                holder.phoneExpanded.setText(currentMessage.getSourceURI()
                        .replace("tel:", "")); //phone number as a row
                holder.phoneUnexpanded.setText(currentMessage.getSourceURI()
                        .replace("tel:", ""));
            }
            // The contact name has its "anon:" and "tel:" markers removed; e.g. "tel:0123" shows
            // as "0123".
            holder.fromExpanded.setText(lac.getName().replace("anon:", "").replace("tel:","")); //contact name
            holder.fromUnexpanded.setText(lac.getName().replace("anon:", "").replace("tel:", ""));

            long timestamp = currentMessage.getTimestamp();
            // Only the time of day is shown, because the day itself comes from the section header.
            String dateFormatted = DateUtil.formatTimeOnly(timestamp);
            holder.dateExpanded.setText(dateFormatted);
            holder.dateUnexpanded.setText(dateFormatted);
            holder.markNew(currentMessage.isNew());

            // A fresh listener on each bind captures this row's message, so clicks act on the
            // message currently shown.
            VoiceMailExpandListener listener = new VoiceMailExpandListener(holder,
                    currentMessage, mContext);
            holder.contractButton.setOnClickListener(listener);
            holder.expandButton.setOnClickListener(listener);
            holder.phoneExpanded.setOnClickListener(listener);
            holder.fromExpanded.setOnClickListener(listener);

            // Expansion is tracked by holder and message, so a recycled view looks expanded only
            // while its holder is the one recorded and still shows the expanded message.
            if (holder.equals(getCurrentlyExpandedHolder())
                    && String.valueOf(currentMessage.getPlatformId()).equals(
                            String.valueOf(mCurrentlyExpandedMessage_.getPlatformId()))) {
                // Platform ids are compared through String.valueOf, so two null ids count as
                // equal.
                holder.expand();
            } else {
                // The recorded holder now shows a different message, so its player is released and
                // the record cleared before the row collapses.
                if (holder.equals(getCurrentlyExpandedHolder())) {
                    holder.mAudioController.release();
                    setCurrentlyExpandedHolder(null);
                }
                holder.collapse();
            }

            return res;
        }

    /**
     * Caches the views of one row. The expanded and unexpanded blocks reuse the same child ids, so
     * each field is looked up inside its own layout.
     */
    private class ViewHolder {
        // Expander button(s)
        ImageView expandButton;
        ImageView contractButton;

        View unexpandedLayout; // header of voice message - from and date
        TextView dateUnexpanded; // date of voicemail
        TextView phoneUnexpanded; // Phone no
        TextView fromUnexpanded; // Caller ID

        View expandedLayout; // Full voice message with summary
        TextView dateExpanded; // Date of Voicemail
        TextView phoneExpanded; // Phone no
        TextView fromExpanded; // Caller ID

        TextView transcriptView; // Transcription

        // Audio host
        AudioController mAudioController;

        public ViewHolder(View base) {
            expandButton = (ImageView) (base.findViewById(R.id.expandButton));
            contractButton = (ImageView) (base.findViewById(R.id.contractButton));

            unexpandedLayout = base.findViewById(R.id.unexpanded_layout); //header layout
            dateUnexpanded = (TextView) unexpandedLayout.findViewById(R.id.date); //Date of Voicemail
            phoneUnexpanded = (TextView) unexpandedLayout.findViewById(R.id.phone); //Phone number
            fromUnexpanded = (TextView) unexpandedLayout.findViewById(R.id.from); //With Caller ID name

            expandedLayout = base.findViewById(R.id.expanded_layout); //Player layout
            dateExpanded = (TextView) expandedLayout.findViewById(R.id.date); //Date of Voicemail
            phoneExpanded = (TextView) expandedLayout.findViewById(R.id.phone); //Phone number
            fromExpanded = (TextView) expandedLayout.findViewById(R.id.from); //with Caller ID name

            mAudioController = (AudioController) base
                    .findViewById(R.id.audio_controller); // Player
            transcriptView = (TextView) base.findViewById(R.id.brief);

            // Make the expanded fields and layout long-clickable
            phoneExpanded.setLongClickable(true);
            dateExpanded.setLongClickable(true);
            fromExpanded.setLongClickable(true);
            expandedLayout.setLongClickable(true);
        }

        /**
         * Only one of the two layouts is visible at a time.
         */
        public void expand() {
            expandedLayout.setVisibility(View.VISIBLE);
            unexpandedLayout.setVisibility(View.GONE);

        }

        public void collapse() {
            unexpandedLayout.setVisibility(View.VISIBLE);
            expandedLayout.setVisibility(View.GONE);
        }

        /**
         * Bold marks unread messages in the collapsed header only.
         */
        public void markNew(boolean unread) {
            Typeface textStyle = Typeface.DEFAULT;
            if (unread) {
                textStyle = Typeface.DEFAULT_BOLD;
            }

            phoneUnexpanded.setTypeface(textStyle);
            fromUnexpanded.setTypeface(textStyle);
            dateUnexpanded.setTypeface(textStyle);

            // the expanded layout is never boldfaced
        }

        /**
         * A null text hides the transcript view; any other text, even an empty one, shows it.
         */
        public void setTranscription(String text) {
            if (text == null) {
                transcriptView.setVisibility(View.GONE);
            } else {
                transcriptView.setVisibility(View.VISIBLE);
                transcriptView.setText(text);
            }
        }
    }

    /**
     * Click handler shared by the expand, contract, number and name views of one row. It toggles
     * that row and keeps at most one row expanded.
     */
    private class VoiceMailExpandListener implements View.OnClickListener {
        private ViewHolder mHolder;
        private Message mMessage;
        private Context mContext;

        VoiceMailExpandListener(ViewHolder vh, Message message, Context context) {
            mHolder = vh;
            mMessage = message;
            mContext = context;
        }

        @Override
        public void onClick(View v) {

            // When both the 3G and Wi-Fi checks fail, only a dialog is shown and the expansion
            // state is left as it is.
            if (!NetworkUtil.is3GNetworkAvailable(mApp
                    .getApplicationContext())
                    && !NetworkUtil.isWifiNetworkAvailable(mApp
                    .getApplicationContext())) {

                DialogUtil.create6_1_0aDialog(mContext, null, null);

            } else {
                String transcription;

                VoiceApplication applicationContext = (VoiceApplication) mContext
                        .getApplicationContext();
                KeyboardUtil.hideKeyboard(v.getContext(),
                        v);

                // Any expanded row is collapsed and its player released first, whether or not it
                // is the clicked row.
                if (getCurrentlyExpandedHolder() != null) {
                    getCurrentlyExpandedHolder().mAudioController.release();
                    getCurrentlyExpandedHolder().collapse();
                }
                // If the clicked row was the expanded one, it stays collapsed, so a second click
                // closes it; otherwise it becomes the new expanded row.
                if (!mHolder.equals(getCurrentlyExpandedHolder())) {
                    Log.d("BTVoiceApps", String.format(
                            "*** EXPANDER CLICKED! %s %s", mHolder.toString(),
                            (getCurrentlyExpandedHolder() != null) ? getCurrentlyExpandedHolder().toString() : "null" ));


                    mHolder.expand();
                    setCurrentlyExpandedHolder(mHolder);
                    mCurrentlyExpandedMessage_ = mMessage;
                    // Audio is fetched again each time a row is expanded; the controller shows
                    // progress meanwhile.
                    fetchAudioInBackground(mHolder, mMessage);

                    if (showTranscriptions) {
                        // PENDING shows a no-transcription message and TRANSCRIBED shows the body,
                        // where a null body hides the view. INAUDIBLE and any other state show an
                        // alternative error message.
                        switch (mMessage.getTranscriptionState()) {
                            case PENDING:
                                transcription = mContext
                                        .getString(R.string.no_transcription);
                                break;
                            case TRANSCRIBED:
                                transcription = (mMessage.getBody() != null) ? mMessage
                                        .getBody() : null;
                                break;
                            case INAUDIBLE:
                                transcription = mContext
                                        .getString(R.string.transcription_error_alternative_message);
                                break;
                            default:
                                transcription = mContext
                                        .getString(R.string.transcription_error_alternative_message);
                        }
                    } else {
                        transcription = null;
                    }

                    mHolder.setTranscription(transcription);

                    // The status becomes READ in memory at once; the task saves it and redraws
                    // the row unbold.
                    if (mMessage.getStatus() == Message.Status.NEW) {
                        mMessage.setStatus(Message.Status.READ);
                    }
                    // persist message update
                    updateMessageStatusAndCursorTask(mMessage);
                } else {
                    mHolder.collapse();
                    // Clears the record; the player was already released above.
                    setCurrentlyExpandedHolder(null);
                }

            }
        }

    }

    /**
     * True only when both values are non-null and equal after non-breaking spaces are turned into
     * ordinary spaces.
     */
    private boolean isLocalContact(String name, String phone) {

        boolean result = false;
        if ((phone != null) && (name != null)) {
            String p = phone.replaceAll("\\u00A0", " ");
            String n = name.replaceAll("\\u00A0", " ");
            result = (n.equals(p));
        }
        return result;
    }

    @Override
    public int getPositionForSection(int section) {
        // Returns the first list position of a section, or -1 for a section index past the end.
        return (section >= mSectionPositionIndex.size()) ? -1
                : mSectionPositionIndex.get(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        // Maps a position to its section through its message's day.
        Message m = mCursor.get(position);
        return mSectionMap.get(m.makeMidnightDate());
    }

    @Override
    public Object[] getSections() {
        // The section objects are the title strings, in order of first appearance.
        return mSectionTitles.toArray();
    }

    @Override
    public int getPinnedHeaderState(int position) {
        return super.getPinnedHeaderState(position);
    }

}
