/*
 * Runs a portal-driven test job through one shared browser and one Extent report. executeSuite,
 * run by TestNG before the tests, creates a time-stamped report folder, commits and pushes the
 * local test project through gitpush, starts the configured browser and opens the portal. runTest
 * picks the branch, tests and remote in the page, submits jobs over the portal's REST API, waits
 * for them to finish and has testreport3.createReport log their results; afterTest quits the
 * browser. Settings come from data.properties, which is re-read on every getPropertyValue call.
 * The static fields carry state between these steps, so executeSuite must run before runTest and
 * before the helpers that log to test.
 */
package setup;

import QualaNo.testreport3;

import com.mop.qa.testrunner.TestRunner;
import com.relevantcodes.extentreports.ExtentReports;
import com.relevantcodes.extentreports.ExtentTest;
import com.relevantcodes.extentreports.LogStatus;

import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openqa.selenium.By;
import org.openqa.selenium.JavascriptExecutor;
import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;
import org.openqa.selenium.firefox.FirefoxDriver;
import org.openqa.selenium.ie.InternetExplorerDriver;
import org.openqa.selenium.remote.DesiredCapabilities;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.Select;
import org.openqa.selenium.support.ui.WebDriverWait;
import org.testng.annotations.AfterTest;
import org.testng.annotations.BeforeTest;

public class TestBase {

	/**
	 * With a browser value other than chrome, firefox or IE this stays null, and the timeout setup
	 * in executeSuite throws into its catch.
	 */
	public static WebDriver driver;
	public static WebDriverWait wait;
	public static String browser;
	public String fireFoxDriverPath = null;
	public String IEDriverPath = null;
	/**
	 * Set once per executeSuite to "HtmlReport_" plus the start time to the second; the report,
	 * screenshots and recordings all go under ReportGenerator/<reportFolder>.
	 */
	public static String reportFolder;
	/**
	 * Set by runTest from the selected branch and sent as test_pack_revision by clickRun and
	 * clickRun_nbc, so it must be set before either is called.
	 */
	public static String commitSha;
	/**
	 * Holds the last ExtentTest started in runTest; every log call in this class and in
	 * testreport3 writes to it.
	 */
	public static ExtentTest test;
	public static ExtentReports extent;
	
