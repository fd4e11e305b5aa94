/*
 * Holds the state of one quiz attempt in a process-wide shared object: flags, timings, the
 * question list, two JSON answer stores and per-objective progress counters. startNew replaces the
 * shared object with a fresh one, getInstance creates one lazily when none exists, and clear drops
 * it so the next getInstance starts over. Answers stored through putAnswer and getAnswer live in
 * answers, which is created on the first put. The per-question arrays used by getAnswerArray live
 * in answerMap, which must be initialised or set first. Objective lookups walk progressList and
 * match objectives with exact equality.
 */
package app.common;

import com.galridex.reader.entities.QuestionEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QuizSession {
    private static QuizSession instance = null;
    private boolean loaded;
    private boolean completed;
    private boolean submitted;
    private boolean started;
    private boolean skipped;
    private boolean hidden;
    private boolean finished;
    private boolean paused;

    private String courseId, status, title, subject;

    private boolean dirty;
    private boolean locked;

    private String pageKey;

    private long startTime;
    private HashMap<String, String> metadata;
    private int currentIndex;

    private String mode;

    private String note;

    private String token;

    private String lastObjective;

    private ArrayList<String> tags;

    private JSONObject bookJson;

    private ArrayList<ReportResult> progressList;

    private ArrayList<QuestionEntity> questions;

    private String pendingId;

    private long elapsedTime;

    private long timeRemaining;

    private JSONObject answerMap;

    private JSONObject answers;

    private boolean ready;

    /**
     * Strings start empty and collections start new and empty. title, courseId, bookJson,
     * progressList, answers and answerMap stay null, so their getters return null until they are
     * set.
     */
    public QuizSession() {
        status = "";
        startTime = 0;
        elapsedTime = 0;
        metadata = new HashMap<>();
        subject = "";
        dirty = false;
        locked = false;
        pageKey = "";
        hidden = false;
        skipped = false;
        mode = "";
        note = "";
        token = "";
        questions = new ArrayList<>();
        tags = new ArrayList<>();
        pendingId = "";
        lastObjective = "";
    }

    /**
     * Any previous session is discarded, although references already held elsewhere still point to
     * the old object.
     */
    public static QuizSession startNew() {
        if (instance != null) {
            instance = null;
        }
        instance = new QuizSession();
        return instance;
    }

    public static QuizSession getInstance() {
        if (instance == null) {
            instance = new QuizSession();
        }
        return instance;
    }

    public void setTimeRemaining(long timeRemaining) {
        this.timeRemaining = timeRemaining;
    }

    public long getTimeRemaining() {
        return timeRemaining;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getSubject() {
        return subject;
    }

    public void setCourseId(String courseId) {
        this.courseId = courseId;
    }

    public String getCourseId() {
        return courseId;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getMode() {
        return mode;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getNote() {
        return note;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }

    public void setBookJson(JSONObject bookJson) {
        this.bookJson = bookJson;
    }

    public JSONObject getBookJson() {
        return bookJson;
    }

    public void setPendingId(String pendingId) {
        this.pendingId = pendingId;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getStartTime() {
        return startTime;
    }

    /**
     * The given list is stored itself, not copied, so later changes by the caller show up here;
     * setQuestions behaves the same way.
     */
    public void setTags(ArrayList<String> tags) {
        this.tags = tags;
    }

    public ArrayList<String> getTags() {
        return tags;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMetadata(HashMap<String, String> metadata) {
        this.metadata = metadata;
    }

    public HashMap<String, String> getMetadata() {
        return metadata;
    }

    public String getStatus() {
        return status;
    }

    public void setPageKey(String pageKey) {
        this.pageKey = pageKey;
    }

    public String getPageKey() {
        return pageKey;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public boolean isReady() {
        return ready;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * This writes the completed flag read by isCompleted; there is no separate success field.
     */
    public void setSuccess(boolean success) {
        this.completed = success;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setAnswers(JSONObject answers) {
        this.answers = answers;
    }

    /**
     * Returns null when no answers exist yet or the key is absent; a stored value that is not a
     * JSON object makes getJSONObject throw JSONException.
     */
    public JSONObject getAnswer(String key) throws JSONException {
        if (answers == null) {
            return null;
        }
        if (answers.has(key)) {
            return answers.getJSONObject(key);
        } else {
            return null;
        }
    }

    public void setSubmitted(boolean submitted) {
        this.submitted = submitted;
    }

    public boolean isSubmitted() {
        return submitted;
    }

    /**
     * The answers store is created on the first put, and putting an existing key overwrites its
     * object.
     */
    public void putAnswer(String key, JSONObject obj) throws JSONException {
        if (answers == null) {
            answers = new JSONObject();
        }
        answers.put(key, obj);
    }

    public void removeAnswer(String key) {
        if (answers == null) {
            return;
        }
        if (answers.has(key)) {
            answers.remove(key);
        }
    }

    public void setProgressList(ArrayList<ReportResult> progressList) {
        this.progressList = progressList;
    }

    public void setCurrentIndex(int i) {
        this.currentIndex = i;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * progressList must be set before this is called. Example: count 3 of max 5 is open and 5 of 5
     * is closed; an objective with no progress entry counts as open.
     */
    public boolean isObjectiveOpen(String objective) {
        ReportResult match = null;
        for (ReportResult result : progressList) {
            if (result.getObjective().equals(objective)) {
                match = result;
                break;
            }
        }
        return match == null || match.getCount() < match.getMaxCount();
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public void setFinished(boolean finished) {
        this.finished = finished;
    }

    public boolean isFinished() {
        return this.finished;
    }

    /**
     * Runs only while a shared instance exists. It empties this object's question list, which is
     * the same list passed to setQuestions, and nulls answerMap and the shared instance; the other
     * fields are left as they are.
     */
    public void clear() {
        if (instance != null) {
            questions.clear();
            answerMap = null;
            instance = null;
        }
    }

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public boolean isLoaded() {
        return this.loaded;
    }

    public boolean hasProgress() {
        return this.progressList != null && this.progressList.size() > 0;
    }

    /**
     * Missing progress, a null or empty objective, and an objective with no entry are all ignored.
     * There is no bounds check, so the count can drop below zero or rise past the maximum: a count
     * of 2 with plus=false becomes 1.
     */
    public void adjustProgress(String objective, boolean plus) {
        if (!this.hasProgress() || (objective == null || objective.isEmpty())) {
            return;
        }
        ReportResult match = null;
        for (ReportResult result : progressList) {
            if (result.getObjective().equals(objective)) {
                match = result;
                break;
            }
        }
        if (match != null) {
            int a = match.getCount();
            match.setCount(plus ? (a + 1) : (a - 1));
        }
    }

    /**
     * Returns 0 for an objective with no entry. Unlike adjustProgress, it needs progressList to be
     * non-null.
     */
    public int getMaxForObjective(String objective) {
        ReportResult match = null;
        for (ReportResult result : progressList) {
            if (result.getObjective().equals(objective)) {
                match = result;
                break;
            }
        }
        if (match != null) {
            return match.getMaxCount();
        } else {
            return 0;
        }
    }

    /**
     * Matches case-insensitively, unlike the progress lookups, and returns 0 when nothing matches,
     * which is indistinguishable from a match at the first question.
     */
    public int indexOfObjective(String objective) {
        for (int i = 0; i < questions.size(); i++) {
            if (questions.get(i).getObjective().equalsIgnoreCase(objective)) {
                return i;
            }
        }
        return 0;
    }

    public void clearAnswerMap() {
        answerMap = null;
    }

    /**
     * Replaces any earlier map and gives each question id an empty JSONArray; duplicate ids
     * collapse into one key.
     */
    public void initAnswerMap() throws JSONException {
        answerMap = new JSONObject();
        for (int i = 0; i < questions.size(); i++) {
            answerMap.put(questions.get(i).getQuestionId(), new JSONArray());
        }
    }

    /**
     * answerMap must already exist, through initAnswerMap or setAnswerMap.
     */
    public void putAnswerArray(String questionId, JSONArray arrayId) throws JSONException {
        answerMap.put(questionId, arrayId);
    }

    /**
     * Throws JSONException when the question id has no array.
     */
    public JSONArray getAnswerArray(String questionId) throws JSONException {
        return answerMap.getJSONArray(questionId);
    }

    public void setAnswerMap(JSONObject answerMap) {
        this.answerMap = answerMap;
    }

    public JSONObject getAnswerMap() {
        return answerMap;
    }

    public void setQuestions(ArrayList<QuestionEntity> questions) {
        this.questions = questions;
    }

    public void clearQuestions() {
        if (questions != null) {
            questions.clear();
        }
    }

    public int getQuestionCount() {
        if (this.questions != null) {
            return questions.size();
        } else {
            return 0;
        }
    }

    /**
     * Returns null only for a null or empty list; an index out of range still throws.
     */
    public QuestionEntity getQuestionAt(int index) {
        if (questions == null || questions.size() <= 0) {
            return null;
        } else {
            return questions.get(index);
        }
    }

    /**
     * There is no null or range check here, unlike getQuestionAt.
     */
    public String getObjectiveAt(int i) {
        return questions.get(i).getObjective();
    }

    public void setLastObjective(String lastObjective) {
        this.lastObjective = lastObjective;
    }

    public String getLastObjective() {
        return lastObjective;
    }
}
