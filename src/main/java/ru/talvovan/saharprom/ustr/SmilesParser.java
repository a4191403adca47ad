/*
 * Turns emoticon text such as ":-)" into inline image spans and builds the matching bitmaps on
 * request. A lazily created singleton fills static lists from a fixed table: every space-separated
 * variant becomes an entry in availableSmiles, the first variant of each row goes into
 * distinctSmiles, and each variant's first character is collected in firstChars as a quick
 * pre-check. getTextWithSmiles walks the text, asks getSmileAtPos for a match at each position,
 * and fetches a drawable through the resource string that OneSmile builds. init registers the
 * instance in ResImages.restoreMethods under "$smiles", and restore produces the bitmap for such
 * strings, optionally padded on both sides.
 */
package ru.talvovan.saharprom.ustr;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.talvovan.saharprom.utils.CenteredImageSpan;
import ru.talvovan.saharprom.utils.ResImages;

public class SmilesParser implements ResImages.IRestore
{
	private static SmilesParser instance = null;
	/**
	 * Holds each distinct first character once; getSmileAtPos skips any position whose character
	 * is not here.
	 */
	private static StringBuilder firstChars = null;
	private static List<OneSmile> availableSmiles = null;
	/**
	 * One entry per addSmile call, sorted by category at the end of init.
	 */
	private static List<OneSmile> distinctSmiles = null;
	/**
	 * When false, getTextWithSmiles returns its input unchanged.
	 */
	private static boolean smilesEnabled = true;

    public static void setSmilesEnabled( boolean smilesEnabled ) {
        SmilesParser.smilesEnabled = smilesEnabled;
    }

    public List<OneSmile> getDistinctSmiles() {
		return distinctSmiles;
	}

	private SmilesParser()
	{
	}
	
	public static String getFirstChars()
	{
		getInstance();
		return firstChars.toString();
	}
	
	/**
	 * The static collections are created before init runs because init and addSmile write into
	 * them.
	 */
	public static SmilesParser getInstance()
	{
		if (instance == null)
		{
			instance = new SmilesParser();
	        firstChars = new StringBuilder();
	        availableSmiles = new ArrayList<OneSmile>();
	        distinctSmiles = new ArrayList<OneSmile>();
	        instance.init();
		}
		
		return instance;
	}
	
    /**
     * SmileComparator orders distinctSmiles by these values, lowest first.
     */
    public static int SMILE_CAT_1 = 1;
    public static int SMILE_CAT_2 = 2;
    public static int SMILE_CAT_3 = 3;
    public static int SMILE_CAT_4 = 4;
    
    /**
     * Splits asText at spaces; for example ":-) :)" adds ":-)" and ":)" to availableSmiles, only
     * ":-)" to distinctSmiles, and ':' to firstChars once. Empty pieces from repeated spaces are
     * skipped.
     */
    private void addSmile( final String asText, final String asHint, final String resName, final int smileCategory )
    {
    	boolean first = true;
    	StringEx.SimpleParse2 parse = new StringEx.SimpleParse2( asText );
    	
    	while(parse.eof() == false)
    	{
    		String cur = parse.cutBefore(" ");
    		if(cur.length() > 0)
    		{
		        OneSmile smile = this.new OneSmile(cur, asHint, resName, smileCategory);
		        availableSmiles.add(smile);
		        
		        if(first)
		        {
		        	distinctSmiles.add(smile);
		        	first = false;
		        }
		        
		        String fc = cur.substring(0, 1); 
		        // getFirstChars calls getInstance again, which returns at once because instance is
		        // assigned before init is called.
		        if(!getFirstChars().contains(fc))
		        	firstChars.append(fc);
	    	}
    	}
      
    }
    
    /**
     * For (1, 2, 4, 5) this gives "r=1|c=2|tr=4|tc=5|", the format restore parses back.
     */
    public static String getSmilePosForResource( final int pos_row, final int pos_col, final int max_row, final int max_col )
    {
    	return String.format("r=%d|c=%d|tr=%d|tc=%d|", pos_row, pos_col, max_row, max_col);
    }
	