	@BeforeTest
	public void executeSuite(){
		try{
			
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
			Date now = new Date();
			reportFolder = "HtmlReport_"+dateFormat.format(now);
			String reportPath = new File("ReportGenerator/" + reportFolder+"/"+"TestReport.html").getPath();
			// The true argument makes ExtentReports replace any existing file at reportPath.
			extent = new ExtentReports(reportPath,true);
			extent.addSystemInfo("Selenium Version", "2.46");
			extent.addSystemInfo("Environment", "Production");
			extent.assignProject("STBT-ROKU");
			extent.loadConfig(new File("extent-config.xml"));
			
			System.out.println("Committing changes to Git server");
			extent.setTestRunnerOutput("Committing changes to Git server");
			// Runs before the browser starts; a commit error thrown from here skips browser setup
			// entirely and lands in the catch below.
			gitpush.pushtoRemote();
			extent.setTestRunnerOutput("Committed changes to Git server");
			System.out.println("Opening browser");
			extent.setTestRunnerOutput("Opening browser");
			browser = getPropertyValue("browser");			
			if (browser.equalsIgnoreCase("chrome")) {
				// The driver binary is given by a relative name, so chromedriver.exe must sit in
				// the working directory.
				System.setProperty("webdriver.chrome.driver",
						("chromedriver.exe"));
				ChromeOptions caps = new ChromeOptions();
				caps.addArguments("--disable-extensions");
				caps.addArguments("--test-type");
				caps.addArguments("start-maximized");
				caps.addArguments("--no-sandbox");
				driver = new ChromeDriver(caps);
			}
			else if (browser.equalsIgnoreCase("firefox")) {
				fireFoxDriverPath = getPropertyValue("fireFoxDriverPath");
				System.setProperty("webdriver.gecko.driver", fireFoxDriverPath);
				driver = new FirefoxDriver();
				driver.manage().window().maximize();
					 				
			}
			else if(browser.equalsIgnoreCase("IE")) {
					
				DesiredCapabilities ieCaps = DesiredCapabilities.internetExplorer();
				ieCaps.setCapability("ie.ensureCleanSession", true);
				ieCaps.setCapability("ignoreProtectedModeSettings", true);
				ieCaps.setCapability(InternetExplorerDriver.ENABLE_ELEMENT_CACHE_CLEANUP, true);
				IEDriverPath =  getPropertyValue("IEDriverPath");
				System.setProperty("webdriver.ie.driver", IEDriverPath);
				driver = new InternetExplorerDriver(ieCaps);
				driver.manage().window().maximize();
			}
			// The 20-second implicit wait applies to every later findElement on this driver.
			driver.manage().timeouts().implicitlyWait(20, TimeUnit.SECONDS);
			driver.manage().timeouts().pageLoadTimeout(60, TimeUnit.SECONDS);
			driver.get(getPropertyValue("portal_url")+"/app/#/automated");
		// This constructor takes seconds, so 5000 allows about 83 minutes; runTest uses this wait
		// for a submitted job to finish.
		wait = new WebDriverWait(driver,5000);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The steps depend on their order: branch selection sets commitSha before clickRun reads it,
	 * and each job's report is built only after its Stop button has gone. Any exception ends the
	 * test, logs an ERROR entry and flushes what was logged so far.
	 */
	public void runTest() {
		try{
		driver.findElement(By.xpath("//select[@id='branch-selector']/option[contains(@label,'"+getPropertyValue("project")+"')]")).click();
		Thread.sleep(3000);
 		Select branchSelect=new Select(driver.findElement(By.xpath("//select[@id='branch-selector']")));
		// The option text minus the project name and the parentheses is the revision; for project
		// "demo" and text "demo (4f2a9c)" this gives "4f2a9c".
		commitSha = branchSelect.getFirstSelectedOption().getText().replace(getPropertyValue("project")+" (", "").replace(")","");
		extent.setTestRunnerOutput("Branch Selected");
		Select testSelect=new Select(driver.findElement(By.name("tests")));
 		// Each name is selected and started as its own ExtentTest, but test keeps only the last
 		// one, so earlier tests get no entries and are never ended.
 		for(String testcase: TestRunner.testname){
 			System.out.println("testname-----"+testcase);
 			testSelect.selectByValue(testcase);
 			test = extent.startTest(testcase);
 		}
 		extent.setTestRunnerOutput("Testcase names selected");
 		driver.findElement(By.name("category")).clear();
 		driver.findElement(By.name("category")).sendKeys(getPropertyValue("project"));
		
 		Select remoteSelect=new Select(driver.findElement(By.name("remote-controls")));
		remoteSelect.selectByValue(getPropertyValue("remote_control"));	
		extent.setTestRunnerOutput("Remote Control "+getPropertyValue("remote_control")+"  Selected");
		// The job is submitted over REST with TestRunner.testname, commitSha and a fixed remote
		// value, not through the page form filled in above.
		String jobid = clickRun();
		extent.setTestRunnerOutput("Clicked on Submit Button");
		// The pause gives the Stop button time to appear; if it never shows, the invisibility wait
		// passes at once.
		Thread.sleep(4000);
   	    wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath("//button[contains(.,'Stop')]")));	
   	    extent.setTestRunnerOutput("Generating Report");
		testreport3.createReport(jobid);	
		
		// getCode reads test.txt from this job's first result and returns "" when the fetch fails.
		String activationCode = getCode(jobid);
		
		System.out.println(activationCode);
		
		String ottParallel=getPropertyValue("OTT_Parallel");
		
		// A missing OTT_Parallel key yields null here, which throws into the catch at the end.
		if(ottParallel.equalsIgnoreCase("Yes")) {
			
		//open new tab
		Robot rb = new Robot();
		// Robot sends Ctrl+T to whichever desktop window has focus, so the browser window must be
		// in front.
		rb.keyPress(KeyEvent.VK_CONTROL);
		rb.keyPress(KeyEvent.VK_T);
		System.out.println("switched");
		rb.keyRelease(KeyEvent.VK_CONTROL);
		rb.keyRelease(KeyEvent.VK_T);
		System.out.println("switched");
		// the tab opens a moment after the keys: read the handles once it is there
		new WebDriverWait(driver,80).until(ExpectedConditions.numberOfWindowsToBe(2));
		//switch to tab 2
		ArrayList<String> tabs = new ArrayList<String>(driver.getWindowHandles());
		// Index 1 is taken as the new tab and index 0, used to return below, as the portal tab.
		driver.switchTo().window(tabs.get(1));
		enterUrl(getPropertyValue("activation_url"));
		
		Select dropdown = new Select(driver.findElement(By.id("device")));
		dropdown.selectByValue("Roku");
		System.out.println("Roku selected");
		
		dropdown = new Select(driver.findElement(By.id("mvpd-list")));
		dropdown.selectByValue("Cablevision");
		System.out.println("Optimum selected");
		
		WebElement actcode=driver.findElement(By.id("activation-code"));
		// The code fetched by getCode is typed as is; an empty code from a failed fetch is typed
		// as an empty string.
		enterText(actcode,activationCode,"Adobe code "+activationCode);
		// The fixed pauses here and below give each page time to load; no element state is
		// checked.
		Thread.sleep(10000);
		WebElement continuebtn=driver.findElement(By.id("activation-continue"));
		click(continuebtn,"Continue button");
		System.out.println("continue selected");
		Thread.sleep(6000);
		WebElement acc_id=driver.findElement(By.id("IDToken1"));
		enterText(acc_id,"mvpduser01","MVPD Username");
		WebElement acc_pwd=driver.findElement(By.id("IDToken2"));
		enterText(acc_pwd,"<MVPD_PASSWORD>","MVPD Password");
		
		WebElement acc_sub=driver.findElement(By.id("signin_button"));
		click(acc_sub,"Submit button");
		Thread.sleep(5000);
		Thread.sleep(10000);
		// Success is judged only by the word "Congratulations" in the page source.
		if(driver.getPageSource().contains("Congratulations"))
			test.log(LogStatus.PASS, "Authenticated Successfully",test.addScreenCapture(takeScreenShot()));
		else
			test.log(LogStatus.FAIL, "Authentication Failed", test.addScreenCapture(takeScreenShot()));
		
		//switch to tab 1
		driver.switchTo().window(tabs.get(0));
		
		}
		// clickRun_nbc posts the same body as clickRun, so the same tests run again, and the
		// second report's entries land on the same test.
		jobid = clickRun_nbc();
		 
		Thread.sleep(4000);
		
   	    wait.until(ExpectedConditions.invisibilityOfElementLocated(By.xpath("//button[contains(.,'Stop')]")));	
  	    extent.setTestRunnerOutput("Generating Report");
   		testreport3.createReport(jobid);	
 		extent.setTestRunnerOutput("Report Generated");
		System.out.println("Report generated");
		extent.endTest(test);
		// Flushing writes the logged entries into TestReport.html.
		extent.flush();
		}catch(Exception ex){
			System.out.println(ex);
			extent.setTestRunnerOutput("Exception :   "+ex);
			extent.endTest(test);
			test.log(LogStatus.ERROR, "Exception "+ex);
			extent.flush();
			
		}
	}

