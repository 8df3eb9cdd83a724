/*
 * Downloads one test result's artifacts from the portal into the current report's Screenshots
 * folder. It reads the artifact listing as a JSON object whose keys are file names, then fetches
 * each .png and the recording one request at a time over one client.
 */
package QualaNo;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

import setup.TestBase;

public class SaveScreenshots extends TestBase {

	/**
	 * Saves the result's screenshots under their own names, and its recording video.webm as
	 * video<index>.webm, in the report's Screenshots folder.
	 */
	public static void getScreenshots(String result_id, int index) throws IOException {

		HttpClient restClient = new DefaultHttpClient();
		// result_id is appended with no separator, so it must start with a slash: "/j/0" gives
		// .../api/v1/result/j/0/artifacts/.
		String artifacts = getPropertyValue("portal_url")+"/api/v1/result"+result_id+"/artifacts/";

		JSONObject names = new JSONObject(EntityUtils.toString(restClient.execute(new HttpGet(artifacts)).getEntity()));
		for (String name : names.keySet()) {
			// For index 2, video.webm is saved as video2.webm, and every other name is kept as is.
			String target = name.equals("video.webm") ? "video"+index+".webm" : name;
			if (name.endsWith(".png") || name.equals("video.webm")) {
				byte[] body = EntityUtils.toByteArray(restClient.execute(new HttpGet(artifacts+name)).getEntity());
				FileUtils.writeByteArrayToFile(new File("ReportGenerator/"+reportFolder+"/Screenshots/"+target), body);
			}
		}
		restClient.getConnectionManager().shutdown();
	}
}
