/*
 * A text view that, when inflated with layout attributes, loads the typeface named by its fontName
 * attribute from the app's fonts asset folder and shows a trailing asterisk in red.
 */
package com.ixvavex.busdriver.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.AttributeSet;

import com.ixvavex.busdriver.R;

public class Class_MyTextView extends AppCompatTextView {
    public Class_MyTextView(Context context) {
        super(context);
        // Created from code there are no attributes, so neither the font nor the red asterisk is
        // applied.
        init(null);
    }

    public Class_MyTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public Class_MyTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        if (attrs != null) {
            TypedArray typedArray= getContext().obtainStyledAttributes(attrs,R.styleable.Class_MyTextView);
            String fontName = typedArray.getString(R.styleable.Class_MyTextView_fontName);
            if (fontName != null) {
                Typeface myTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/" + fontName);
                setTypeface(myTypeface);
            }
            String text=getText().toString();
            if(text!=null && text.length()>0){
                if(text.charAt(text.length()-1)=='*'){
                    // Example: "Name*" becomes "Name" followed by a red "*"; the rest of the text
                    // is parsed as HTML as well.
                    setText(Html.fromHtml(text.substring(0,text.length()-1)+"<font color=#ff0000>*</font>"));
                }
            }
            typedArray.recycle();
        }
    }
}
