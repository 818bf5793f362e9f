/*
 * Reports app installs that came through an ad join. On a package-added broadcast the receiver
 * hands the context and package name to an AsyncTask. The task looks up a stored join history for
 * that package, posts its fields as JSON to the mobile base URL plus /completeInstall, and marks
 * the history completed when the server answers success. Packages with no stored history are
 * ignored.
 */
package com.jaltabex.ad.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.jaltabex.ad.android.dto.HttpResultDto;
import com.jaltabex.ad.android.entity.AdJoinHistory;
import com.jaltabex.ad.android.service.AdJoinHistoryService;
import com.jaltabex.ad.android.utils.HttpUtils;
import com.jaltabex.ad.android.utils.JaltabexAdUtils;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class InstallCheckReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Stays empty when the intent has no data URI, and the empty string then goes to the
		// history lookup as the package name.
		String packageName = "";
		if (intent.getData() != null) {
			packageName = intent.getData().getSchemeSpecificPart();
		}
		
		// Only package-added broadcasts start a check; any other action falls through with nothing
		// done.
		if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
			BackgroundDto dto = new BackgroundDto();
			dto.setContext(context);
			dto.setPackageName(packageName);
			
			InstallAdCompleteChecker checker = new InstallAdCompleteChecker();
			// The history lookup and the HTTP request run on the AsyncTask's background thread,
			// not in onReceive.
			checker.execute(dto);
			

		}
	}
	
	private class InstallAdCompleteChecker extends AsyncTask<BackgroundDto, Void, Void> {

		@Override
		protected Void doInBackground(BackgroundDto... params) {
			if (params == null || params.length <= 0) {
				return null;
			}
			
			BackgroundDto dto = params[0];
			Context context = dto.getContext();
			AdJoinHistoryService adJoinHistoryService = AdJoinHistoryService.getInstance(context);
			AdJoinHistory adJoinHistory = adJoinHistoryService.findByPackageName(dto.getPackageName());
			// Returning here means installs of packages never recorded by an ad join send no
			// request.
			if (adJoinHistory == null) {
				return null;
			}
			
			context.getSharedPreferences("baseInfo", Context.MODE_PRIVATE);
			
			String baseUrl = JaltabexAdUtils.getJaltabexMobileBaseUrl(context);
			
			StringBuffer sbUrl = new StringBuffer(baseUrl);
						
			JSONObject jsonObj = new JSONObject();					
			
			sbUrl.append("/completeInstall");
			try {
				// Each key is added once to a fresh object, so accumulate acts like a plain put
				// here.
				jsonObj.accumulate("rid", adJoinHistory.rid);
				jsonObj.accumulate("packageName", adJoinHistory.packageName);
				
				jsonObj.accumulate("userId", adJoinHistory.userId);
				jsonObj.accumulate("jaltabexUserId", adJoinHistory.jaltabexUserId);
				jsonObj.accumulate("gender", adJoinHistory.gender);
				jsonObj.accumulate("age", adJoinHistory.age);				
								
				jsonObj.accumulate("ipAddress", adJoinHistory.ipAddress);
				jsonObj.accumulate("adid", adJoinHistory.adid);
				jsonObj.accumulate("ga", adJoinHistory.ga);
				jsonObj.accumulate("modelName", adJoinHistory.modelName);
				jsonObj.accumulate("osVersion", adJoinHistory.osVersion);
				jsonObj.accumulate("carrier", adJoinHistory.carrier);
				jsonObj.accumulate("widevineId", adJoinHistory.widevineId);
				jsonObj.accumulate("levelInfo", adJoinHistory.levelInfo);
				
				
				Log.e("JALTABEX_AD", "complete request: " + jsonObj.toString());
				
				HttpResultDto resultDto = HttpUtils.postRequest(new URL(sbUrl.toString()), jsonObj.toString());
				// Only an HTTP 200 whose body holds resp.success set to true marks the record
				// completed; any other status, or a false or missing flag, leaves it untouched.
				if (resultDto.getResponseCode() == HttpURLConnection.HTTP_OK) {
					JSONObject jsonResp = new JSONObject(resultDto.getResponse());
					JSONObject jsonRslt = jsonResp.getJSONObject("resp");
					if (jsonRslt.has("success") && jsonRslt.getBoolean("success")) {
						adJoinHistoryService.updateCompleted(adJoinHistory.rid);
					}
				}
				
			} catch(Exception ex) {
				// Failures from building the URL, sending the request or parsing the JSON response
				// are logged here, and the record stays uncompleted.
				ex.printStackTrace();
				Log.e("JALTABEX_AD", ex.getMessage());
			}					
			
			return null;
		}
		
	}
	
	/**
	 * Bundles the broadcast's context and package name, because the task receives its input as a
	 * single parameter type.
	 */
	private static class BackgroundDto {
		private Context context;
		private String packageName;
		
		public void setContext(Context context) {
			this.context = context;
		}
		public Context getContext() {
			return this.context;
		}
		
		public void setPackageName(String packageName) {
			this.packageName = packageName;
		}
		public String getPackageName() {
			return this.packageName;
		}
		
	}

}
