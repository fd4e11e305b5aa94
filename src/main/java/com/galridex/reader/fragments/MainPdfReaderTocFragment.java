/*
 * Builds the collapsible table of contents for the main PDF reader from metadata that the activity
 * holds. Once the activity is created, TocTask reads that metadata on a background thread and
 * turns it into numbered tree nodes with addNodes and addBranch. It then binds a TocAdapter on the
 * UI thread and tells the activity the TOC is loaded. Depth is counted per load in loadedDepth and
 * copied into the static maxDepth only after a successful load; maxDepth also gates starting the
 * task and is reset to 1 when the view is destroyed.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.spbmacademy.courses.R;

import app.adapters.TocAdapter;

import java.util.HashMap;
import java.util.Map;

import tree.GroupDataSource;
import tree.NodeMap;
import tree.NodeTree;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPdfReaderTocFragment extends Fragment implements TocAdapter.TocListener {

    private TreeViewList treeView;
    private TocAdapter adapter;
    private TocAdapter.TocListener listener;
    /**
     * Shared by all instances because it is static. A load starts only while it is 1, and it is
     * written only in onPostExecute.
     */
    private static int maxDepth = 1;
    /**
     * Written by addBranch on the background thread, so the shared maxDepth changes only on the UI
     * thread.
     */
    private int loadedDepth = 1;
    private MainPdfReaderActivity readerActivity;
    public static ProgressDialog progressDialog;
    public ProgressBar progressBar;
    
    private TocTask tocTask;
    
    /**
     * Pre-incremented before use, so the first root gets id 2; it is not reset between loads.
     */
    long nodeCounter = 1;
    
    private GroupDataSource<Long> treeNodes = null;
    
    private NodeTree<Long> treeHelper = null;
    
    Map<Long, String> nodeLabels = new HashMap<Long, String>();
    
    
	 /**
	  * Adds treeObject's "branch" entries under parent, depth first. Roots start at depth 1.
	  * Example: root 2 with children 3 and 4, where 3 has child 5, yields ids 2, 3, 5, 4 and
	  * loadedDepth 3.
	  */
	 public void addBranch(JSONObject treeObject, long parent, int currentDepth){
		 int depth = currentDepth + 1;
		 if (depth > loadedDepth) loadedDepth = depth;
		 
    	  try {
    		  // A parse error ends this level's loop but keeps the nodes already added.
    		  JSONArray children = new JSONArray(treeObject.getString("branch"));
    		  for (int i = 0; i < children.length(); i++){
    			  JSONObject child = children.getJSONObject(i);
    			  ++nodeCounter;
    			  treeHelper.addChild(parent, nodeCounter);
    			  nodeLabels.put(nodeCounter, child.getString("id") + "#" + child.getString("label"));
    			  if (!child.isNull("branch")) {
    				  addBranch(child, nodeCounter, depth);
    			  }
    		  }
    	  }catch (NumberFormatException e) {
    		  e.printStackTrace();
    	  }catch (JSONException e) {
    		  e.printStackTrace();
    	  }
      }
    
    /**
	 * Get the list of nodes from a JSON string in the format output from the server.
	 * Must be run on a background thread.
	 */
	 public void addNodes(String nodeString) {
	    	
	    	// Failures are printed and leave earlier roots in place. This includes a null
	    	// treeHelper after onDestroyView.
	    	try {
	    	  JSONArray jsonData = new JSONArray(nodeString);
	    	  int count = jsonData.length();
	    	  for (int i = 0; i < count; ++i) {
	    		  long id;
	    		  JSONObject jsonObj = jsonData.getJSONObject(i);
	    		  id = ++nodeCounter;
	    		  
	    		  treeHelper.addNode(id, 0);
	    		  
	    		  nodeLabels.put(nodeCounter, jsonObj.getString("id") + "#" + jsonObj.getString("label"));
	    		  if (!jsonObj.isNull("branch")) {
	    			  addBranch(jsonObj, nodeCounter, 1);
	    		  }
	    		  // Each root is collapsed after its whole subtree has been built.
	    		  treeNodes.collapseChildren(id);
	    	  }
	    	} catch (Exception e) {
	    	  e.printStackTrace();
	    	}
	    }

	@Override
	public void onGroupDeselected(String label) {
		// Deselecting a group only closes the drawer.
		readerActivity.closeDrawer();
	}

	@Override
	public void onGroupSelected(String label) {
		readerActivity.goToSection(label);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.listener = this;
		
		/* Loading the toc */
		
        treeNodes = new NodeMap<Long>();
        treeHelper = new NodeTree<Long>((NodeMap<Long>) treeNodes);
        nodeLabels = new HashMap<Long, String>();
        // Each load measures its own depth from the roots.
        loadedDepth = 1;
        
        // The tree view comes from the activity's layout, not from this fragment's view.
        treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
        treeView.setDivider(null);
                
         /************ Loading the toc *****************/
        
        if(maxDepth == 1) {
        	 // After a deeper tree has loaded, no task starts until onDestroyView resets maxDepth.
        	 tocTask = new TocTask();
            tocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
        }
	        
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Any host that is not a MainPdfReaderActivity throws ClassCastException here.
		readerActivity = (MainPdfReaderActivity) activity;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	View view = inflater.inflate(R.layout.ff_toc_fragment, container, false);
	progressBar = (ProgressBar) view.findViewById(R.id.bs_booktoc_progress_bar);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		progressDialog = null;
		treeNodes  = null;
		treeHelper = null;			
		treeView = null;
		adapter = null;
		nodeLabels = null;
		// The reset lets the next view load again. Cancelling means onPostExecute will not run
		// against the nulled fields.
		maxDepth = 1;
		if(tocTask != null) {
			tocTask.cancel(true);
		}
		super.onDestroyView();
	}
	
	private class TocTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			String jsonData = null;
			
			// The stored string goes straight to addNodes, which expects a top-level JSON array.
			jsonData = readerActivity.loadBookMetadata();
			
			if(jsonData!=null && !jsonData.equals("")) {
				addNodes(jsonData); //To add the tree nodes to the treeHelper
				jsonData = "true";
			}else {
				jsonData = "false";
			}
			return jsonData;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			progressBar.setVisibility(View.GONE);	
			// doInBackground returns only 'true' or 'false', so this branch means data was
			// present.
			if(!result.equals("false")){
				// Publishes this load's depth before the adapter is built with it. Example: nodes
				// two levels below a root give 3.
				maxDepth = loadedDepth;
		        try {
			       
					adapter = new TocAdapter(readerActivity, treeNodes, maxDepth,(HashMap<Long, String>) nodeLabels);
					adapter.setListener(listener);
			        treeView.setAdapter(adapter);
			        
			        treeView.setCollapsible(true);
			        
			        readerActivity.onTocLoaded();
				
		        } catch (Exception e) {
					// A failure while binding shows the same toast as a missing TOC.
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
			progressBar.setVisibility(View.VISIBLE);
		}
		
	}

}
