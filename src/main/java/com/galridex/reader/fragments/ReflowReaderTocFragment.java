/*
 * Loads a book's table of contents on a background AsyncTask, either from the activity's local
 * JSON or from the "/books/{id}/toc" endpoint. It parses the entries into a tree of Long node ids
 * with "id#label" titles and binds a TocGroupAdapter to the tree view. The lifecycle runs in
 * order: onAttach stores the host activity, onCreateView finds the progress bar, onActivityCreated
 * builds an empty tree and starts the task, and onDestroyView cancels the task and drops the tree.
 * The static tocDepth is shared by all instances. Loading starts only while it is 1; parsing
 * raises it, and onDestroyView resets it. Taps in the tree are forwarded to ReflowReaderActivity.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.spbmacademy.courses.R;

import app.adapters.TocGroupAdapter;

import common.AppUtils;

import api.client.ApiClient;
import api.client.ApiResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tree.NodeMap;
import tree.NodeTree;
import tree.GroupDataSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowReaderTocFragment extends Fragment implements TocGroupAdapter.TocActionListener {

    private ReflowReaderActivity readerActivity;
    private TocGroupAdapter treeAdapter;

    /**
     * Handed to the adapter, which shares this set for its expand/collapse state.
     */
    private final Set<Long> expandedNodeIds = new HashSet<Long>();
    /**
     * Counts tree levels. A top-level entry with no branch leaves it at 1, and each nesting step
     * below it adds one.
     */
    private static int tocDepth = 1;

    public ProgressBar progressBar;

    /**
     * The next id is produced by incrementing first, so the first node gets 2. The counter is
     * never reset in this class, so ids keep growing if parsing runs again on the same instance.
     */
    long nodeCounter = 1;
    private GroupDataSource<Long> nodeStore = null;
    private NodeTree<Long> nodeTree = null;

    private LoadTocTask loadTask;

    private TocGroupAdapter.TocActionListener treeListener;

    private TreeViewList tocTreeView;

    /**
     * Reassigned in onActivityCreated. onPostExecute casts it to HashMap, so it must stay a
     * HashMap.
     */
    Map<Long, String> nodeTitles = new HashMap<Long, String>();

    private ArrayList<String> tocTitles = new ArrayList<String>();

    /**
     * Written by parseToc on the background thread. An empty title list after an exception marks
     * the whole load as failed.
     */
    private volatile boolean tocParseFailed = false;

    /**
     * Adds each child of obj under parent id, depth-first. A subtree's ids are therefore
     * consecutive. For example, root A (id 2) with children B and D, where B has child C, gives
     * B=3, C=4, D=5 and raises tocDepth to 3.
     */
    public void addBranchNodes(JSONObject obj, long id, int level) {
        int coordinatePosition = level + 1;
        if (coordinatePosition > tocDepth) {
            tocDepth = coordinatePosition;
        }

        try {

            // "branch" is read as a string and parsed again as an array. A JSONException here or
            // inside the loop skips the remaining siblings at this level, but nodes already added
            // stay in the tree.
            JSONArray children = new JSONArray(obj.getString("branch"));

            for (int i = 0; i < children.length(); i++) {


                JSONObject subNode = children.getJSONObject(i);

                nodeCounter = nodeCounter + 1;
                nodeTree.addChild(id, nodeCounter);
                nodeTitles.put(nodeCounter, subNode.getString("id") + "#" + subNode.getString("label"));


                if (!subNode.isNull("branch")) {
                    addBranchNodes(subNode, nodeCounter, coordinatePosition);
                }


            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * A local TOC is a bare array, while a remote one is an object with a "toc" array. Only
     * top-level titles go into tocTitles, which the activity receives. Every node's title goes
     * into nodeTitles.
     */
    public void parseToc(String tocJSONString) {

        JSONArray resposneToc = null;
        try {
            if (ReflowReaderActivity.isLocalToc) {
                resposneToc = new JSONArray(tocJSONString);
            } else {
                JSONObject obj = new JSONObject(tocJSONString);
                resposneToc = obj.getJSONArray("toc");
            }
            for (int i = 0; i < resposneToc.length(); i++) {
                JSONObject keys = resposneToc.getJSONObject(i);
                // Keep the top-level id, the recursion below advances nodeCounter
                long rootId = nodeCounter + 1;
                nodeCounter = rootId;
                nodeTree.addNode(rootId, 0);
                tocTitles.add(keys.getString("id") + "#" + keys.getString("label"));
                nodeTitles.put(nodeCounter, keys.getString("id") + "#" + keys.getString("label"));
                if (!keys.isNull("branch")) {
                    addBranchNodes(keys, nodeCounter, 1);
                }
                // Each top-level entry starts collapsed once its whole subtree has been added.
                this.nodeStore.collapseChildren(rootId);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure after at least one top-level entry still counts as success, so a partial
            // TOC is shown.
            tocParseFailed = tocTitles.isEmpty();
        }

    }

    @Override
    public void onTocItemClick(String chapterPath) {
        readerActivity.openChapter(chapterPath);
    }

    @Override
    public void onGroupSelected(String fragmentItemId) {
        readerActivity.hideToc();

        readerActivity.selectGroup(fragmentItemId);
    }

    @Override
    public boolean isVisited(String data) {
        return readerActivity.isChapterVisited(data);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.treeListener = this;
        nodeStore = new NodeMap<Long>();
        nodeTree = new NodeTree<Long>(nodeStore);
        nodeTitles = new HashMap<Long, String>();

        tocTreeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
        tocTreeView.setDivider(null);

        // The book id from the intent extras becomes bookArgs[0] for the remote request. Loading
        // is skipped if tocDepth has not been reset to 1 since an earlier parse.
        if (tocDepth == 1) {
            tocTitles.clear();
            (loadTask = new LoadTocTask()).execute(this.getActivity().getIntent().getExtras().getString("BOOK_ID_EXIST"));
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.readerActivity = ((ReflowReaderActivity) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.ff_toc_fragment, container, false);

        progressBar = (ProgressBar) view.findViewById(R.id.bs_booktoc_progress_bar);

        return view;

    }

    @Override
    public void onDestroyView() {
        if (loadTask != null) {
            // Cancelling prevents onPostExecute from running, so the adapter is never bound to the
            // views nulled below.
            loadTask.cancel(true);
        }
        nodeStore = null;
        nodeTree = null;
        tocTreeView = null;
        treeAdapter = null;
        nodeTitles = null;
        tocDepth = 1;
        super.onDestroyView();
    }

    private class LoadTocTask extends AsyncTask<String, Void, String> {


        @Override
        protected String doInBackground(String... bookArgs) {

            String resultToParse = null;
            if (ReflowReaderActivity.isLocalToc) {
                resultToParse = readerActivity.getTocJson();
            } else {
                // If ApiClient.get throws, this placeholder response is what the status check
                // below examines.
                ApiResponse response = new ApiResponse("", AppUtils.defaultResponseCode);
                HashMap<String, String> params = new HashMap<String, String>();
                try {
                    response = ApiClient.get("/books/" + bookArgs[0] + "/toc", params);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }


                if (response.getStatusCode() != 200) {
                    return "false";
                }

                resultToParse = response.getBody();

                // The session-mismatch body is returned unchanged, so onPostExecute can end the
                // session instead of showing a generic error.
                if (resultToParse.trim().equals("Auth token do not match")) {
                    return resultToParse;
                }
            }
            if (null != resultToParse && !resultToParse.isEmpty()) {
                tocParseFailed = false;
                parseToc(resultToParse);
                // The task reports only "true", "false" or the session-mismatch text, and
                // onPostExecute branches on exactly these three.
                return tocParseFailed ? "false" : "true";

            } else {
                return "false";
            }
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            // The progress bar is hidden for every result, including failures.
            progressBar.setVisibility(View.GONE);
            if (result.equals("Auth token do not match")) {
                cancel(true);
                AppUtils.handleSessionExpired(readerActivity);
                readerActivity.finish();
            } else if (result.equals("true")) {
                try {
                    // tocDepth tells the adapter how many levels the tree has. nodeTitles supplies
                    // the label for each node id.
                    treeAdapter = new TocGroupAdapter(readerActivity, expandedNodeIds, nodeStore,
                            tocDepth, (HashMap<Long, String>) nodeTitles, "reflow");
                    treeAdapter.setListener(treeListener);
                    tocTreeView.setAdapter(treeAdapter);
                    tocTreeView.setCollapsible(true);

                    readerActivity.setTocTitles(tocTitles);

                    readerActivity.onTocLoaded();

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(readerActivity, readerActivity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(readerActivity, readerActivity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before doInBackground, so progressBar must already be set by
            // onCreateView.
            progressBar.setVisibility(View.VISIBLE);
        }
    }


}
