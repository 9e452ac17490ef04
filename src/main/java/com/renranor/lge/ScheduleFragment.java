/*
 * Shows the class timetable in one of two modes, chosen by the "advanced_timetables" setting. In
 * the plain mode, a class spinner owned by the activity drives onItemSelected, which builds a URL
 * from the stored address prefix and the spinner position and loads it into the WebView. In the
 * advanced mode, downloadTimetableJSONTask fetches the class's lessons as a JSON array off the
 * main thread, and populateTimetable places each lesson into a table cell laid out in advance.
 * onCreate must load the preferences before onCreateView reads them, and onDetach hides the
 * spinner again.
 */
package com.renranor.lge;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/* Schedule Fragment is used by the timetable view, and is a general WebView */

public class ScheduleFragment extends Fragment implements AdapterView.OnItemSelectedListener {

    /**
     * Static, so the last URL loaded is shared by every instance of this fragment.
     */
    public static String timetable_url;
    public WebView timetable_webview;
    public RelativeLayout timetable_layout;
    public TableLayout timetable_table;
    public SharedPreferences sharedPreferences;

    public ScheduleFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // Loaded here because onCreateView and onItemSelected both read it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment (from XML layout to in-memory layout)
        RelativeLayout rootView = (RelativeLayout) inflater.inflate(R.layout.fragment_schedule, container, false);
        // The advanced mode defaults to off when the setting was never saved.
        if (sharedPreferences.getBoolean("advanced_timetables", false)){

            timetable_webview = rootView.findViewById(R.id.webview);
            // The WebView is hidden and the table is shown at once; the table is filled only after
            // the download completes.
            timetable_webview.setVisibility(View.GONE);

            timetable_layout = rootView.findViewById(R.id.timetable_layout);
            timetable_layout.setVisibility(View.VISIBLE);

            timetable_table = rootView.findViewById(R.id.timetable_table);

            final downloadTimetableJSONTask downloadJSONTask = new downloadTimetableJSONTask();
            // Fetches the stored class's JSON, its name made URL-safe the way intrapush topics are.
            downloadJSONTask.execute(("http://timetables.example/lge/classes/timetable_"
                    + sharedPreferences.getString("my_class", getString(R.string.select_class)) + ".json")
                    .replace("(", "-").replace(")", "-").replace(" ","_"));
        }else {
            // The spinner is in the activity's layout, not this fragment's, so it is found through
            // getActivity.
            Spinner spinner = getActivity().findViewById(R.id.class_selector);
            ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.classes, R.layout.spinner_item);
            adapter.setDropDownViewResource(R.layout.spinner_item);

