/*
 * Shows the signed-in user's profile, taken from the SocketClient's User, and lets the user edit
 * it and send changes to the server. The edit icon toggles edit mode: it reloads the fields,
 * enables them and attaches the date picker, camera and area listeners, and a second tap undoes
 * all of this. The blood group spinner, area listing and date picker record their picks in
 * newBloodgroup, newArea and strDate, and the camera or gallery result becomes userImgBmp. Save
 * compares these with the client's current values and posts only the changed fields, plus id and
 * mobile, to the profile update socket path. onCreateView must find every view before any other
 * method runs, since they all use those fields.
 */
package com.telvenex.manusham.fragments;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telvenex.auth.vo.User;
import com.telvenex.manusham.R;
import com.telvenex.services.SERVICE_CONSTANTS;
import com.telvenex.manusham.db.adapters.DonorSearch;
import com.telvenex.manusham.view.ButtonGroups;
import com.telvenex.sockets.SocketClient;
import com.telvenex.sockets.SocketService;

import java.io.ByteArrayOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends ApplicationFragment{
    /**
     * Holds the single instance that getInstance returns, so every caller gets the same fragment
     * object.
     */
    private static ProfileFragment fragmentInstance = null;
    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell a camera
     * result from a gallery result.
     */
    private static final int CAPTURE_IMAGE_FROM_CAMERA = 1888;
    private static final int CAPTURE_IMAGE_FROM_GALLERY = 2888;
    private EditText  etFullName, etAge, etGender, etDistrict, etEmail;
    private TextView  tvMobile, etArea, tvBloodgroup;
    private EditText etLastDate;
    private ImageView ivEditbtn;
    private Button btnSave;
    protected Dialog dialogue;

    /**
     * True while in edit mode; each tap on the edit icon flips it, and the listener picks its
     * branch from it.
     */
    private Boolean boolEditClicked = false;
    /**
     * The str values are what the client held when the fields were last loaded, and newBloodgroup
     * and newArea are picks made while editing. An empty new value means nothing was picked, and
     * save sends a new value only if it differs from its str value.
     */
    private  String strFullname = "", strMobile = "", strBloodgroup = "", newBloodgroup = "", strDistrict = "", strArea = "", newArea = "",   strAge = "";
    /**
     * The last non-null area object passed to setArea.
     */
    private JSONObject selectedArea;
    private Spinner  spinnerArea;
    private Spinner  spinnerBloodGroup;
    protected User client;

    /**
     * Photo picked in this session, already scaled to 100x100 and clipped to a circle; while it is
     * non-null, save sends it as imageData.
     */
    private Bitmap userImgBmp;

    protected View ProfileRoot;
    protected ImageView userProfilePic;

    public static ProfileFragment getInstance(){
        if(fragmentInstance == null){
            fragmentInstance = new ProfileFragment();
        }
        return fragmentInstance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ProfileRoot  = inflater.inflate(R.layout.fragment_profile, container, false);
        client = SocketClient.getInstance().getClient();
        etFullName = (EditText) ProfileRoot.findViewById(R.id.tvFullName);
        tvMobile = (TextView) ProfileRoot.findViewById(R.id.tvMobile);
        etAge = (EditText) ProfileRoot.findViewById(R.id.tvAge);
        etGender = (EditText) ProfileRoot.findViewById(R.id.tvGender);
        etDistrict = (EditText) ProfileRoot.findViewById(R.id.tvDistrict);
        etLastDate = (EditText) ProfileRoot.findViewById(R.id.etLastDate);
        userProfilePic  = (ImageView) ProfileRoot.findViewById(R.id.profileImg);
        ivEditbtn = (ImageView) ProfileRoot.findViewById(R.id.iveditBtn);
        btnSave  = (Button) ProfileRoot.findViewById(R.id.savebutton);
        etArea = (TextView) ProfileRoot.findViewById(R.id.tvArea);
        spinnerBloodGroup = (Spinner) ProfileRoot.findViewById(R.id.spinnerBloodGroup);

        // Fields start read-only; only the edit icon enables them.
        setEnabledElements(false);
        updateProfileData();
        addListenerToEditBtn();
        addListenerToSaveChangeBtn();
        setButtonGroupsLabel();
        // A stored profile photo and last donation date replace the layout defaults only when the
        // client has them.
        if(client.haveProfilePic()){
            userProfilePic.setImageBitmap(client.profile());
        }

        if(client.haveDonated()){
            etLastDate.setText(client.getLastDonatedDate());
        }
        return ProfileRoot;
    }

    /**
     * Reloads the client and fills the views from it. Donors get every field, the blood group
     * spinner and the date; other users get only name and mobile. For them the blood group
     * container is GONE and the details container is INVISIBLE, so it still takes its space.
     */
    private void updateProfileData(){
        client = SocketClient.getInstance().getClient();
        strFullname = client.fullname;
        strMobile = client.mobile;
        if(client.isDonor()) {
            strBloodgroup = client.bloodgroup;
            strArea = client.area;
            strAge = Integer.toString(client.age);
            strDistrict = client.district;
            etFullName.setText(strFullname);
            tvMobile.setText(strMobile);
            etDistrict.setText(strDistrict);
            etDistrict.setEnabled(false);
            etAge.setText(strAge);
            etArea.setText(strArea);
            // Save parses strDate, so reloading here also drops any date picked earlier but not
            // saved.
            strDate = client.getLastDonatedDate();
            Log.d("strBloodgroupIndex",  strBloodgroup + " -- " + Integer.toString(getBloodGroupIndex(strBloodgroup)));
            addItemsOnSpinner(ProfileRoot, R.id.spinnerBloodGroup, getBloodGroupData());
            // getBloodGroupIndex returns the list position plus one, or -1 when the stored group
            // is not found.
            spinnerBloodGroup.setSelection(getBloodGroupIndex(strBloodgroup));
            etGender.setText(client.gender);
            ProfileRoot.findViewById(R.id.bdgroupCon).setVisibility(LinearLayout.VISIBLE);
            ProfileRoot.findViewById(R.id.userdetailCon).setVisibility(LinearLayout.VISIBLE);
        }else{
            etFullName.setText(strFullname);
            tvMobile.setText(strMobile);
            ProfileRoot.findViewById(R.id.bdgroupCon).setVisibility(LinearLayout.GONE);
            ProfileRoot.findViewById(R.id.userdetailCon).setVisibility(LinearLayout.INVISIBLE);
        }
    }

    /**
     * Save starts hidden and is shown only in edit mode.
     */
    protected void addListenerToEditBtn(){
        btnSave.setVisibility(View.INVISIBLE);
        ivEditbtn.setOnClickListener(  new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!boolEditClicked){
                    // Reloads the fields from the client before editing. This also resets strDate,
                    // newBloodgroup and newArea, so unsaved picks from an earlier edit are discarded.
                    updateProfileData();
                    newBloodgroup = "";
                    newArea = "";
                    boolEditClicked = true;
                    setEnabledElements(true);
                    etFullName.setTextColor(Color.parseColor("#000000"));
                    etAge.setTextColor(Color.parseColor("#000000"));
                    // Only the date field and the camera are switched on and off here, because
                    // setEnabledElements does not cover them.
                    ProfileRoot.findViewById(R.id.etLastDate).setEnabled(true);
                    addCalender(ProfileRoot, R.id.etLastDate);
                    etFullName.setBackgroundColor(Color.parseColor("#d6d6d6"));
                    etAge.setBackgroundColor(Color.parseColor("#d6d6d6"));
                    etArea.setBackgroundColor(Color.parseColor("#d6d6d6"));
                    btnSave.setVisibility(View.VISIBLE);
                    addListenerToCameraBtn();
                    addListeneronAreaTV();
                }else{
                    // Removing the date field's click listener stops the calendar from opening
                    // once edit mode ends.
                    ProfileRoot.findViewById(R.id.etLastDate).setEnabled(false);
                    ProfileRoot.findViewById(R.id.etLastDate).setOnClickListener(null);
                    boolEditClicked = false;
                    setEnabledElements(false);
                    etFullName.setBackgroundColor(Color.parseColor("#eeeeee"));
                    etAge.setBackgroundColor(Color.parseColor("#ffffff"));
                    etArea.setBackgroundColor(Color.parseColor("#ffffff"));
                    btnSave.setVisibility(View.INVISIBLE);
                    // The area listener is not removed, but setEnabledElements(false) above
                    // disables etArea.
                    removeListenerToCameraBtn();
                }
                if(client.isDonor()) {

                }
            }
        });
    }

    /**
     * Toggles the name, age, blood group spinner and area views together.
     */
    private void setEnabledElements(Boolean enabled){
        etFullName.setEnabled(enabled);
        etAge.setEnabled(enabled);
        spinnerBloodGroup.setEnabled(enabled);
        etArea.setEnabled(enabled);
    }
    /**
     * Returns the position of the entry whose "area" equals the argument in the DonorSearch area
     * list. It returns 0 when there is no match or no list, so a missing area looks the same as
     * the first entry. An entry that throws JSONException is skipped.
     */
    private int getAreaIndex(String area){
        int index = 0;
        JSONArray jArray = DonorSearch.getInstance().getArea();
        if(jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    if (jArray.getJSONObject(i).getString("area").equals(area)) {
                        Log.d("getAreaIndex", String.valueOf(i));
                        index = i;
                        break;
                    }

                } catch (JSONException e) {

                }
            }
        }
        return index;
    }

    /**
     * Validates the input, then sends only the changed fields. A blank name sets an error and
     * sends nothing. For donors, a blank age or an age under 18 sets an error and returns, and
     * Integer.parseInt needs the age text to be digits.
     */
    protected void addListenerToSaveChangeBtn(){
        btnSave.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocketService socketService = SocketService.getInstance();
                // A time of 0 means the date has not changed: strDate was empty, failed to parse,
                // or parsed to the client's stored time.
                long time = 0;
                String new_age = "";
                String new_fullname   = etFullName.getText().toString();
                if(new_fullname.length() == 0 ) {
                    etFullName.setError("Please Enter Name");
                }
                else{
                    if(client.isDonor()) {
                        new_age = etAge.getText().toString();
                        if (new_age.length() == 0) {
                            etAge.setError("Please Enter Age");
                            return;
                        }
                        if (Integer.parseInt(new_age) < 18) {
                            etAge.setError("Please Enter Valid Age");
                            return;
                        }
                        if (!strDate.equals("")) {
                            // DateDialog writes day and month without padding, such as 5/3/
                            // followed by the year, and dd/MM parsing still reads one-digit fields
                            // when a slash follows them.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy");
                            try {
                                Date date = simpleDateFormat.parse(strDate);
                                Log.d("strDate", strDate);
                                Log.d("strDate", date + "");
                                if(client.time != date.getTime()){
                                    time = date.getTime();
                                }
                                Log.d("strDatetime", time +"  -- new and old " + client.time );
                            } catch (ParseException ex) {
                            }
                        }
                    }
                    // isChange becomes true as soon as any field differs, and only then is the
                    // request posted.
                    Boolean isChange = false;
                    JSONObject sendObj   = new JSONObject();
                    // id and mobile go into every request with the handshake data, and the changed
                    // fields are added beside them.
                    JSONObject sendData  =  socketService.getDataWithHandshake();
                    try {
                        sendData.put("id", client.id);
                        sendData.put("mobile", client.mobile);
                        if(userImgBmp != null){
                            isChange = true;
                            sendData.put("imageData", client.encode(userImgBmp));
                        }

                        if(client.isDonor()) {
                            if (time != 0) {
                                isChange = true;
                                sendData.put("time", time);
                            }
                            // For a donor, new_age is known to be non-empty here because of the
                            // earlier return.
                            if (new_age !="" && client.age != Integer.parseInt(new_age)) {
                                isChange = true;
                                sendData.put("age", new_age);
                            }
                            // newBloodgroup is set only by selectedItemInSpinner, so choosing the
                            // group already stored sends nothing.
                            if(!newBloodgroup.equals("") && !(newBloodgroup.equals(strBloodgroup))) {
                                isChange = true;
                                Log.d("newBloodgroup", newBloodgroup +" -- oldbloodgroup " + strBloodgroup );
                                sendData.put("bloodgroup", newBloodgroup);
                            }
                            // newArea comes from setArea; an area equal to the loaded one is not
                            // sent.
                            if(!newArea.equals("") && !(newArea.equals(strArea))) {
                                isChange = true;
                                Log.d("newArea", newArea);
                                sendData.put("area", newArea);
                            }
                        }
                        if (!client.fullname.equals(new_fullname)) {
                            isChange = true;
                            sendData.put("fullname", new_fullname);
                        }
                        if(isChange) {
                            sendObj.put("url", SERVICE_CONSTANTS.PROFILE_UPDATE_SOCKET_PATH);
                            sendObj.put("data", sendData);
                            socketService.post(sendObj);
                        }
                        // boolEditClicked is true here, so this click runs the leave-edit branch
                        // and hides Save whether or not anything was posted. A JSONException skips
                        // this, and the screen stays in edit mode.
                        ivEditbtn.callOnClick();
                    } catch (JSONException e) {
                        Log.d("subscribe", e.getMessage());
                    }

                }
            }
        });
    }
    private void updateUser(){

    }
    private void updateDonor(){

    }
    /**
     * Each tap builds a new dialog in the shared dialogue field. addListenerToDialogButtons must
     * run after setContentView, because it looks up the buttons in that layout.
     */
    protected void addListenerToCameraBtn(){
        ImageView camera = (ImageView)ProfileRoot.findViewById(R.id.cameraBtn);
        camera.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dialogue = new Dialog(getActivity());
                dialogue.setContentView(R.layout.image_capture__popup);
                dialogue.setTitle("Profile Photo");
                addListenerToDialogButtons();
                dialogue.show();
            }
        });
        camera.setEnabled(true);
    }
    /**
     * Both clears the listener and disables the camera icon so it does nothing outside edit mode.
     */
    protected void removeListenerToCameraBtn(){
        ImageView camera = (ImageView)ProfileRoot.findViewById(R.id.cameraBtn);
        camera.setOnClickListener(null);
        camera.setEnabled(false);
    }
    protected void addListenerToDialogButtons(){
        Button galleryBtn = (Button) dialogue.findViewById(R.id.btn_gallery);
        Button cameraBtn = (Button) dialogue.findViewById(R.id.btn_camera);

        galleryBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setType("image/*");
                Intent i = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                // Picks from external image storage; the result is handled under
                // CAPTURE_IMAGE_FROM_GALLERY.
                startActivityForResult(i, CAPTURE_IMAGE_FROM_GALLERY);
                dialogue.dismiss();
            }
        });

        cameraBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = getActivity();
                PackageManager packageManager = context.getPackageManager();
                // On a device with no camera a toast is shown and the dialog stays open.
                if (packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
                    Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,MediaStore.Images.Media.EXTERNAL_CONTENT_URI.getPath());
                    startActivityForResult(cameraIntent, CAPTURE_IMAGE_FROM_CAMERA);
                    dialogue.dismiss();
                } else {
                    Toast.makeText(getActivity(), "This device does not have a camera.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Both branches end the same way: the bitmap is scaled to 100x100, clipped to a circle, kept
     * in userImgBmp and shown. Results that are not RESULT_OK are ignored, so a cancelled pick
     * keeps the previous photo.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == CAPTURE_IMAGE_FROM_CAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                Log.d("onActivityResult", "camera  image taken if condition");
                // The camera bitmap is read from the "data" extra, then JPEG-compressed at quality
                // 80 and decoded back before scaling.
                Bitmap bmp = (Bitmap) data.getExtras().get("data");
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bmp.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                byte[] Bytearr = stream.toByteArray();
                userImgBmp  = getCroppedBitmap(getScaledBitmap(BitmapFactory.decodeByteArray(Bytearr, 0, Bytearr.length), 100, 100));
                userProfilePic.setImageBitmap(userImgBmp);
            }
        } else if(requestCode == CAPTURE_IMAGE_FROM_GALLERY){
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    Uri selctedImage = data.getData();
                    // The gallery URI is resolved to a file path through the DATA column, and the
                    // file is decoded from that path.
                    String[] filepathColoumn = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getActivity().getContentResolver().query(selctedImage, filepathColoumn, null, null, null);
                    // Without a readable path the photo is left as it was.
                    if (cursor == null) {
                        return;
                    }
                    if (!cursor.moveToFirst()) {
                        cursor.close();
                        return;
                    }
                    int columnIndex = cursor.getColumnIndex(filepathColoumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();
                    Bitmap picked = BitmapFactory.decodeFile(picturePath);
                    // A path that does not decode to a bitmap leaves the photo unchanged.
                    if (picked == null) {
                        return;
                    }
                    userImgBmp  = getCroppedBitmap(getScaledBitmap(picked, 100, 100));
                    userProfilePic.setImageBitmap(userImgBmp);
                }
            }
        }
    }

    /**
     * Keeps the source's aspect ratio: it is scaled to cover sizeWidth x sizeHeight and the middle
     * of it is cut out, so 400x300 into 100, 100 is scaled to 134x100 and gives its middle 100x100.
     * The bitmap must not be null.
     */
    public static Bitmap getScaledBitmap(Bitmap  bitmap, int sizeWidth, int sizeHeight){
        // The larger ratio makes the scaled image cover both sizes. For 400x300 into 100, 100 the
        // ratios are 0.25 and 0.333, so 0.333 is used.
        float parentRatio = Math.max((float) sizeWidth / bitmap.getWidth(), (float) sizeHeight / bitmap.getHeight());
        int nHeight = (int) Math.ceil(bitmap.getHeight() * parentRatio);
        int nWidth = (int) Math.ceil(bitmap.getWidth() * parentRatio);

        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, nWidth, nHeight, true);
        // Cuts out the middle. In the 134x100 example the x offset is (134 - 100) / 2 = 17 and the
        // y offset is 0. A source smaller than the target is scaled up.
        return  Bitmap.createBitmap(scaled, (nWidth - sizeWidth) / 2, (nHeight - sizeHeight) / 2, sizeWidth, sizeHeight);
    }
    /**
     * Returns a copy in which only a circle of radius width / 2, centred in the bitmap, keeps its
     * pixels and the rest is transparent. The radius comes from the width alone, so only a square
     * input gives a full circle; the callers here pass 100x100.
     */
    protected Bitmap getCroppedBitmap(Bitmap bitmap) {
        // ARGB_8888 has an alpha channel, which the transparent corners need.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        // SRC_IN keeps bitmap pixels only where the circle drawn just before is opaque.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);
        return output;
    }

    /**
     * Relabels the activity's signin button in its ButtonGroups view as "Profile", so the activity
     * must contain btnGroup.
     */
    protected  void setButtonGroupsLabel(){
        ButtonGroups buttonGroups  =  ((ButtonGroups)getActivity().findViewById(R.id.btnGroup));
        ((Button)buttonGroups.findViewById(R.id.signin)).setText("Profile");
    }
    @Override
    protected void DateDialog() {
        // Writes the date as day/month/year, with monthOfYear raised by one because the picker
        // counts months from zero, into et and strDate.
        DatePickerDialog.OnDateSetListener listener= new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The first call hides the picker, so of each pair of onDateSet calls only the
                // first sets the date. Each dialog has a picker of its own.
                if(view.getVisibility() == View.VISIBLE) {
                    et.setText((dayOfMonth) + "/" + (monthOfYear + 1) + "/" + year);
                    strDate = et.getText().toString();
                    view.setVisibility(View.GONE);
                }
            }
        };
        // The picker opens at year, month and day; its maximum is cal's time minus one second, so
        // later dates cannot be chosen.
        DatePickerDialog dpDialog=new DatePickerDialog(getActivity(), listener, year, month, day);
        dpDialog.getDatePicker().setMaxDate(cal.getTimeInMillis()-1000);
        dpDialog.show();
    }
    /**
     * Opens the area listing in the userframe container with the tag "Profile".
     */
    protected class tvClickListener implements View.OnClickListener{
        @Override
        public void onClick(View v) {
            addAreaListingFragment(R.id.userframe, "Profile");
        }
    }

    protected void addListeneronAreaTV(){
        etArea.setOnClickListener(new tvClickListener());
    }
    /**
     * A null object is ignored. If "area" is missing, newArea keeps its previous value, and the
     * area text is still set from it.
     */
    public void setArea(JSONObject  areaObj){
        if(areaObj!= null){
            Log.d("DonorFragment", "aread " + areaObj.toString());
            selectedArea = areaObj;
            try {
                newArea  = areaObj.getString("area");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            etArea.setText(newArea);
        }

    }

    @Override
    public void selectedItemInSpinner(JSONObject data, String key, int id){
        Log.d("selectedItemInSpinner", "" + id);
        Log.d("selectedItemInSpinner", "" +data.toString() );
        Log.d("selectedItemInSpinner", "" + key );

        switch (id) {
            case R.id.spinnerBloodGroup:
                try {
                    newBloodgroup  = data.getString(key);
                    Log.d("newBloodgroup", newBloodgroup +" newBloodgroup" );
                } catch (JSONException e) {

                }
                break;
        }
    }

    /**
     * Returns the matching position plus one, so a match at position 2 gives 3. It returns -1 when
     * the group is not found or the list is null, and entries that throw JSONException are
     * skipped.
     */
    private int getBloodGroupIndex(String bgroup){
        int index = -1;
        JSONArray jArray = DonorSearch.getInstance().getBloodGroups();
        if(jArray != null) {
            for (int i = 0; i < jArray.length(); i++) {
                try {
                    Log.d("BloodGroup",  jArray.getJSONObject(i).getString("bloodgroup") + " -- " + bgroup);
                    if (jArray.getJSONObject(i).getString("bloodgroup").equals(bgroup)) {
                        Log.d("getBgroupIndex", String.valueOf(i));
                        index = i+1;
                        break;
                    }

                } catch (JSONException e) {

                }
            }
        }
        return index;
    }

}
