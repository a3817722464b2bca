/*
 * Keeps two history files in JSON array form, one for sent and one for received messages, in a
 * subdirectory of the app's internal files directory. It lets callers read each file as a list of
 * JSONObject or upsert a single message by its "id". getInstance(Context) must come first: it
 * builds the singleton, stores the context in a static field and creates the directory and any
 * missing file seeded with "[]". The no-argument getInstance returns null until then. Each push
 * reads the whole file, replaces the entry with the same id or prepends the message, then rewrites
 * the file in full.
 */
package com.telvenex.manusham.service;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFileWriterService {
    /**
     * Static, so it is shared by every caller of the singleton; setContext replaces it and
     * re-resolves both file handles.
     */
    private static Context context = null;
    private static String TEXT_SEND_FILE_NAME = "send.json";
    private static String TEXT_RECEIVED_FILE_NAME = "received.json";
    /**
     * The surrounding slashes matter because getDirectory joins this to the files directory by
     * plain string concatenation.
     */
    private static String TEXT_FILE_DIRECTORY = "/com.telvenex.manusham/";

    private static HistoryFileWriterService ourInstance = null;

    private File mySendFile;
    private File myRecFile;

    public static HistoryFileWriterService getInstance() {
        return ourInstance;
    }

    /**
     * Only the first call uses c; later calls return the existing instance and ignore their
     * argument.
     */
    public static HistoryFileWriterService getInstance(Context c) {
        if (ourInstance == null) {
            ourInstance = new HistoryFileWriterService(c);
        }
        return ourInstance;
    }

    private HistoryFileWriterService() {
        //Private constructor for singleton
    }

    private HistoryFileWriterService(Context c) {
        setContext(c);
    }

    /**
     * Calling this again moves both history files to the new context's files directory, creating
     * them there if needed.
     */
    public void setContext(Context c) {
        context = c;
        setFile();
    }

    private String getDirectory() {
        Log.d("getDirectory", context.getFilesDir().toString());
        return context.getFilesDir() + TEXT_FILE_DIRECTORY;
    }

    private void setFile() {
        //Create directory if it does not exist
        String fileDir = getDirectory();
        File dir = new File(fileDir);
        // The result of mkdirs is not checked; if the directory cannot be made, createNewFile's
        // IOException is printed and setFile still assigns the handles.
        if(!dir.exists()) {
            dir.mkdirs();
        }
        //create each file that is missing
        createNewFile(dir, TEXT_SEND_FILE_NAME);
        createNewFile(dir, TEXT_RECEIVED_FILE_NAME);

        //File handles for sent and received history
        mySendFile = new File(dir.getAbsolutePath(), TEXT_SEND_FILE_NAME);
        myRecFile = new File(dir.getAbsolutePath(), TEXT_RECEIVED_FILE_NAME);
    }

    private void createNewFile(File dir, String filename) {
        try {
            File temp = new File(dir.getAbsolutePath(), filename);
            // Existing files are left as they are so history survives restarts; only a newly
            // created file is seeded with an empty JSON array.
            if (!temp.exists()) {
                temp.createNewFile();
                try {
                    JSONArray jsonArray = new JSONArray();
                    FileWriter fw = new FileWriter(temp.getAbsoluteFile());
                    BufferedWriter bw = new BufferedWriter(fw);
                    bw.write(jsonArray.toString());
                    bw.close();
                } catch(IOException err) {
                    Log.e("HistoryFileWriter", "Could not write file" + err.getMessage());
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public ArrayList<JSONObject> readSend() {
        return readFile(mySendFile);
    }

    public ArrayList<JSONObject> readReceived() {
        return readFile(myRecFile);
    }

    /**
     * Reads the whole file into a string, parses it as one JSONArray and keeps only the elements
     * that are objects. Non-object elements are skipped, unparsable content gives an empty list,
     * and an IOException such as a missing file gives null.
     */
    private ArrayList<JSONObject> readFile(File mFile) {
        ArrayList<JSONObject> response = new ArrayList<>();
        try {
            //read from file
            StringBuffer output = new StringBuffer();
            BufferedReader br = new BufferedReader(new FileReader(mFile.getAbsoluteFile()));
            int num = 0;
            char[] buffer = new char[1024];
            // read returns -1 at end of stream, so the loop ends there; each pass appends at most
            // 1024 chars.
            while((num = br.read(buffer))> 0) {
                output.append(buffer,0,num);
            }

            //parse data into json
            JSONArray jsonArray = null;
            try {
                jsonArray = new JSONArray(output.toString());
                if (jsonArray !=null) {
                    for (int i = 0, len = jsonArray.length(); i < len; i++){
                        try {
                            JSONObject msg = jsonArray.getJSONObject(i);
                            response.add(msg);
                        } catch(JSONException e) {
                            continue;
                        }
                    }
                }
            } catch (JSONException e) {
                //unparsable content yields an empty list
            }
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        //return data
        Log.d("HistoryFileWriter", response.toString());
        return response;
    }

    /**
     * synchronized on the instance, so pushes to either file cannot interleave their
     * read-then-rewrite steps.
     */
    public synchronized void pushMessageInReceivedFile(JSONObject message) {
        File root = context.getFilesDir();
        // If the files directory is not writable, the message is dropped without any log.
        if (root.canWrite()){
            try {
                ArrayList<JSONObject> data = readReceived();
                // Opening a FileWriter without append truncates the file, so the current contents
                // must be read on the line before.
                FileWriter fw = new FileWriter(myRecFile.getAbsoluteFile());
                writeDataInFile(data, fw, message);
            } catch (IOException e) {
                Log.e("HistoryFileWriter", "Could not write file " + e.getMessage());
            }
            // The returned list is discarded; this call only has the effect of readFile's debug
            // log of the new contents.
            readReceived();
        }
    }

    public synchronized void pushMessageInSendFile(JSONObject message) {
        File root = context.getFilesDir();
        if (root.canWrite()){
            try {
                ArrayList<JSONObject> data = readSend();
                FileWriter fw = new FileWriter(mySendFile.getAbsoluteFile());
                writeDataInFile(data, fw, message);
            } catch (IOException e) {
                Log.e("HistoryFileWriter", "Could not write file " + e.getMessage());
            }
            readSend();
        }
    }

    /**
     * Upserts by "id" with the newest entries first. Example: current [{id:"b"},{id:"a"}] plus
     * {id:"c"} gives [{id:"c"},{id:"b"},{id:"a"}], while a new {id:"a"} replaces index 1 in place.
     */
    private synchronized void writeDataInFile(ArrayList<JSONObject> currentData, FileWriter fw, JSONObject message){
        Boolean found = false;
        try {
            // A message without "id" throws here, so found stays false and the message is
            // prepended. A stored entry lacking "id" also stops the scan, so matches after it are
            // missed and a duplicate can be added.
            String msgID = message.getString("id");
            Log.d("HistoryFileWriter","message to write : " + message.toString());
            for(int i = 0; i < currentData.size(); i++) {
                if(currentData.get(i).getString("id").equals(msgID)) {
                    currentData.set(i, message);
                    found = true;
                    break;
                }
            }
        }
        catch(JSONException e) {

        }

        if(!found) {
            currentData.add(0, message);
        }

        try {
            BufferedWriter bw = new BufferedWriter(fw);
            JSONArray jsArray = new JSONArray(currentData);
            bw.write(jsArray.toString());
            // Closing the BufferedWriter flushes it and closes the wrapped FileWriter passed in by
            // the caller.
            bw.close();
        } catch (IOException e) {
            Log.e("HistoryFileWriter", "Could not write file " + e.getMessage());
        }
    }
}
