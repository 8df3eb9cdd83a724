package com.mop.qa.testrunner;

import java.util.Arrays;
import java.util.List;

import org.testng.TestNG;
import org.testng.annotations.Test;

import setup.TestBase;

/**
 * Starts a run: the arguments are the portal's test case names, e.g. tests/roku_home.py::test_launch.
 * TestNG runs executeSuite, runTest and afterTest around them.
 */
public class TestRunner extends TestBase {

	public static List<String> testname;

	@Test
	public void run() {
		runTest();
	}

	public static void main(String[] args) {
		testname = Arrays.asList(args);
		TestNG testng = new TestNG();
		testng.setTestClasses(new Class[] { TestRunner.class });
		testng.setUseDefaultListeners(false);
		testng.run();
	}
}
