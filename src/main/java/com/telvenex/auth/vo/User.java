/*
 * Holds one user record parsed from JSON and can serialise it back with the same keys. It also
 * answers simple questions from the fields: whether a blood group is set, whether there is a
 * picture, and whether a donation time exists. It formats the last donation date and converts the
 * profile picture between Bitmap and Base64 text.
 */
package com.telvenex.auth.vo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
    public String id;
    public String mobile;
    public String fullname;
    public String email;
    public Integer age;
    public String bloodgroup;
    public String district;
    public String area;
    public Integer createdAt;
    public Integer updatedAt;
    /**
     * Base64 text of a JPEG, in the form encode produces and decode reads.
     */
    public String image;
    public String gender;
    /**
     * Stays 0 when there has been no donation; getLastDonatedDate reads it as milliseconds since
     * the epoch.
     */
    public long time;

    public User(JSONObject jsonObject){
        this.fromJSON(jsonObject);
    }

    /**
     * Each key has its own try, so a missing or mistyped key only logs and leaves that one field
     * unchanged, null for objects and 0 for time on a new User.
     */
    public void fromJSON(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getString("id");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.mobile = jsonObject.getString("mobile");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.fullname = jsonObject.getString("fullname");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.email = jsonObject.getString("email");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.age = jsonObject.getInt("age");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.bloodgroup = jsonObject.getString("bloodgroup");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.district = jsonObject.getString("district");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.area = jsonObject.getString("area");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.createdAt = jsonObject.getInt("createdAt");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.updatedAt = jsonObject.getInt("updatedAt");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.image = jsonObject.getString("image");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.gender = jsonObject.getString("gender");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            this.time = jsonObject.getLong("time");
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }
    }

    public Boolean isDonor() {
        // True only for a non-null, non-empty value; null or "" gives false.
        return (this.bloodgroup!= null && !this.bloodgroup.equals(""))?true:false;
    }

    public Boolean haveProfilePic() {
        return (this.image!= null && !this.image.equals(""))?true:false;
    }

    public Boolean haveDonated(){

        // Comparing the decimal string with "0" is the same as time != 0, so 0 gives false and
        // 1500 or -5 gives true.
        return (!Long.toString(this.time).equals("0"))?true:false;
    }

    public  String  getLastDonatedDate(){

        String strDate = "";
        // Without a donation this returns "" instead of a 1970 date.
        if(!this.haveDonated()){
            return strDate;
        }
        // Uses the device's default time zone, so 86400000 formats as 02/01/1970 under UTC.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        Log.d("strDateinUser", ""+this.time+new Date(this.time));
        strDate = sdf.format(new Date(time));
        return strDate;
    }

    public Bitmap profile() {
        return this.decode(this.image);
    }

    public JSONObject toJSON() {
        // Writes the same keys that fromJSON reads, so the result can be passed back to the
        // constructor.
        JSONObject jsonObject = new JSONObject();

        try {
            jsonObject.put("id", this.id);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("mobile", this.mobile);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("fullname", this.fullname);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("email", this.email);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("age", this.age);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("bloodgroup", this.bloodgroup);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("district", this.district);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("area", this.area);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("createdAt", this.createdAt);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("updatedAt", this.updatedAt);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("image", this.image);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }

        try {
            jsonObject.put("gender", this.gender);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }
        try {
            jsonObject.put("time", this.time);
        } catch (JSONException e) {
            Log.d("User JSONE", e.getMessage());
        }
        return jsonObject;
    }

    public String encode(Bitmap image) {
        if(image == null) {
            return "";
        }
        ByteArrayOutputStream baos=new ByteArrayOutputStream();
        // Quality 20 on the 0–100 JPEG scale keeps the encoded string short at the cost of detail.
        image.compress(Bitmap.CompressFormat.JPEG,20, baos);
        byte [] b=baos.toByteArray();
        // DEFAULT adds line breaks to the output, and decode reads it with the same flag.
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    public Bitmap decode(String data) {

        byte[] b = Base64.decode(data, Base64.DEFAULT);
        // BitmapFactory returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(b, 0, b.length );
    }

}