	public void init()
	{
		// Clearing keeps a repeated init from duplicating entries; firstChars is not cleared, but
		// its contains check already prevents duplicates there.
		availableSmiles.clear();
		distinctSmiles.clear();
        addSmile( ":-) :)", "Улыбнуться", "@drawable;vmg_smile1", SMILE_CAT_1 );
        addSmile( ";-) ;)", "Подмигнуть", "@drawable;vmg_smile2", SMILE_CAT_1 );
        addSmile( ":-D", "Рассмеяться", "@drawable;vmg_smile3", SMILE_CAT_1 );
        addSmile( ":-P", "Показать язык", "@drawable;vmg_smile4", SMILE_CAT_1 );
        addSmile( ":-* :*", "Поцелуй", "@drawable;vmg_smile5", SMILE_CAT_1 );
        
        addSmile( ":-( :(", "Огорчиться", "@drawable;vmg_smile6", SMILE_CAT_2 );
        addSmile( ";-( ;(", "Заплакать", "@drawable;vmg_smile7", SMILE_CAT_2 );
        addSmile( ":-E :@", "Разозлиться", "@drawable;vmg_smile8", SMILE_CAT_2 );
        addSmile( ":-X", "Ненормативная лексика", "@drawable;vmg_smile9", SMILE_CAT_2 );
        addSmile( ":-[ |-)", "Прошу прощения", "@drawable;vmg_smile10", SMILE_CAT_2 );
        
        addSmile( ":-|", "Равнодушие", "@drawable;vmg_smile11", SMILE_CAT_3 );
        addSmile( ":-/", "Недоумение", "@drawable;vmg_smile12", SMILE_CAT_3 );
        addSmile( ":-o", "Легкое удивление", "@drawable;vmg_smile13", SMILE_CAT_3 );
        addSmile( ":-O", "Сильное удивление", "@drawable;vmg_smile14", SMILE_CAT_3 );
        addSmile( "@>> (sun)", "Cолнце", "@drawable;vmg_smile15", SMILE_CAT_3 );
        
        addSmile( ":^!", "Важно!", "@drawable;vmg_smile16", SMILE_CAT_4 );
        addSmile( ":^+", "Поддерживаю", "@drawable;vmg_smile17", SMILE_CAT_4 );
        addSmile( ":^-", "Не поддерживаю", "@drawable;vmg_smile18", SMILE_CAT_4 );
        addSmile( ":^#", "Пиво", "@drawable;vmg_smile19", SMILE_CAT_4 );
        addSmile( "@->", "Цветок", "@drawable;vmg_smile20", SMILE_CAT_4 );
        
        Collections.sort(distinctSmiles, new SmileComparator());
        
        ResImages.restoreMethods.put("$smiles", this);
	}
	
    public class OneSmile
    {
    	private String asText;
    	private String asHint;
    	private String imgPosition;
    	private int smileCategory;
    	private int smileLength;
    	
    	public String getFirstChar()
    	{
    		return asText.substring(0, 1);
    	}
    	
    	public int getSmileLength()
    	{
    		return smileLength;
    	}
    	
    	public OneSmile(String asText, String asHint, String imgPosition, int smileCategory)
        {
            this.asText = asText;
            this.asHint = asHint;
            this.smileCategory = smileCategory;
            this.imgPosition = imgPosition;
            this.smileLength = asText.length();
        }
    	
    	public String getResourceName()
    	{
    		if(imgPosition.startsWith("@drawable"))
    		{
    			return imgPosition + "_scale=2.28f";
    		}
    		else
    		{
	    		String r = "$smiles;@mipmap;" + imgPosition;
	    		return r;
    		}
    	}
    	
    	public String getResourceForInsertInText()
    	{
    		String r = "@mipmap;" + imgPosition;
    		if(imgPosition.startsWith("@drawable"))
    			r = imgPosition + "_scale=2.28f";
    			
    		r = "$smiles;" + r + ";horoffsets";
    		return r;
    	}

        public String getSmileAsText() {
            return asText;
        }
    }
    
	public static final class SmileComparator implements Comparator<OneSmile> 
	{
		@Override
		public int compare(OneSmile smile, OneSmile otherSmile) {
			// Null entries sort after all non-null ones.
			if(smile == null && otherSmile == null) return 0;
			if(otherSmile == null) return -1;
			if(smile == null) return 1;
			
			return smile.smileCategory - otherSmile.smileCategory;
		}
	}
	