	@AfterTest
	public void afterTest() throws IOException{
		// Runs after the tests; if no driver was created, driver is null and this call throws.
		driver.quit();
	}
	

	
	/**
	 * Opens and parses data.properties on each call; a missing key returns null, and an unreadable
	 * file prints its trace and returns "".
	 */
	public static String getPropertyValue(String key) throws IOException{
		String value = "";
		try{
			FileInputStream input = new FileInputStream("data.properties");
			Properties property = new Properties();			
			property.load(input);
			value = property.getProperty(key);
			input.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}		
		return value;
	}
	
	/**
	 * Posts test_pack_revision, test_cases and remote_control to run_tests and returns the
	 * response's job_uid; any failure in sending or parsing is printed and "" is returned instead.
	 */
	public static String clickRun() throws JSONException, IOException{
		
		String jobid = "";
		
		
			JSONObject createJson = new JSONObject();
			
			createJson.put("test_pack_revision", commitSha);
			
			createJson.put("test_cases", TestRunner.testname);
					
			createJson.put("remote_control", "roku");
			
			StringEntity entity = null;
			
			try {
			// If encoding fails, entity stays null and the POST goes out without a body.
			entity = new StringEntity(createJson.toString());
		   } catch (UnsupportedEncodingException ex1) {
		
			ex1.printStackTrace();
		}
			
		   HttpResponse response = null;

  
		   DefaultHttpClient restClient = new DefaultHttpClient(); 
		   HttpPost httpPost = new HttpPost(getPropertyValue("portal_url")+"/api/v1/run_tests");
		   httpPost.setHeader("Content-Type", "application/json");
		  
		   httpPost.setEntity(entity);
		
		     try{
		   
		  response = restClient.execute(httpPost);
		
		  HttpEntity responseEntity = response.getEntity();
		  String result = EntityUtils.toString(responseEntity);
		  
		  
		  JSONObject resultJson = new JSONObject(result);
			
		  // job_uid must be a string in a JSON object; anything else throws and jobid stays "".
		  jobid = resultJson.getString("job_uid");
		  
		  System.out.println(jobid);
		  
		} catch (Exception e) {
		System.out.println(e);
			}
		  restClient.getConnectionManager().shutdown();
		  return jobid;
		 
		}
	
