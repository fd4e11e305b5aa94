/*
 * Builds a collapsible table of contents for the PDF reader and shows it in the activity's tree
 * view. For a preview, DescriptionTask first fetches the book description and stores product info
 * and sample section ids on the activity, and only on success starts TocTask; otherwise TocTask
 * starts right away. TocTask takes the TOC from stored metadata for a full book and from the
 * server for a preview. It builds numbered tree nodes through addNodes and addBranch on a
 * background thread, then binds a TocGroupAdapter on the UI thread. The static maxDepth records
 * the deepest level and gates starting a load.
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

import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.spbmacademy.courses.R;

import app.adapters.TocGroupAdapter;

import app.common.SessionUtility;
import common.AppUtils;

import api.client.ApiClient;
import api.client.ApiResponse;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tree.GroupDataSource;
import tree.NodeMap;
import tree.NodeTree;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfReaderTocFragment extends Fragment implements TocGroupAdapter.TocActionListener {

	private SessionUtility userSession;
	private String country;
	
    private TreeViewList treeView;
    private TocGroupAdapter adapter;
    private TocGroupAdapter.TocActionListener listener;
    /**
     * Passed to the adapter as is; this fragment never adds to it.
     */
    private final Set<Long> expandedIds = new HashSet<Long>();
    /**
     * Deepest level seen, with roots counted as 1. It is static and shared by all instances, and
     * loadToc starts a load only while it is still 1.
     */
    private static int maxDepth = 1;
    private PdfReaderActivity readerActivity;
    public static ProgressDialog progressDialog;
    public ProgressBar progressBar;
    
    private TocTask tocTask;
    private DescriptionTask descriptionTask;
    
    /**
     * Pre-incremented before each use, so ids start at 2 and keep rising across loads on one
     * instance.
     */
    long nodeCounter = 1;
    
    private GroupDataSource<Long> treeNodes = null;
    
    private NodeTree<Long> treeHelper = null;
    
    /**
     * Maps a node id to the entry's id and label joined by '#'. It must stay a HashMap, because
     * TocTask casts it for the adapter.
     */
    Map<Long, String> nodeLabels = new HashMap<Long, String>();
    
    /**
     * Starts TocTask with the BOOK_ID_EXIST extra. Once a tree deeper than one level has loaded,
     * calls do nothing until onDestroyView resets maxDepth.
     */
    private void loadToc() {
		/************ Loading the toc *****************/
		 if(maxDepth == 1) {
		 	tocTask = new TocTask();
		 	tocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
		 }
    }
   
    /**
     * Adds treeObject's 'branch' entries under parent, depth first. Example: root 2 with children
     * 3 and 4, where 3 has child 5, numbers them 3, 5, 4 and sets maxDepth to 3.
     */
    public void addBranch(JSONObject treeObject, long parent, int currentDepth){
		 int depth = currentDepth + 1;
		 // A cancelled task is skipped, so it cannot raise maxDepth after onDestroyView has reset
		 // it.
		 if (depth > maxDepth && (tocTask == null || !tocTask.isCancelled())) maxDepth = depth;
		 
    	  try {
    		  // The branch is re-parsed from its string form. A parse error ends this level's loop
    		  // but keeps the nodes already added.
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
    	
    	// Failures are printed and leave earlier roots in place. This includes a null treeHelper
    	// after onDestroyView, thrown from inside addBranch.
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
    		  // The root is collapsed only once its subtree is complete.
    		  treeNodes.collapseChildren(id);
    	  }
    	} catch (Exception e) {
    	  e.printStackTrace();
    	}
    }


	@Override
	public void onTocItemClick(String ref) {
		// An item click only closes the drawer; navigation goes through onGroupSelected.
		readerActivity.closeDrawer();
	}
	
	@Override
	public void onGroupSelected(String selected){
		readerActivity.goToSection(selected);
	}
	
	@Override
	public boolean isVisited(String item) {
		// The adapter asks the activity whether a section has been visited.
		return readerActivity.isSectionVisited(item);
	}


	@SuppressWarnings("unchecked")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The fragment acts as its own adapter listener; TocTask hands this field to the adapter.
		this.listener = this;
		
		/* Loading the toc */
		
		userSession = SessionUtility.getInstance(readerActivity);
		
		// When no country is set, it stays null and DescriptionTask leaves it out of the request.
		if(userSession.isCountrySet())
			country = userSession.getCountry();
		
        // New structures are needed for each view because onDestroyView nulls them. treeHelper
        // fills treeNodes, which the adapter later reads.
        treeNodes = new NodeMap<Long>();
        treeHelper = new NodeTree<Long>((NodeMap<Long>) treeNodes);
        nodeLabels = new HashMap<Long, String>();
        
        // The tree view is looked up in the activity's layout, not in this fragment's view.
        treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
        treeView.setDivider(null);
                
        // A preview loads its description first; DescriptionTask calls loadToc only when that
        // succeeds.
        if(PdfReaderActivity.isPreview) {
	        descriptionTask = new DescriptionTask();
	        descriptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        	loadToc();
        }
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		// Any host that is not a PdfReaderActivity throws ClassCastException here.
		readerActivity = (PdfReaderActivity) activity;
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.ff_toc_fragment, container, false);
		// TocTask shows this bar in onPreExecute and hides it in onPostExecute.
		progressBar = (ProgressBar) view.findViewById(R.id.bs_booktoc_progress_bar);
		return view;
	}
	
	@Override
	public void onDestroyView() {

		progressDialog = null;
	
		// An addNodes call still running after this hits an exception, which it catches.
		treeNodes  = null;
		treeHelper = null;			
		treeView = null;
		adapter = null;
		nodeLabels = null;
	
		// Cancelled tasks get onCancelled instead of onPostExecute, so they never touch the nulled
		// fields.
		if(descriptionTask != null) {
			descriptionTask.cancel(true);
		}
		if(tocTask != null) {
			tocTask.cancel(true);
		}
		
		// This is reset after the tasks are cancelled, so a cancelled addBranch cannot raise it
		// again. The next loadToc can then start.
		maxDepth = 1;
		super.onDestroyView();
	}
	
	/**
	 * Fetches the preview's description in the background. It returns 'true' on success, and
	 * 'no_data' on a non-200 status, a failed request or bad JSON.
	 */
	private class DescriptionTask extends AsyncTask<Void, Void, String>{

		@Override
		protected String doInBackground(Void... arg0) {
			
			// If the request throws, the status check sees this placeholder.
			ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_STATUS);
			Map<String, String> params = new HashMap<String, String>();
			params.put("detailed", "true");

			if(country != null) {
				params.put("country", country);
			}
			
			// The description is looked up by the BOOK_WEB_URL extra, URL-encoded into the path.
			String bookId = getActivity().getIntent().getStringExtra("BOOK_WEB_URL");
			
            try {
				apiResponse = ApiClient.get("books/description/" + URLEncoder.encode(bookId, "UTF-8"), params);		
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 
            
            if(apiResponse.getStatusCode() == 200) {
            	try {
            		// Only the first entry of 'data' is used.
            		JSONObject description = new JSONObject(apiResponse.getResponseBody()).getJSONArray("data").getJSONObject(0);
            		readerActivity.setProductInfo(AppUtils.getProductInfo(description, "eBooks", country));
					readerActivity.setSampleSectionIds(description.getJSONArray("sampleSectionIds"));
            		return "true";
				} catch (JSONException e) {
					e.printStackTrace();
				}
            } 
			return "no_data";
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Only success goes on to load the TOC; any other result shows a short error toast.
			if(result.equals("true")) {
				loadToc();
			} else {
				Toast.makeText(readerActivity, readerActivity.getResources().getString(R.string.somethingwentwrong), Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * doInBackground returns 'true' or 'false'. It passes the auth-mismatch text through unchanged
	 * so that onPostExecute can log out.
	 */
	private class TocTask extends AsyncTask<String, Void, String>{

		@Override
		protected String doInBackground(String... params) {
			String jsonData = null;
			// A full book hands its stored metadata straight to addNodes; only a preview asks the
			// server.
			if(!PdfReaderActivity.isPreview) {
				jsonData = readerActivity.loadBookMetadata();
			} else {

				ApiResponse apiResponse = new ApiResponse("", AppUtils.DEFAULT_STATUS);
				Map<String, String> localParams = new HashMap<String, String>();
				
				try {
					// params[0] is the BOOK_ID_EXIST extra passed by loadToc.
					apiResponse = ApiClient.get("/books/"+params[0]+"/toc", localParams);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if(apiResponse.getStatusCode() == 200) {
					jsonData = apiResponse.getResponseBody();
					// A body of exactly this text, after trimming, is returned without parsing.
					if(jsonData.trim().equals("Auth token do not match")) {
						return jsonData;
					}
					try {
						// Only the "toc" array reaches addNodes. If parsing fails, jsonData keeps
						// the raw body, unless that body is an object.
						JSONArray chaptedIds = new JSONObject(jsonData).getJSONArray("chapterIds");
						readerActivity.setChapterIds(chaptedIds);
						jsonData = new JSONObject(apiResponse.getResponseBody()).getJSONArray("toc").toString();
					} catch (JSONException e) {
						e.printStackTrace();
						if(jsonData.trim().startsWith("{")) {
							jsonData = null;
						}
					}
				}
			}
			// Null or empty data yields 'false'. A non-empty string that builds no nodes still
			// yields 'true', giving an empty tree.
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
			if(result.equals("Auth token do not match")) {
				// cancel(true) marks the task cancelled before logout closes the reader.
				cancel(true);
				AppUtils.logout(readerActivity);
				readerActivity.finish();
			} else if(result.equals("true")){
		        try {
			       
					// The adapter gets the static maxDepth raised by addBranch and the treeNodes
					// map that addNodes filled.
					adapter = new TocGroupAdapter(readerActivity, expandedIds, treeNodes, maxDepth, (HashMap<Long, String>) nodeLabels, "pdf");
					adapter.setListener(listener);
			        treeView.setAdapter(adapter);
			        
			        treeView.setCollapsible(true);
				
			        readerActivity.onTocLoaded();
		        } catch (Exception e) {
		        	// A failure while binding is printed and reported with the same toast as a
		        	// failed load.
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
