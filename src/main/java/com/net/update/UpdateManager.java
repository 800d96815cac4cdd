/*
 * Starts an update download by building a fresh UpdateTask on every call, since an AsyncTask may
 * be executed only once. The update URL goes to the task, and any exception thrown while starting
 * it is only printed.
 */
package com.net.update;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;

public class UpdateManager {
	
	private Activity mainActivity;
	public UpdateManager(Activity activity){
		mainActivity = activity;		
	}		
	
	public void checkUpdateInfo(String updateXmlUrlString, ProgressBar progress, View view){				
	        try 
	        {     	         	       
				UpdateTask updateTask=new UpdateTask(mainActivity,progress,view);
	        	updateTask.execute(updateXmlUrlString);		        
	        } catch (Exception e) {
	            e.printStackTrace();
	        }
	    }	
}
