/*
 * Lists help videos from a string array resource and opens one in an installed app when its play
 * button is tapped. Each array entry is a '|'-separated title followed by one or more alternative
 * URLs. The adapter splits the entry on every bind and gives the play button a PlayButtonListener
 * holding those URLs. The listener launches the first URL that some activity can handle, and only
 * logs when none can.
 */
package com.bt.voiceapps.core.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bt.voiceapps.core.R;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class HelpBTVideoActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//set up activity (read in video links from resources file)
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.help_bt_video);

        ListView videoLView = (ListView)findViewById(R.id.help_video_list);
        String[] videoLinks = getResources().getStringArray(R.array.bt_help_video_links);
        videoLView.setAdapter(new ArrayAdapter<String> (this,R.layout.help_bt_video_cell,videoLinks) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row;
                if (null == convertView) {
                    row = getLayoutInflater().inflate(R.layout.help_bt_video_cell,null);
                } else {
                    row = convertView;
                }
                
                View videoPlayButton = row.findViewById(R.id.video_play_button);
                TextView tv = (TextView)row.findViewById(R.id.video_title1);
                String videoInfo = (String) getItem(position);
                // For 'Setup|first|second' the title is 'Setup' and the URLs are first and second;
                // an entry with no tokens keeps the title 'Unknown' and gets no URLs.
                StringTokenizer strtok = new StringTokenizer(videoInfo,"|");
                String strTitle = "Unknown";
                if (strtok.hasMoreTokens()) {
                    strTitle = strtok.nextToken();
                }
                
                ArrayList<String> urlLinks = new ArrayList<String>();
                while (strtok.hasMoreTokens()) {
                    urlLinks.add(strtok.nextToken());
                }
                // A new listener replaces the old one on each bind, since recycled rows change
                // position.
                videoPlayButton.setOnClickListener(new PlayButtonListener (urlLinks.toArray()));
                tv.setText(strTitle);
                return row;
            }
        });
	}

	class PlayButtonListener implements View.OnClickListener {

        Object[] urls = null;

        PlayButtonListener (Object [] urls) {
            this.urls = urls;
        }

        @Override
        public void onClick(View v) {
            Intent playVideo = null;
            String videoUrl = null;
            // Use the first URL that some installed activity can handle
            for (int i=0; i < urls.length; ++i) {
            	videoUrl = (String) urls[i];
                playVideo = new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl));
                // Asks the package manager whether any activity would accept this view intent; an
                // empty result moves on to the next URL.
                List<ResolveInfo> list = getPackageManager().queryIntentActivities(playVideo, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() == 0) {
                    playVideo = null;
                } else {
                    break;
                }                
            }
            // playVideo is null when every URL failed or there were none.
            if (null != playVideo) {
                startActivity(playVideo);
            } else {
                Log.d("BTVoiceApps", "Not able to find any Activity to handle the given URIs");
            }
        }
    }
}
