/*
 * Turns a finished portal job into report entries: it fetches the job's results list, and for each
 * result saves its screenshots, downloads its stdout.log, logs each tagged line as a pass, fail or
 * info entry on the inherited ExtentTest, and attaches that result's recording. It reads the
 * static test, extent and reportFolder that TestBase.executeSuite and runTest set, so both must
 * have run first. Any exception is printed and stops work on the remaining results, and both
 * clients are shut down either way.
 */
package QualaNo;

import com.relevantcodes.extentreports.LogStatus;

import java.io.File;
import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import setup.TestBase;

public class testreport3 extends TestBase {
	
	public static String commitSha;

	public static void createReport(String job_id) throws IOException{
		
		String result_id = "";
		
		HttpResponse response = null;
		HttpResponse response1 = null;
		
		// One client serves the results list and the other serves every per-result log download.
		HttpClient restClient = new DefaultHttpClient(); 
		HttpClient restClient1 = new DefaultHttpClient();
		
		HttpGet httpGet = new HttpGet(getPropertyValue("portal_url")+"/api/v1/jobs"+job_id+"/results");
		httpGet.setHeader("Content-Type", "application/json");
		  
		 try{
		  response = restClient.execute(httpGet);
		 
		  HttpEntity entity = response.getEntity();
		  
		  String result = EntityUtils.toString(entity);
		  
		  // The body must be a JSON array; any other body throws here, and the catch leaves the
		  // report without entries for this job.
		  JSONArray resultJson = new JSONArray(result);
						
		  System.out.println("resultJson======"+resultJson.length());
					
		  
		  // The index i also names the recording video<i>.webm, so the order of the results array
		  // decides which video goes with which result.
		  for(int i=0;i<resultJson.length();i++){
		  JSONObject jobResult = resultJson.getJSONObject(i);
		  
		   result_id = jobResult.getString("result_id");
		  SaveScreenshots.getScreenshots(result_id, i);
		  
		  HttpGet httpGet1 = new HttpGet(getPropertyValue("portal_url")+"/api/v1/result"+result_id+"/artifacts/stdout.log");
		  httpGet1.setHeader("Content-Type", "application/json");
		   
		  response1 = restClient1.execute(httpGet1);
		  
		  HttpEntity entity1 = response1.getEntity();
		  
		  // Reading the whole body consumes the entity, which frees restClient1's connection for
		  // the next result's request.
		  String result1 = EntityUtils.toString(entity1);
		  
		  String[] lines = result1.split("\n");
		  
		  // each log line carries a 34-character prefix that is skipped; a shorter line has no message
		  for (String line : lines){
			  if(line.length() < 34)
				  continue;
			  extent.setTestRunnerOutput(line.substring(34,line.length()));
			  // Tags are tried as Pass, then Fail, then Info, so a line holding two tags is logged
			  // under the first one; untagged lines reach only the runner output.
			  if(line.substring(34,line.length()).contains("Pass/ ")){
				// Text before "screenshot :" is the message and text after it is a file name under
				// Screenshots. For example, "Pass/ Home ok screenshot :a.png" logs "Home ok" with
				// a.png. A line with "screenshot" but no "screenshot :" is logged whole.
				if(line.substring(34,line.length()).contains("screenshot :"))
					test.log(LogStatus.PASS, line.substring(34,line.length()).replaceFirst("Pass/ ", "").split("screenshot :")[0].trim(),test.addScreenCapture(new File("ReportGenerator/"+reportFolder+"/Screenshots/"+line.substring(34,line.length()).replaceFirst("Pass/ ","").split("screenshot :")[1]).getAbsolutePath()));
				else
					test.log(LogStatus.PASS, line.substring(34,line.length()).replaceFirst("Pass/ ",""),"");
				
				} else if(line.substring(34,line.length()).contains("Fail/ ")) {
				// Same split as the pass branch, logged as FAIL.
				if(line.substring(34,line.length()).contains("screenshot :"))
					test.log(LogStatus.FAIL, line.substring(34,line.length()).replaceFirst("Fail/ ", "").split("screenshot :")[0].trim(),test.addScreenCapture(new File("ReportGenerator/"+reportFolder+"/Screenshots/"+line.substring(34,line.length()).replaceFirst("Fail/ ","").split("screenshot :")[1]).getAbsolutePath()));
				else
					test.log(LogStatus.FAIL, line.substring(34,line.length()).replaceFirst("Fail/ ",""),"");
				
				} else if(line.substring(34,line.length()).contains("Info/ ")){
				if(line.substring(34,line.length()).contains("screenshot :"))
					test.log(LogStatus.INFO, line.substring(34,line.length()).replaceFirst("Info/ ", "").split("screenshot :")[0].trim(),test.addScreenCapture(new File("ReportGenerator/"+reportFolder+"/Screenshots/"+line.substring(34,line.length()).replaceFirst("Info/ ","").split("screenshot :")[1]).getAbsolutePath()));
				else
					test.log(LogStatus.INFO, line.substring(34,line.length()).replaceFirst("Info/ ", ""),"");
				}
		  }
		  
		 // Runs once per result, after all of that result's log lines.
		 test.log(LogStatus.INFO, "Execution Recording below: "+test.addScreencast(new File("ReportGenerator/"+reportFolder+"/Screenshots/video"+i+".webm").getAbsolutePath()));
		  }
			 
		 } catch(Exception e) {
			 System.out.println(e);
	 	}
		 restClient.getConnectionManager().shutdown();
		 restClient1.getConnectionManager().shutdown();
	}
	 
}