    /**
     * Builds and sends the same request as clickRun and returns job_uid the same way.
     */
    public static String clickRun_nbc() throws JSONException, IOException{
		
		String jobid = "";
		
		
			JSONObject createJson = new JSONObject();
			
			createJson.put("test_pack_revision", commitSha);
			
			createJson.put("test_cases", TestRunner.testname);
					
			createJson.put("remote_control", "roku");
			
			StringEntity entity = null;
			
			try {
			entity = new StringEntity(createJson.toString());
		   } catch (UnsupportedEncodingException ex1) {
		
			ex1.printStackTrace();
		}
			
		   HttpResponse response = null;

  
		   DefaultHttpClient restClient = new DefaultHttpClient(); 
		   HttpPost httpPost = new HttpPost(getPropertyValue("portal_url")+"/api/v1/run_tests");
		   httpPost.setHeader("Content-Type", "application/json");
		  
		   httpPost.setEntity(entity);
		
		     try{
		   
		  response = restClient.execute(httpPost);
		
		  HttpEntity responseEntity = response.getEntity();
		  String result = EntityUtils.toString(responseEntity);
		  
		  
		  JSONObject resultJson = new JSONObject(result);
			
		  jobid = resultJson.getString("job_uid");
		  
		  System.out.println(jobid);
		  
		} catch (Exception e) {
		System.out.println(e);
			}
		  restClient.getConnectionManager().shutdown();
		  return jobid;
		 
		}
	
	/**
	 * Unlike click and enterText, a failure here is logged as FAIL but not rethrown, so runTest
	 * carries on.
	 */
	public void enterUrl(String url)throws Exception{
		try{
			
			driver.get(url);
			System.out.println("entered2");
			test.log(LogStatus.PASS, "The application Url"+url+" luanched successfully", test.addScreenCapture(takeScreenShot()));
			System.out.println("entered2");
		}catch(Exception exc){
			test.log(LogStatus.FAIL, "The application Url not luanched Successfully", test.addScreenCapture(takeScreenShot()));
			exc.printStackTrace();
		}
	}
	
	/**
	 * Waits up to 80 s, polling every 500 ms, for the element to be clickable; any failure is
	 * logged with a screenshot and rethrown as a plain Exception, which ends runTest through its
	 * catch.
	 */
	public void click(WebElement element, String elementName) throws Exception {

		try{
		WebDriverWait waitSelenium = new WebDriverWait(driver,80,500);
		waitSelenium.until(ExpectedConditions.elementToBeClickable(element));
		element.click();
		test.log(LogStatus.PASS, "Click on Element "+elementName+" successful", test.addScreenCapture(takeScreenShot()));
		}catch(Exception exc){
    		test.log(LogStatus.FAIL, elementName+" not found", exc.toString()+test.addScreenCapture(takeScreenShot()));
			
    		throw new Exception(elementName+" not found");
		}

	}
	