	@Override
	public Drawable restore(final String opts, String pkg, String[] extraTags, int pos)
	{
		int res_pos_row = 0;
		int res_pos_col = 0;
		int res_max_row = 0;
		int res_max_col = 0;
		Bitmap bitmapReady = null;
		Drawable d = null;
		
		// "@" tags only switch the package; the first other tag is handled and the loop then
		// breaks, so later tags are ignored.
		for(int i = pos; i < extraTags.length; i++)
		{
			if(extraTags[i].startsWith("@"))
			{
				pkg = extraTags[i].substring(1);
				continue;
			}
			
			if(extraTags[i].startsWith("vmg_"))
			{
				// Tags starting with "vmg_" name a drawable that is loaded whole.
				bitmapReady = ResImages.getBitmapFromDrawable(ResImages.getDrawable(pkg, extraTags[i]), extraTags[i], true);
			}
			else
			{
				bitmapReady = null;
			
				// cell position inside the "smiles" sprite sheet: r=row|c=col|tr=rows|tc=cols|
				StringEx.SimpleParse2 parse = new StringEx.SimpleParse2( extraTags[i] );
				// For "r=1|c=2|tr=4|tc=5|" this picks row 1, column 2 of a 4×5 grid; a missing or
				// unparsable field becomes -1 and fails the check below.
				res_pos_row = StringEx.strToInt(parse.cutBefore("|").replace("r=", ""), -1); 
				res_pos_col = StringEx.strToInt(parse.cutBefore("|").replace("c=", ""), -1);
				res_max_row = StringEx.strToInt(parse.cutBefore("|").replace("tr=", ""), -1);
				res_max_col = StringEx.strToInt(parse.cutBefore("|").replace("tc=", ""), -1);
				
				// Rejects a negative cell, an empty grid, or a cell outside the grid.
				if(res_pos_row < 0 || res_pos_col < 0 || res_max_row <= 0 || res_max_col <= 0 || res_pos_row > res_max_row - 1 || res_pos_col > res_max_col - 1)
					return null;
				
				d = ResImages.getDrawable(pkg, "smiles");
				if(d != null)
				{
					Bitmap bitmap1 = ((BitmapDrawable) d).getBitmap();
					bitmap1 = Bitmap.createScaledBitmap(bitmap1, bitmap1.getWidth(), bitmap1.getHeight(), true);
					float w = (float) bitmap1.getWidth();
					float h = (float) bitmap1.getHeight();
					// Cell size is rounded; a 100px-wide sheet with 3 columns gives 33px cells, so
					// column 2 starts at x=66.
					int xx = Math.round(w / res_max_col);
					int yy = Math.round(h / res_max_row);
					bitmapReady = Bitmap.createBitmap(bitmap1, res_pos_col * xx, res_pos_row * yy, xx, yy);
				}
			}
	    	
			break;
		}
		
		if(bitmapReady != null)
		{
			if( opts.indexOf(";horoffsets") >= 0 )
			{
				// add 10px of empty space on both sides of the image
				int x = bitmapReady.getWidth();
				int y = bitmapReady.getHeight();
				
				// The new bitmap is 20px wider and the source is drawn at x=10, leaving 10px
				// transparent on each side.
				Bitmap c1 = Bitmap.createBitmap(x + 20, y, Bitmap.Config.ARGB_8888);
			    Canvas canvas = new Canvas(c1);
			    
			    Rect bounds = new Rect(0, 0, x, y);
			    Rect dest = new Rect(10, 0, x + 10, y);
			    canvas.drawBitmap(bitmapReady, bounds, dest, null);
	    
				return new BitmapDrawable(ResImages.getResources(), c1);
			}
			
			return new BitmapDrawable(ResImages.getResources(), bitmapReady);
		}
    	
		// Reached when no tag produced a bitmap, including a missing "smiles" sheet.
		return null;
	}
	
	public static OneSmile getSmileAtPos(String text, int pos)
	{
		getInstance();
		
		// A position outside the text yields null.
		if(pos >= 0 && pos < text.length())
		{
			String fc = Character.toString(text.charAt(pos));
			
			if(fc.length() > 0 && getFirstChars().contains(fc))
				for(OneSmile os : availableSmiles)
				{
					if(os.getFirstChar().equals(fc))
					{
						int endpos = pos + os.getSmileLength(); 
						// endpos - 1 < length means endpos <= length, keeping substring within
						// bounds.
						if(endpos - 1< text.length() && os.asText.equals(text.substring(pos, endpos)))
							return os;
					}
				}
		}
		
		return null;
	}

	public static CharSequence getTextWithSmiles( CharSequence text, float iconHeightSet )
	{
        if( !smilesEnabled )
            return text;

		getInstance();
		
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		
		// After a replaced smile the scan jumps past all its characters; otherwise it advances by
		// one, so matches never overlap.
		for (int pos = 0; pos < text.length();) 
		{
			OneSmile os = getSmileAtPos(text.toString(), pos);
			int replaceLen = 1;
			if (os != null)
			{
				Drawable drawable = ResImages.getDrawable( os.getResourceForInsertInText() );

				if (drawable != null)
				{
					// A separate Drawable instance, so setting bounds below leaves the one
					// returned by ResImages untouched.
					Drawable actual = drawable.getConstantState().newDrawable().mutate();
					replaceLen = os.getSmileLength();

					// scale to the requested height keeping the aspect ratio
				    float w = actual.getIntrinsicWidth();
				    float h = actual.getIntrinsicHeight();
				    // A height of 0 keeps the intrinsic size; otherwise a 40×20 image asked for
				    // height 30 gets width 40·30/20 = 60.
				    float nh = iconHeightSet == 0.0f ? h : iconHeightSet;
				    float nw = (w * nh / h);
				    
				    actual.setBounds(0, 0, (int) nw, (int) nh);
					
					CenteredImageSpan cis = new CenteredImageSpan(actual, true);
					// The span covers the smile's characters; the text itself is not changed.
					builder.setSpan(cis, pos, pos + replaceLen, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
				}
			}
			else
			{
				replaceLen = 1;
			}
			
			pos += replaceLen;
		}
		
		
		return builder;
	}
}
