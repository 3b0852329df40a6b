/*
 * A TextView that can take a font from an asset, turn text separated by "||" into bullet
 * paragraphs, and add links. When built from XML, setExtraAttrs applies the font, then the
 * bullets, then the links. That order matters because createBulletList replaces the text, and link
 * spans must be added to the final text. bulletiseText runs the same bullet and link steps for
 * text set from code.
 */
package com.bt.voiceapps.core.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.TextView;

import com.bt.voiceapps.core.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomTextView extends TextView
{

    // Drops the matched text so the link target is just the scheme URL
    Linkify.TransformFilter myTransformFilter = new Linkify.TransformFilter()
    {
        public final String transformUrl( final Matcher match, String url )
        {
            return "";
        }
    };
    /**
     * Only stored and returned by its getter and setter; nothing in this class reads it.
     */
    private String telNo;

    public CustomTextView( Context context )
    {
        super( context );
    }

    public CustomTextView( Context context, AttributeSet attrs )
    {
        super( context, attrs );
        setExtraAttrs( context, attrs );
    }

    public CustomTextView( Context context, AttributeSet attrs, int defStyle )
    {
        super( context, attrs, defStyle );
        setExtraAttrs( context, attrs );
    }

    private void setExtraAttrs( Context ctx, AttributeSet attrs )
    {
        // Attributes are read by index (0 font asset path, 1 bullet flag, 2 bullet gap, 3 link
        // flag), so these indices must match the order declared in the CustomTextView styleable.
        TypedArray attributes = ctx.obtainStyledAttributes( attrs, R.styleable.CustomTextView );

        String customFont = attributes.getString( 0 );
        if ( null != customFont )
        {
            setCustomFont( ctx, customFont );
        }

        boolean bulletList = attributes.getBoolean( 1, false );
        boolean linkify = attributes.getBoolean( 3, false );

        if ( bulletList )
        {
            int bulletGap = attributes.getInteger( 2, 15 );
            createBulletList( bulletGap );
        }
        if ( linkify )
        {
            linkify();
        }
        // Recycled only after every attribute has been read.
        attributes.recycle();
    }

    private void linkify()
    {

        // Inside the pattern the dots are regex wildcards; every match is linked to the fixed URL
        // built from the scheme argument and the transform result.
        if ( getText().toString().contains( "www.voiceapp.example/account" ) )
        {

            Pattern pattern = Pattern.compile( "www.voiceapp.example/account" );

            Linkify.addLinks( this, pattern, "http://www.voiceapp.example/account/app", null, myTransformFilter );
        }
        else
        {

            // Any other text gets plain web and email links detected.
            Linkify.addLinks( this, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES );
        }

    }

    /**
     * Always uses a gap of 15 and always adds links, whatever the XML attributes say.
     */
    public void bulletiseText( String text )
    {
        setText( text );
        int bulletGap = 15;
        createBulletList( bulletGap );

        linkify();
    }

    private void createBulletList( int bulletGap )
    {
        String text = getText().toString();

        // "A||B" splits into "A" and "B", which become the bullets "A\n" and "B". The array is
        // empty only when the text is made up solely of separators, such as "||||", because split
        // drops trailing empty strings.
        String[] bullets = text.split( "\\|\\|" );

        CharSequence sequence = "";
        if ( bullets.length > 0 )
        {
            for ( int i = 0; i < bullets.length; i++ )
            {

                if ( i < bullets.length - 1 )
                {
                    sequence = addBullet( bulletGap, sequence, bullets[i] + "\n" );
                }
                else
                {
                    sequence = addBullet( bulletGap, sequence, bullets[i] );
                }

            }

        }
        else
        {
            addBullet( bulletGap, sequence, text );
        }

        setText( sequence ); // every bullet but the last ends with its own \n
    }

    private CharSequence addBullet( int bulletGap, CharSequence sequence, String text )
    {
        SpannableString ss2 = new SpannableString( text );
        // The span covers the whole piece; the gap is the width in pixels between the bullet and
        // the text.
        ss2.setSpan( new BulletSpan( bulletGap ), 0, text.length(), 0 );
        sequence = TextUtils.concat( sequence, ss2 );
        return sequence;
    }

    /**
     * On failure it logs and returns false, and the current typeface is kept.
     */
    public boolean setCustomFont( Context ctx, String asset )
    {
        Typeface typeface = null;
        try
        {
            typeface = Typeface.createFromAsset( ctx.getAssets(), asset );
        }
        catch ( Exception ex )
        {
            Log.e( "BTVoiceApps", "Could not get typeface: " + ex.getMessage() );
            return false;
        }

        setTypeface( typeface );
        return true;
    }

    public String getTelNo()
    {
        return telNo;
    }

    public void setTelNo( String telNo )
    {
        this.telNo = telNo;
    }
}