	/**
	 * Waits up to 80 s for visibility, clears the field, then types; the log records elementName,
	 * not cred, so typed passwords stay out of the report.
	 */
	public void enterText(WebElement element, String cred, String elementName) throws Exception {  	     

        try {

        WebDriverWait waitSelenium = new WebDriverWait(driver, 80);

        waitSelenium.until(ExpectedConditions.visibilityOf(element));

        element.clear();

        element.sendKeys(cred);

        test.log(LogStatus.PASS, "Enter Text on Element "+elementName+" successful", test.addScreenCapture(takeScreenShot()));

        }catch(Exception exc){

        test.log(LogStatus.FAIL, elementName+" not found", exc.toString() + test.addScreenCapture(takeScreenShot()));

        throw new Exception(elementName+" not found");

        }



    }
	
	/**
	 * The file is named by the current epoch milliseconds, and the returned absolute path is
	 * rebuilt from the same timestamp, so it matches the copied file; if capture or copy fails,
	 * the path is still returned though no file exists. Two captures in one millisecond share a
	 * name.
	 */
	public String takeScreenShot() throws IOException { 
		Calendar cal = Calendar.getInstance();
		long timestamp = cal.getTimeInMillis();
        File screen = null;
        try { screen = ((TakesScreenshot)driver).getScreenshotAs(OutputType.FILE);
        FileUtils.copyFile(screen, new File("ReportGenerator/"+reportFolder+"/Screenshots/image"+timestamp+".png"));
        }
        catch(Exception e) { 
        	System.out.println(e);
        }
       
        return new File("ReportGenerator//"+reportFolder+"//Screenshots//image"+timestamp+".png").getAbsolutePath();
	}
	
	/**
	 * Uses only the first entry of the job's results; an empty array throws at index 0 and "" is
	 * returned. The body is trimmed, so "AB12CD\n" becomes "AB12CD".
	 */
	public String getCode(String job_id) throws IOException{
		
		String result_id = "";
		String code = "";
				
		HttpResponse response = null;
		HttpResponse response1 = null;
		
		HttpClient restClient = new DefaultHttpClient(); 
		HttpClient restClient1 = new DefaultHttpClient();
		
		HttpGet httpGet = new HttpGet(getPropertyValue("portal_url")+"/api/v1/jobs"+job_id+"/results");
		httpGet.setHeader("Content-Type", "application/json");
		  
		 try{
		  response = restClient.execute(httpGet);
		 
		  HttpEntity entity = response.getEntity();
		  
		  String result = EntityUtils.toString(entity);
		  
		  JSONArray resultJson = new JSONArray(result);
						
		  System.out.println("resultJson======"+resultJson.length());
		  JSONObject jobResult = resultJson.getJSONObject(0);
		  
		   result_id = jobResult.getString("result_id");
		  
		  HttpGet httpGet1 = new HttpGet(getPropertyValue("portal_url")+"/api/v1/result"+result_id+"/artifacts/test.txt");
		  httpGet1.setHeader("Content-Type", "application/json");
		   
		  response1 = restClient1.execute(httpGet1);
		  
		  HttpEntity entity1 = response1.getEntity();
		  
		  code = EntityUtils.toString(entity1);
		  
		 } catch(Exception e) {
			 System.out.println(e);
	 	}
		 restClient.getConnectionManager().shutdown();
		 restClient1.getConnectionManager().shutdown();
		 return code.trim();
	}
	
	/**
	 * Sleeps 3 s, then, only if the page has jQuery, polls every second until jQuery.active
	 * reports no open requests.
	 */
	public void waitForAjax() throws InterruptedException{
	    Thread.sleep(3000);
	    JavascriptExecutor js = (JavascriptExecutor) driver;
	    
	    if((Boolean) js.executeScript("return window.jQuery != undefined")){
	        while(!(Boolean) js.executeScript("return jQuery.active == 0")){
	            Thread.sleep(1000);
	        }
	    }
	}
}
