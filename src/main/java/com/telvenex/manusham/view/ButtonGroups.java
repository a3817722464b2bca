/*
 * A compound view with three navigation buttons. Each click is forwarded to the host
 * BaseActivity's openNewIntent with the button's view id and the listActivity back stack.
 * listActivity holds screen tags in visit order with the current one last, setCurrentActivity
 * keeps each tag at most once, and the list travels between activities as the "listActivity"
 * extra. openPreviousActivity pops that stack to relaunch the screen before the current one.
 */
package com.telvenex.manusham.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.telvenex.manusham.BaseActivity;
import com.telvenex.manusham.R;
import com.telvenex.manusham.activities.DonorActivity;
import com.telvenex.manusham.activities.HistoryActivity;
import com.telvenex.manusham.activities.RegisterActivity;
import com.telvenex.manusham.activities.UserActivity;
import com.telvenex.sockets.SocketClient;

import java.util.ArrayList;

public class ButtonGroups extends LinearLayout {

    public static final String DONOR = "donor";
    public static final String USER = "user";
    public static final String REGISTER = "register";
    public static final String HISTORY = "history";

    protected Context context;
    protected Button donorButton, signInButton, historyButton;

    private AlertDialog alertDialog;

    protected Dialog dialog;

    private String currentTag = "";
    /**
     * setListActivity stores the caller's list itself, so later changes here are visible to
     * whoever passed it.
     */
    public ArrayList<String> listActivity = new ArrayList<>();

    public ButtonGroups(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater inflater =
                (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.buttongroups, this, true);

        donorButton = (Button) findViewById(R.id.donor);
        signInButton = (Button) findViewById(R.id.signin);
        historyButton = (Button) findViewById(R.id.history);

        // Must run after signInButton has been looked up on the line above.
        setProfileButtonLabel();

        addButtonListener(donorButton);
        addButtonListener(signInButton);
        addButtonListener(historyButton);
    }

    public void openHistory() {
        // callOnClick runs the history listener directly, giving the same navigation as a real
        // tap.
        historyButton.callOnClick();
    }

    protected void addButtonListener(Button btn) {
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((BaseActivity) context).openNewIntent(view.getId(), listActivity);
            }
        });
    }

    protected void setProfileButtonLabel() {
        Log.d("SocketClient",SocketClient.getInstance().toString());
        SocketClient socketClient = SocketClient.getInstance();
        // With no client the label keeps its layout text; an empty id shows "Sign in", any other
        // id shows "Profile".
        if(socketClient.getClient()!=null){
            if (SocketClient.getInstance().getClient().id.equals("")) {
                signInButton.setText("Sign in");
            } else {
                signInButton.setText("Profile");
            }
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if(dialog != null) {
            dialog.dismiss();
        }
        dialog = null;
    }


    /**
     * Moves the tag to the end of the list. Example: [donor, user] with "donor" becomes [user,
     * donor], and currentTag becomes "donor".
     */
    public void setCurrentActivity(String tag) {
        Log.d("ButtonGroups","setCurrentActivity tag "+tag);
        int index = listActivity.indexOf(tag);
        if (index != -1) {
            listActivity.remove(index);
        }
        currentTag = tag;
        listActivity.add(currentTag);
        Log.d("ButtonGroups","setCurrentActivity() "+listActivity.toString());
    }

    public void setListActivity(ArrayList<String> list) {
        if (list != null) {
            Log.d("ButtonGroups","setListActivity() "+list.toString());
            listActivity = list;
        }
    }

    /**
     * Example: [user, history] with currentTag "history" drops "history", finishes this activity
     * and starts UserActivity with [user]. With fewer than two entries it only finishes and
     * returns true; otherwise it returns false. An unknown tag starts nothing, yet the current tag
     * has already been removed.
     */
    public Boolean openPreviousActivity(Intent oldIntent) {
        Activity activity = (Activity) context;
        int len = listActivity.size();
        len--;
        Log.d("ButtonGroups","openPreviousActivity() len "+len);
        // len is the index of the last entry here, so len < 1 means the list holds at most one
        // screen.
        if (len < 1) {
            activity.finish();
            return true;
        }

        String tag = listActivity.get(len);
        if (tag.equals(currentTag)) {
            listActivity.remove(len);
        }

        len = listActivity.size();
        len--;
        tag = listActivity.get(len);
        Intent intent = null;

        Log.d("ButtonGroups","openPreviousActivity() tag "+tag);
        switch (tag) {
            case DONOR:
                intent = new Intent(context, DonorActivity.class);
                break;
            case USER:
                intent = new Intent(context, UserActivity.class);
                break;
            case HISTORY:
                intent = new Intent(context, HistoryActivity.class);
                break;
            case REGISTER:
                intent = new Intent(context, RegisterActivity.class);
                break;
            default:
                break;
        }

        if (intent != null) {
            Log.d("openPreviousActivity","intent not null");
            activity.finish();
            // ArrayList is Serializable, so the whole list travels in the extra under the key
            // "listActivity".
            intent.putExtra("listActivity", listActivity);
            context.startActivity(intent);
        }


        return false;
    }

    /**
     * The caller starts the returned intent; CLEAR_TOP reuses an existing HistoryActivity in the
     * task, and NEW_TASK lets it start from a non-Activity context.
     */
    public Intent getHistory() {
        Intent intent = new Intent(this.context, HistoryActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("listActivity", listActivity);
        return intent;
    }

    /**
     * Logs the message only; no dialog is created here.
     */
    public void openDialog(String message, Activity activity) {
        Log.d("ButtonGroups", "in openDialog " + message);
    }

    /**
     * Cancels and clears both dialogs so a later call does nothing.
     */
    public void destroyDialog() {
        Log.d("buttonGroups","indestroy dialog"+dialog);
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
        if (alertDialog != null) {
            alertDialog.cancel();
        }
        alertDialog = null;
    }
}
