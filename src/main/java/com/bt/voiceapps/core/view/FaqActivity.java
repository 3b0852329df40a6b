/*
 * Shows a sectioned, collapsible list of questions and answers read from a text file in the app's
 * internal storage. onCreate first makes sure the file exists there by copying it from the assets.
 * When a download base URL is configured, it also starts a background download that overwrites the
 * file and, on success, rebuilds the adapter. getFAQsFromFile splits the file into '#'-terminated
 * entries, and HelpBTFAQAdapter splits each entry on '|' into section, question and answer,
 * grouping adjacent entries with the same section. The adapter shows the first rows of each
 * section, fully expands one section at a time, and keeps at most one answer open.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.bt.voiceapps.core.R;
import com.bt.voiceapps.core.utils.AssetFileUtil;
import com.foound.widget.AmazingAdapter;
import com.foound.widget.AmazingListView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class FaqActivity extends Activity {

	/**
	 * Set to the most recently created activity in onCreate and returned by instance(); it is null
	 * until the first onCreate runs.
	 */
	private static FaqActivity instance = null;

	private AmazingListView mFaqList;
	private HelpBTFAQAdapter mFaqAdapter;

	public static FaqActivity instance() {
		return instance;
	}

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        instance = this;
        
        //set up activity (read in FAQ questions from file)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.help_bt_faq);

        // The name comes from the launching intent under the key HelpActivity declares, and it
        // names both the asset and the internal copy.
        String faqFileName = getIntent().getStringExtra(HelpActivity.FAQ_FILE_NAME);
        Log.d("BTVoiceApps", "File name: " + faqFileName); 
        
        // Try to load the data from the file in memory
        if(AssetFileUtil.fileInMemory(FaqActivity.this, faqFileName)){
        	// An empty faq_url string turns downloading off, and an existing internal copy is then
        	// overwritten from the assets.
        	if(!getString(R.string.faq_url).equals("")) {
                updateFAQs(faqFileName);
        	} else {
        		AssetFileUtil.copyFileFromAssetsToInternalMemory(FaqActivity.this, faqFileName);
        	}
        	
        // Load Data from assets folder
        } else {
        	AssetFileUtil.copyFileFromAssetsToInternalMemory(FaqActivity.this, faqFileName);
        	if(!getString(R.string.faq_url).equals("")) {
                updateFAQs(faqFileName);
        	}
        }
                
        // Built from the file as it is now; if a download later succeeds, onPostExecute in
        // updateFAQs replaces this adapter.
        mFaqAdapter = new HelpBTFAQAdapter(getFAQsFromFile(faqFileName));
        mFaqList = (AmazingListView) findViewById(R.id.help_faq_list);

        // AmazingListView keeps this header pinned at the top, and configurePinnedHeader fills it
        // in for the current section.
        mFaqList.setPinnedHeaderView(LayoutInflater.from(this).inflate(R.layout.list_view_header, mFaqList, false));
        mFaqList.setAdapter(mFaqAdapter);

    }    
        
    /**
	 * Utility method to get list of FAQs from a file in internal memory.
	 * Each FAQ entry ends with a '#'.
	 */
	private String[] getFAQsFromFile(String fileName) {
		List<String>faqs = new ArrayList<String>();
		
        // Try to load the data from the file in memory
		FileInputStream inputStream = null;
		try {
			inputStream = openFileInput(fileName);
		} catch (FileNotFoundException e) {
			Log.d("BTVoiceApps", "Retrieving faqs from: " + fileName  + "failed");
			e.printStackTrace();
		} 
        
        BufferedInputStream bis = new BufferedInputStream(inputStream);
        BufferedReader bReader = new BufferedReader(new InputStreamReader(bis));
        
        //Read in FAQ's and populate faqs array
        String line, faq;
        try {
			// Each outer pass starts a new entry: lines are joined with newlines until one ends
			// with '#', so 'A|Q|first' then 'second#' become one entry 'A|Q|first\nsecond'.
			while((line = bReader.readLine()) != null) {
				faq = line;
				while(!faq.endsWith("#")) {
					String nextLine = bReader.readLine();
					// A last entry with no closing '#' is kept as read.
					if (nextLine == null) {
						break;
					}
					faq = faq + "\n" + nextLine;
				}
				// Removes every '#' in the entry, not just the trailing marker.
				faq = faq.replace("#", "");

				faqs.add(faq);
			}
        	
        } catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
				bis.close();
				bReader.close();
				
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        
		// Entries come back in file order, which the adapter relies on to group them into
		// sections.
		return faqs.toArray(new String[faqs.size()]);
	}

	private void updateFAQs(String fileName) {
		// The download URL is the configured base string with the file name appended, and the
		// target is the same internal file that openFileInput reads.
		final String faqURL = getString(R.string.faq_url) + fileName;
		final String destFileNameFinal = getFilesDir() + File.separator + fileName;
		final String fileNameFinal = fileName;
		
		// The network and file work runs off the UI thread; onPostExecute runs back on the UI
		// thread, where the list may be changed.
		new AsyncTask<Void, Void, Boolean>() {

	        @Override
	        protected Boolean doInBackground(Void... params) {
	        	boolean updateSuccessful = false;
	            try {
	                URL url = new URL(faqURL);
	                URLConnection connection = url.openConnection();
	                connection.connect();

	                // download the file
	                File destFile = new File(destFileNameFinal);
	                // Copies the response in 1024-byte chunks straight over the internal file.
	                InputStream input = new BufferedInputStream(url.openStream());
	                OutputStream output = new FileOutputStream(destFile);
	                
	                byte data[] = new byte[1024];
	                int count;
	                while ((count = input.read(data)) != -1) {
	                    output.write(data, 0, count);
	                }

	                input.close();
	                output.flush();
	                output.close();
	                updateSuccessful = true;
	                
	                Log.d("BTVoiceApps", "Updating Faq File: Success!");
	                
	            } catch (Exception e) {
	            	// Any failure, such as a malformed URL or a network error, leaves
	            	// updateSuccessful false, so the current list stays as it is.
	            	e.printStackTrace();
	            	Log.d("BTVoiceApps", "Updating Faq File: error");
	            }

	            return updateSuccessful;
	        }
	        
	        @Override
	        protected void onPostExecute(Boolean result) {
	        	// Only a completed download rebuilds the adapter, re-reading the whole file.
	        	if (result) {
	        		mFaqAdapter = new HelpBTFAQAdapter(getFAQsFromFile(fileNameFinal));
	        		mFaqList.setAdapter(mFaqAdapter);
	        	}
	        }
	        
	    }.execute();
	}
	
	/**
	 * Caches a cell's child views so rebinding a recycled row skips the lookups; getAmazingView
	 * stores it as the row's tag.
	 */
	public static class ViewHolder {
		public ViewHolder(View lView){
			moreLayout = lView.findViewById(R.id.more_layout);
			normalLayout = lView.findViewById(R.id.normal_layout);
			qView = (TextView)lView.findViewById(R.id.faq_cell_question);
			aView = (TextView)lView.findViewById(R.id.faq_cell_answer);
			faqButton  = ((ImageButton)lView.findViewById(R.id.faq_button));
			moreButton  = ((ImageButton)lView.findViewById(R.id.more_button));
		}

		View moreLayout;
		View normalLayout;		
		TextView qView;
		TextView aView;
		ImageButton faqButton;
		ImageButton moreButton;
	}
	
	/**
	 * Keeps three structures built once from the entries: section titles in order, the index of
	 * each section's first entry, and one QandAPair per entry. mExpandedSection is the one section
	 * whose rows are all shown, or -1 for none.
	 */
	class HelpBTFAQAdapter extends AmazingAdapter {
        private ArrayList<String> sections = null;
        private ArrayList<Integer> sectionPositionMapping = null;
        private ArrayList<QandAPair> qAndAList = null;
        private int mExpandedSection = -1;

        public HelpBTFAQAdapter(String[] faqArray) {
            super();
            createFaqArray(faqArray);
        }

        private void createFaqArray(String faqArray[]) {

            sections = new ArrayList<String>();
            sectionPositionMapping = new ArrayList<Integer>();
            qAndAList = new ArrayList<QandAPair>();

            for (int i=0; i < faqArray.length; i++) {
            		String totalString = faqArray[i];
            		// Entries read 'section|question|answer' with optional trailing fields;
            		// StringTokenizer skips empty fields, so '||' yields no empty token.
            		StringTokenizer strok = new StringTokenizer(totalString, "|");
            		String section = strok.nextToken();
            		
            		// A new section starts only when the title differs from the previous entry's,
            		// so with titles A, A, B, A the sections are A, B, A and the mapping is [0, 2,
            		// 3].
            		if ((sections.size() == 0) ||
	                (!(((String) (sections.get(sections.size()-1))).equals(section)))) {
                
		                sections.add(section);
		                sectionPositionMapping.add(i);
            		} 
            		
            		String q = strok.nextToken();
            		String a = strok.nextToken();
            		// countTokens counts what remains after the answer, so the two tracking names
            		// are taken only when exactly four tokens are left.
            		if (strok.countTokens() == 4) {
            			String omniturePageName = strok.nextToken();
            			String omnitureLinkName = strok.nextToken();
            			qAndAList.add(new QandAPair(q, processSpecialCharacters(a), omniturePageName,  omnitureLinkName));
            		} else {
            			qAndAList.add(new QandAPair(q, processSpecialCharacters(a)));
            		}        
            }
        }
        
        /**
         * the following methods need to be overridden for our AmazingAdapter
         */
        @Override
        public int getCount() {
            return qAndAList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the end yield null rather than throwing.
            return position < qAndAList.size() ?  qAndAList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Left empty because all entries are loaded at once.
         */
        @Override
        protected void onNextPageRequested(int page) {
        }

        @Override
        protected void bindSectionHeader(View view, int position, boolean displaySectionHeader) {
        		TextView lSectionTitle = (TextView) view.findViewById(R.id.lsheader);
            // AmazingAdapter decides displaySectionHeader; the title shown is that of the section
            // this position falls in.
            if (displaySectionHeader) {
            	lSectionTitle.setVisibility(View.VISIBLE);
            	lSectionTitle.setText((String) getSections()[getSectionForPosition(position)]);
            } else {
            	lSectionTitle.setVisibility(View.GONE);
            }
        }


        @Override
        public View getAmazingView(final int position, View convertView, ViewGroup parent) {
            View lView;

                if (convertView != null) {
                    lView = convertView;
                } else {
                    lView = getLayoutInflater().inflate(R.layout.faq_cell, parent, false);
                }

            // A recycled row already carries its holder; a fresh row gets one built and attached.
            ViewHolder holder = (ViewHolder)lView.getTag();
            if (holder == null) {
                holder = new ViewHolder(lView);
                lView.setTag(holder);
            }

            QandAPair qans = qAndAList.get(position);

            holder.qView.setText(qans.question);
            // The answer is HTML produced by processSpecialCharacters, and LinkMovementMethod
            // makes links in it tappable.
            holder.aView.setText(Html.fromHtml(qans.answer) );
            holder.aView.setMovementMethod(LinkMovementMethod.getInstance());
            
            // The button carries two tags: the plain tag is the answer view that setViewStatus
            // shows or hides, and the keyed tag is the row position read by the click listener.
            holder.faqButton.setTag(holder.aView);
            holder.faqButton.setTag(R.string.help_FAQ, position);
            setViewStatus(position, holder.faqButton);
            
            
            final int section = getSectionForPosition(position);
            // sectionPos is the position of this section's first row.
            int sectionPos = getPositionForSection(section);
            
            // Only the first rows of a section are shown unless the section is expanded
            boolean shouldShow = false;
            // With a section starting at 10 that is not expanded, rows 10 to 13 are visible and
            // rows 14 onward are hidden; the expanded section shows all its rows.
            if (mExpandedSection == section) {
               shouldShow = true;
            }
            if (!shouldShow && (position < sectionPos+4)) {
               shouldShow = true;
            }
            
            if (shouldShow){
                lView.setVisibility(View.VISIBLE);
                lView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT));
            } else {
                // Hidden rows are also shrunk to a height of 1 so they take almost no space in the
                // list.
                lView.setVisibility(View.GONE);
                lView.setLayoutParams(new AbsListView.LayoutParams(
                        AbsListView.LayoutParams.MATCH_PARENT,
                        1));
            }

            // The first three rows of a collapsed section show their question, while the fourth
            // row (sectionPos+3) shows the 'more' layout instead.
            if (mExpandedSection == section || position < sectionPos+3) {
                holder.moreLayout.setVisibility(View.GONE);
                holder.normalLayout.setVisibility(View.VISIBLE);
            } else {
                holder.moreLayout.setVisibility(View.VISIBLE);
                holder.normalLayout.setVisibility(View.GONE);
            }
            // Listeners are set again on every bind because rows are recycled across positions;
            // the captured section belongs to the current position.
            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {                 
                     Log.d("BTVoiceApps", "*** FAQMore clicked on section: " + section );
                     // Only one section is expanded at a time, and invalidateViews rebinds the
                     // visible rows so the visibility rules above are applied again.
                     mExpandedSection = section;
                     mFaqList.invalidateViews();

                }
            });
            final ImageButton moreBtnTmp = holder.moreButton;
            // Tapping anywhere on the more layout acts like tapping its button.
            holder.moreLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {                 
                    moreBtnTmp.performClick();

                }
            });

            holder.faqButton.setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                	    ImageButton tempView = (ImageButton)v;
            				    // The position is read from the tag at click time, so it matches
            				    // the row's latest bind.
            				    int itemPosition = (Integer) v.getTag(R.string.help_FAQ);
            				    Log.d("BTVoiceApps", "*** FAQ clicked: "+ itemPosition);
            				    QandAPair pair = qAndAList.get(itemPosition);
            				    // Toggles this answer; when it opens, setViewStatus closes every
            				    // other one.
            				    pair.expansionStatus = !qAndAList.get(itemPosition).expansionStatus;
            				    setViewStatus(itemPosition, tempView);
                    }
                });
            
            final ImageButton faqBtnTmp = holder.faqButton;
            holder.normalLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {                 
                    faqBtnTmp.performClick();

                }
            });

            
            return lView;
        }

        private String processSpecialCharacters(String str) {
            // The 50 extra characters of capacity allow for growth, since '<br>' and tabs expand
            // to several characters.
            StringBuffer s = new StringBuffer(str.length() + 50);
            char c;

            for (int i=0; i < str.length(); i++) {
                c = str.charAt(i);
                // Newlines become '<br>' because Html.fromHtml in getAmazingView treats a raw
                // newline as ordinary whitespace.
                if (c == '\n') {
                    s.append("<br>");
                } else if (c == '*') {
                    // '*' becomes a bullet and a tab becomes three non-breaking spaces, which HTML
                    // does not collapse, so '*\tItem' becomes a bullet, three spaces and 'Item'.
                    s.append('\u2022');
                } else if (c == '\t') {
                    s.append(Character.toString( (char)160));
                    s.append(Character.toString( (char)160));
                    s.append(Character.toString( (char)160));
                } else {
                    s.append(c);
                }
            }
            
            return s.toString();
        }

        /**
         * Shows or hides the answer view tagged on the button and sets the arrow image to match
         * the entry's stored flag.
         */
        private void setViewStatus(int itemPosition, ImageButton iView) {
            View ansView = (View) (iView.getTag());
            boolean expandStatus = qAndAList.get(itemPosition).expansionStatus;

            if (expandStatus) {
                ansView.setVisibility(View.VISIBLE);
                iView.setImageResource(R.drawable.arrow_up_active);
                
                // Opening one answer clears every other flag, and notifyDataSetChanged rebinds the
                // rows so any other open answer closes on screen.
                for (int i=0; i < qAndAList.size(); i++) {
                    if (i != itemPosition) {
                        qAndAList.get(i).expansionStatus = false;
                    }
                }
                
                notifyDataSetChanged();
            } else {
                ansView.setVisibility(View.GONE);
                iView.setImageResource(R.drawable.arrow_down_active);
            }
        }

        /**
         * One entry's data; expansionStatus lives here rather than in the view, so whether the
         * answer is open survives row recycling.
         */
        class QandAPair {
            String question;
            String answer;
            String omniturePageName;
            String omnitureLinkName;
            boolean expansionStatus = false;
            
            public QandAPair(String q, String a) {
                question = q;
                answer = a;
            }
            
            public QandAPair(String q, String a, String omniturePageName, String omnitureLinkName) {
            	this(q,a);
            	this.omniturePageName = omniturePageName;
            	this.omnitureLinkName = omnitureLinkName;
            }
            
        }
        @Override
        public void configurePinnedHeader(View header, int position, int alpha) {
            TextView lSectionHeader = (TextView)header;
            lSectionHeader.setText((String)getSections()[getSectionForPosition(position)]);

            lSectionHeader.setBackgroundResource(R.drawable.solid_grey_subtitle_bar);
            // Puts alpha in the top byte over white: alpha 255 gives 0xFFFFFFFF, opaque white, and
            // 0 makes the text fully transparent.
            lSectionHeader.setTextColor(alpha << 24 | (0xFFFFFF));
        }

        
        /*
           Mapping of sections to their first positions in the list.
        */
        @Override
        public int getPositionForSection(int section) {
            // Indexes at or past the section count return the section count minus one instead of
            // throwing.
            if (section >= sectionPositionMapping.size() ) { 
                return sectionPositionMapping.size()-1; 
            }
            return sectionPositionMapping.get(section);
        }

        
        /* 
         Uses the same mapping to find the section of a given position,
         in order to display the correct section header
         */ 
        @Override
        public int getSectionForPosition(int position) { 
             int i;
             
             // Linear scan for the last section whose start is at or before position. With mapping
             // [0, 5, 9], position 7 stops at i=1 because 7 < 9, and position 12 runs to i=2. An
             // empty mapping returns 0.
             for (i=0;  i<sectionPositionMapping.size(); i++) { 
                  if (sectionPositionMapping.size() <= (i+1) ||
                      position < sectionPositionMapping.get(i+1) ) 
                       break; 
             }
             
             return i; 
        }

        /* our mapping is based on this array */ 
        @Override
        public Object[] getSections() { 
             return sections.toArray(); 
        }
        
    }
}
