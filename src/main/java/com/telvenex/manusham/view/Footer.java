/*
 * Footer is a LinearLayout that inflates R.layout.footer into itself; the constructor leaves the
 * button fields and the listActivity list as declared.
 */
package com.telvenex.manusham.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvenex.manusham.R;

import java.util.ArrayList;

public class Footer extends LinearLayout {

    public static final String DONOR = "donor";
    public static final String USER = "user";
    public static final String HISTORY = "history";

    protected Context context;
    protected Button button1, button2, button3;

    private String currentTag = "";
    protected ArrayList<String> listActivity= new ArrayList<>();

    public Footer(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true attaches the inflated layout to this view, so its contents become children
        // of the Footer.
        inflater.inflate(R.layout.footer, this, true);
    }

}