            // Set the ArrayAdapter (adapter) data on the Spinner (spinner)
            spinner.setAdapter(adapter);
            spinner.setVisibility(View.VISIBLE);
            spinner.setOnItemSelectedListener(this);
            // The listener is set first, so restoring the saved class loads its timetable. An
            // unknown class maps to index 0 and shows the select-class toast.
            // Assigned before the selection is set, since some hosts call onItemSelected from
            // setSelection itself rather than on a later layout pass.
            timetable_webview = rootView.findViewById(R.id.webview);
            spinner.setSelection(getIndex(spinner, sharedPreferences.getString("my_class", getString(R.string.select_class))));

        }
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The spinner belongs to the activity and would otherwise stay visible after this fragment
        // leaves.
        getActivity().findViewById(R.id.class_selector).setVisibility(View.INVISIBLE);    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

        // Position 0 is the placeholder entry, so only a real class builds a URL. The position is
        // zero-padded to two digits, so position 7 gives "07" and 12 stays "12", and it is placed
        // between the prefix and the suffix.
        if (pos != 0){
            String subPart = Integer.toString(pos);
            while(subPart.length() < 2){
                subPart = "0" + subPart;
            }
            // A prefix saved by an address-update message takes precedence over the built-in
            // resource value.
            timetable_url = sharedPreferences.getString("timetable_address_prefix", getString(R.string.timetable_address_prefix))
                    + subPart
                    + getString(R.string.timetable_address_suffix);

            WebSettings timetable_webSettings = timetable_webview.getSettings();

            timetable_webSettings.setSupportZoom(true);
            timetable_webSettings.setBuiltInZoomControls(true);
            // The page opens at 150% scale, with pinch zoom and the built-in zoom controls
            // enabled.
            timetable_webview.setInitialScale(150);
            timetable_webview.loadUrl(timetable_url);
        }else{
            Toast.makeText(getContext(), getString(R.string.select_class), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        Toast.makeText(getContext(), getString(R.string.select_class), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns the first position whose text equals myString, ignoring case, or 0 (the placeholder)
     * when none matches or the spinner is empty.
     */
    private int getIndex(Spinner spinner, String myString){
        int index = 0;
        for (int i=0; i<spinner.getCount(); i++){
            if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)){
                index = i;
                break;
            }
        }
        return index;
    }

    private class downloadTimetableJSONTask extends AsyncTask<String, Object, JSONArray> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected JSONArray doInBackground(String... params) {
            URL url;
            HttpURLConnection connection = null;
            try {
                // The whole response is read into one string, with lines joined without
                // separators; JSON parsing accepts this because line breaks between tokens are
                // only whitespace.
                url = new URL(params[0]);
                connection = (HttpURLConnection) url.openConnection();
                InputStreamReader reader = new InputStreamReader(connection.getInputStream());
                BufferedReader buffReader = new BufferedReader(reader);
                String line = "";
                for (String curLine = buffReader.readLine(); curLine != null; curLine = buffReader.readLine()){
                    line += curLine;
                }
                buffReader.close();
                return new JSONArray(line);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            } finally {
                // connection stays null when the URL is malformed, so disconnect runs only when a
                // connection was opened.
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(JSONArray result) {
            // A failed download yields null, and a fragment left before the download ended has no
            // activity to draw in.
            if (result == null || !isAdded()) {
                return;
            }
            try {
                populateTimetable(result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    private void populateTimetable(JSONArray data) throws JSONException {
        Log.i("Timetable", String.valueOf(data));
        // Looked up through the activity, so the fragment must still be attached, which
        // onPostExecute checks.
        timetable_table = getActivity().findViewById(R.id.timetable_table);

        // A lesson's "time" and "day" values index these arrays: nine slots starting at 07:55, and
        // Monday to Friday.
        String[] times = {"07:55", "08:50", "09:55", "10:50", "11:45", "12:35", "13:30", "14:25", "15:20",};
        String[] days = {"monday", "tuesday", "wednesday", "thursday", "friday"};

        Resources resources = getResources();

        for(int i = 0; i < data.length(); i++){
            JSONObject lesson = data.getJSONObject(i);
            Log.i("Lesson", String.valueOf(lesson));
            TextView subject = new TextView(getContext());
            TextView teacher = new TextView(getContext());
            TextView room = new TextView(getContext());
            subject.setText(lesson.getString("subject"));
            try {
                // Only the first whitespace-separated word of the teacher is shown. If either the
                // teacher or the room is missing, both are blanked, because the catch clears both.
                teacher.setText(lesson.getString("teacher").split("\\s+")[0]);
                room.setText(lesson.getString("room"));
            } catch (JSONException e) {
                teacher.setText("");
                room.setText("");
            }
            subject.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            teacher.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            room.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            int day = lesson.getInt("day");
            int time = lesson.getInt("time");
            // A lesson outside the five days or the nine slots is skipped rather than indexing
            // past the arrays.
            if (day < 0 || day >= days.length || time < 0 || time >= times.length) {
                continue;
            }
            // Cell ids are named "cell" + day + time without the colon
            int cell_id = resources.getIdentifier("cell" + days[day] + times[time].replace(":",""), "id", "com.renranor.lge");
            TableLayout cell_layout = getActivity().findViewById(cell_id);


            // Each lesson adds three one-view rows to its cell, with subject above teacher above
            // room, so two lessons in one cell stack six rows.
            TableRow row = new TableRow(getContext());
            row.addView(subject);
            cell_layout.addView(row);

            row = new TableRow(getContext());
            row.addView(teacher);
            cell_layout.addView(row);

            row = new TableRow(getContext());
            row.addView(room);
            cell_layout.addView(row);

            // Each cell is resized to fit its content after its rows are added.
            cell_layout.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            cell_layout.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
    }
}
