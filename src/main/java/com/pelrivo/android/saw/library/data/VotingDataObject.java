/*
 * Models one poll built from a BaseDataObject. The constructor copies the "i1" value to
 * "votingID", flattens the "data" JSON's settings into string values, and turns its "answer" array
 * into VotingAnswer objects held in answers. The flag getters treat only the exact string "1" as
 * true. selectAnswer and setSent write the choice or the sent mark back into the "data" JSON
 * string, then pass the whole object to the application's data manager under "data".
 */
package com.pelrivo.android.saw.library.data;

import text.StringUtils;

import android.util.Log;

import com.pelrivo.android.library.data.BaseDataObject;
import com.pelrivo.android.saw.library.Application;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VotingDataObject extends BaseDataObject {

    private static final String TAG = VotingDataObject.class.getSimpleName();

    /**
     * An answer's identity is its "nr" number alone; selectAnswer relies on this equals when it
     * calls contains on the caller's list.
     */
    public class VotingAnswer {
        public int id;
        public String text;
        public boolean selected;

        @Override
        public boolean equals(Object o) {
            if (o != null) {
                if (o instanceof VotingAnswer) {
                    // Answers parsed without "nr" keep the default id 0, so any two of them
                    // compare equal.
                    if (this.id == ((VotingAnswer) o).id) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    /**
     * Indexes follow the positions in the JSON "answer" array, and selectAnswer depends on that.
     */
    List<VotingAnswer> answers;

    public VotingDataObject(BaseDataObject data) {
        super(data.getId(), data.getParent(), data.getChildren(), data.getValues());

        if (getValues().containsKey("i1")) {
            addValue("votingID", getValue("i1"));
        }

        String jdata = getValue("data");
        if (StringUtils.isNotEmpty(jdata)) {
            try {
                JSONObject _json = new JSONObject(jdata);
                if (_json.has("txt")) {
                    addValue("text", _json.getString("txt"));
                }
                if (_json.has("headline")) {
                    addValue("headline", _json.getString("headline"));
                }
                if (_json.has("active")) {
                    addValue("active", _json.getString("active"));
                }
                if (_json.has("multi_vote")) {
                    addValue("multi_vote", _json.getString("multi_vote"));
                }
                if (_json.has("post_url")) {
                    addValue("post_url", _json.getString("post_url"));
                }
                if (_json.has("show_result")) {
                    addValue("show_result", _json.getString("show_result"));
                }
                // answers stays null when there is no "answer" array or "data" fails the StringUtils.isNotEmpty
                // check.
                if (_json.has("answer")) {
                    // answer
                    JSONArray _answer_json = _json.getJSONArray("answer");
                    answers = new ArrayList<VotingAnswer>();
                    for (int i = 0; i < _answer_json.length(); i++) {
                        JSONObject tmp = _answer_json.getJSONObject(i);
                        VotingAnswer vote = new VotingAnswer();

                        if (tmp.has("nr")) {
                            // "nr" must be a decimal integer string. A value like "a" throws
                            // NumberFormatException, which the JSONException handler below does
                            // not catch, so it propagates out of the constructor.
                            vote.id = Integer.parseInt(tmp.getString("nr"));
                        }
                        if (tmp.has("txt")) {
                            vote.text = tmp.getString("txt");
                        }
                        if (tmp.has("selected")) {
                            // Only "1" marks the answer as pre-selected; any other value or a
                            // missing key leaves it false.
                            vote.selected = tmp.getString("selected")
                                    .equals("1");
                        }

                        answers.add(vote);
                    }
                }
                if (_json.has("sent")) {
                    addValue("sent", _json.getString("sent"));
                }
            } catch (JSONException e) {
                Log.w(TAG, "can't convert: " + jdata + "\n error: "
                        + e.getMessage());
            }
        }
    }

    public boolean canSelectMultiple() {
        // For example, multi_vote "1" returns true, while "0", "yes" or a missing value return
        // false.
        return StringUtils.isNotEmpty(getValue("multi_vote"))
                && getValue("multi_vote").equals("1");
    }

    public List<VotingAnswer> getAnswers() {
        return answers;
    }

    public String getDescription() {
        return getValue("description");
    }

    public String getHeadline() {
        return getValue("headline");
    }

    public String getPostURL() {
        return getValue("post_url");
    }

    public String getQuestion() {
        return getValue("text");
    }

    public String getVotingID() {
        return getValue("votingID");
    }

    public boolean isActive() {
        return StringUtils.isNotEmpty(getValue("active"))
                && getValue("active").equals("1");
    }

    public boolean isSent() {
        return StringUtils.isNotEmpty(getValue("sent"))
                && getValue("sent").equals("1");
    }

    /**
     * Re-parses the stored JSON and walks answers by index. The i-th JSON answer gets
     * "selected":"1" when the caller's list contains an answer with the same id, and loses that
     * key otherwise; the in-memory flags are updated the same way. With ids 1, 2 and 3 and a list
     * holding id 2, only the second entry ends up flagged.
     */
    public void selectAnswer(List<VotingAnswer> selected) {
        // save selected data
        String jdata = getValue("data");
        if (StringUtils.isNotEmpty(jdata)) {
            try {
                JSONObject _json = new JSONObject(jdata);
                if (_json.has("answer")) {
                    // answer
                    JSONArray _answer_json = _json.getJSONArray("answer");
                    // The loop runs to answers.size() but indexes the JSON array, so both must
                    // still match in length and order. A shorter JSON array makes getJSONObject
                    // throw; the exception is logged and "data" is not rewritten.
                    for (int i = 0; i < answers.size(); i++) {
                        JSONObject tmp = _answer_json.getJSONObject(i);
                        if (selected.contains(answers.get(i))) {
                            tmp.put("selected", "1");
                            answers.get(i).selected = true;
                        } else {
                            tmp.remove("selected");
                            answers.get(i).selected = false;
                        }
                    }
                }

                // save
                addValue("data", _json.toString());
            } catch (JSONException e) {
                Log.w(TAG, "can't convert: " + jdata + "\n error: "
                        + e.getMessage());
            }
        }

        // This runs even when "data" was empty or failed to parse, so the object is stored with
        // the values it already holds.
        Application.getDataManager().insertData("data", this);
    }

    public void setSent() {
        // mark as sent
        String jdata = getValue("data");
        if (StringUtils.isNotEmpty(jdata)) {
            try {
                JSONObject _json = new JSONObject(jdata);
                // The mark goes into the JSON, so it is kept in the rewritten "data", and into the
                // flat "sent" value, which isSent reads at once.
                _json.put("sent", "1");
                addValue("sent", "1");

                // save
                addValue("data", _json.toString());
            } catch (JSONException e) {
                Log.w(TAG, "can't convert: " + jdata + "\n error: "
                        + e.getMessage());
            }
        }

        Application.getDataManager().insertData("data", this);
    }

    public boolean showResult() {
        return StringUtils.isNotEmpty(getValue("show_result"))
                && getValue("show_result").equals("1");
    }

    @Override
    public String toString() {
        return getQuestion() + ": " + getDescription();
    }
}
