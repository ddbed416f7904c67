/*
 * Support-library fragment base that supplies leveled logging helpers tagged with the subclass's
 * getLogTag and logs each lifecycle callback, from attach through detach, before passing it on to
 * the superclass. Subclasses only have to provide the tag.
 */
package si.beldevio.mbFragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

public abstract class MBSupportAbstractFragment extends Fragment{
	
	/**
	 * Called by every helper, including from onAttach, so it must not rely on state set later in
	 * the lifecycle.
	 */
	public abstract String getLogTag();
	
	public void logv(String log_mex){
		Log.v(getLogTag(), log_mex);
	}
	
	public void logi(String log_mex){
		Log.i(getLogTag(), log_mex);
	}
	
	public void logw(String log_mex){
		Log.w(getLogTag(), log_mex);
	}
	
	public void loge(String log_mex){
		Log.e(getLogTag(), log_mex);
	}
	
	public void wtf(String log_mex){
		Log.wtf(getLogTag(), log_mex);
	}
	
	/**
	 * Each override logs first and then calls super, so the message comes before the framework's
	 * own work for that step.
	 */
	@Override
	public void onAttach(Activity activity) {
		logv("on attach");
		super.onAttach(activity);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		logv("on create");
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		logv("on activity created");
		
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		logv("On start");
		
		super.onStart();
	}
	
	@Override
	public void onResume() {
		logv("On resume");
		
		super.onResume();
	}
	
	@Override
	public void onPause() {
		logv("On pause");
		
		super.onPause();
	}
	
	@Override
	public void onStop() {
		logv("On stop");
		
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		logv("On destroy view");
		
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
		logv("On destroy");
		
		super.onDestroy();
	}
	
	@Override
	public void onDetach() {
		logv("On detach");
		
		super.onDetach();
	}
}
