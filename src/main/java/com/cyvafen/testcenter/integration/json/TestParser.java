/*
 * Turns JSON replies from a test-results server into name maps and into a tree of Test objects.
 * testResults is the entry point for results. checkNames picks a search type from the length of
 * the names array. projectResult, suitecaseResult or featuredResult then build the tree from the
 * "results" array, and checkLabels merges server and requested labels onto it. Numeric fields
 * arrive as strings and go through strtol, and text goes through decodeString. JSON and number
 * failures are recorded in the shared PluginErrorHandler, and the method returns an empty map, -1
 * or a blank TestFeature instead of throwing.
 */
package com.cyvafen.testcenter.integration.json;

import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONException;
import com.atlassian.json.jsonorg.JSONObject;
import com.cyvafen.testcenter.integration.file.PluginErrorHandler;
import com.cyvafen.testcenter.integration.test.Test;
import com.cyvafen.testcenter.integration.test.TestCase;
import com.cyvafen.testcenter.integration.test.TestFeature;
import com.cyvafen.testcenter.integration.test.TestProject;
import com.cyvafen.testcenter.integration.test.TestScenario;
import com.cyvafen.testcenter.integration.test.TestSuite;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;

public class TestParser {
	/**
	 * Nothing means names was null and nothing is parsed; Latest, Regular and BddTests select
	 * projectResult, suitecaseResult and featuredResult respectively.
	 */
	private enum SearchType { Nothing, Latest, Regular, BddTests }

	/// Function emulates C strtol() behaviour.
	/// Returns: -1 on error.
	public long strtol(String numberRepresentation) {
		long result;
		try {
			// NumberFormat.parse reads the longest leading number, so "42s" gives 42, and with
			// integer-only set "3.7" gives 3; only a string with no leading number throws.
			result = numberParser.parse( numberRepresentation ).longValue();
		} catch (ParseException ex) {
			// A failed field therefore reads as -1, which the skipped checks below treat like
			// zero.
			result = -1;
			errors.setError( String.format( "TestParser.strtol(\"%s\"): ParseException: %s", numberRepresentation, ex.getMessage() ));
		}
		return result;
	}

	/// The reply is read as UTF-8, so its char data arrives whole. This function keeps it so.
	private String decodeString( String received ) {
		// Encodes the chars as UTF-8 and reads those bytes back as UTF-8, which gives the same text
		// whatever the JVM default charset.
		return utf8Converter.decode( ByteBuffer.wrap(received.getBytes(utf8Converter)) ).toString();
	}
	
	public boolean wasError() {
		return errors.wasError();
	}
	
	/**
	 * Set once by the constructor and written by every parsing method, so wasError and getError
	 * report what this handler holds after any of them.
	 */
	private PluginErrorHandler errors;
	
	public String getError() {
		return errors.getErrorTrace();
	}
	
	public TestParser(PluginErrorHandler errorLogger) {
		errors = errorLogger;
		// getInstance uses the JVM default locale, so accepted digit grouping depends on it, e.g.
		// "1,234" parses as 1234 in an English locale.
		numberParser = NumberFormat.getInstance();
		numberParser.setParseIntegerOnly(true);
		utf8Converter = Charset.forName("UTF-8");
	}
	
	/**
	 * Maps each project's "name" to its "id" from {"projects":[...]}; a repeated name keeps the
	 * last id, and on a JSONException the pairs read before the failing entry stay in the returned
	 * map.
	 */
	public Map<String,String> projectsMap( String jsonResponse ) {
		Map<String,String> products = new HashMap<String,String>();
		
		if ( jsonResponse.length() == 0 ) {
			errors.setError(String.format(
							   "TestParser.projectsMap(-> jsonResponse ): was -> %s",
							   (jsonResponse.length() == 0) ? "'an empty string'" : jsonResponse
						));
		} else {
			try {
				JSONObject projects = new JSONObject( jsonResponse );
				JSONArray projectsArray = projects.getJSONArray( "projects" );
				for ( int i = 0; i < projectsArray.length(); ++i) {
					JSONObject projectObject = projectsArray.getJSONObject( i );					
					products.put( projectObject.getString( "name" ), projectObject.getString( "id" ) );
				}
			} catch (JSONException ex) {
				errors.setError(String.format( "TestParser.projectsMap(): JSONException: %s", ex.getMessage() ) );
			}
		}
		return products;
	}
	
	/**
	 * Builds key to values array from {"labels":[{"key","values"}]}; unlike projectsMap, a
	 * JSONException discards entries already read and a fresh empty map is returned, as for empty
	 * input. A repeated key keeps its last array.
	 */
	public Map<String,String[]> labelsMap( String jsonResponse ) {
		if ( jsonResponse.length() == 0 ) {
			errors.setError(String.format(
							   "TestParser.labelsMap(-> jsonResponse ): was -> %s",
							   (jsonResponse.length() == 0) ? "'an empty string'" : jsonResponse
						));
		} else {		
			try {
				JSONObject labels = new JSONObject( jsonResponse );
				JSONArray labelArray = labels.getJSONArray( "labels" );
				Map<String,String[]> labelMap = new HashMap<String,String[]>();
				for ( int i = 0; i < labelArray.length(); ++i) {
					JSONObject labelObject = labelArray.getJSONObject( i );
					JSONArray valueArray = labelObject.getJSONArray("values");
					String key = decodeString(labelObject.getString("key"));
					String[] values = new String[valueArray.length()];
					for ( int index = 0; index < values.length; ++index ) {
						values[index] = decodeString(valueArray.getString(index));
					}
					labelMap.put( key, values );
				}
				return labelMap;
			} catch (JSONException ex) {
				errors.setError(String.format( "TestParser.toLabelsMap(): JSONException: %s", ex.getMessage() ) );
			}
		}
		return new HashMap<String,String[]>();
	}
	
	private NumberFormat numberParser;
	private Charset utf8Converter;

	
	/**
	 * Fills null entries with "" in the caller's own array so later constructors get non-null
	 * names. Length 1 or 2 gives Latest, 5 gives BddTests, and 3, 4 or more than 5 give Regular;
	 * with length 4, names[3] is left as it is.
	 */
	private SearchType checkNames( String[] names ) {
		if ( names != null ) {
			if ( names[0] == null ) {
				names[0] = "";
			}
			if ( names.length < 3 ) {
				return SearchType.Latest;
			}
			if ( names[1] == null ) {
				names[1] = "";
			}
			if ( names[2] == null ) {
				names[2] = "";
			}
			if ( names.length == 5 ) {
				if ( names[3] == null ) {
					names[3] = "";
				}
				if ( names[4] == null ) {
					names[4] = "";
				}
				return SearchType.BddTests;
			} else {
				return SearchType.Regular;
			}
		} else {
			errors.setError("TestParser: 'names' parameter -> must not be null");
			return SearchType.Nothing;
		}
	}
	
	// Merges the labels from the server response with the requested labels.
	// This may be expensive, so narrow down the results coming
	// from the server as much as possible.
	private Test checkLabels( SearchType search, JSONArray labelsResponse, Test target, String[] requestedLabels ) {
		// First pass: a server label whose value the target does not already carry is added only
		// if requestedLabels holds that exact key=value pair or, when nothing was requested,
		// unless search is Latest. isLabeled is checked by value only, so two keys sharing a value
		// count as one.
		if ( labelsResponse != null ) {
			nextlabel: for ( int i = 0, end = labelsResponse.length(); i < end; ++i ) {
				JSONObject labelObject = labelsResponse.getJSONObject(i);
				String key = decodeString(labelObject.getString("key"));
				String value = decodeString(labelObject.getString("value"));
				if ( ! target.isLabeled( value ) ) {
					if ( requestedLabels != null ) {
						for ( int j = 0; j < requestedLabels.length; ++j ) {
							// Without a limit, split drops trailing empty strings, so "a=" yields
							// one element and never matches here, while "a=b=c" compares only "a"
							// and "b".
							String[] kv = requestedLabels[j].split("=");
							if ( kv.length > 1 && kv[0].equals( key ) && kv[1].equals( value ) ) {
								target.addLabel( key, value );
								// Jumps to the next server label after the first matching request,
								// so each server entry is added at most once.
								continue nextlabel;
							}
						}
					} else {	
							if ( search != SearchType.Latest ) {
								target.addLabel( key, value );
							}
					}
				}
			} // scanning the history labels
		} // history labels exist
		// Second pass adds each requested pair containing "=" that is not present by value, even
		// if the server never returned it. Example: request {"env=prod"} with server labels
		// env=prod and os=linux; the first pass adds env=prod and skips os=linux, and here "prod"
		// is already present so nothing more is added.
		if ( requestedLabels != null ) {
			for ( int i = 0; i < requestedLabels.length; ++i ) {
				if ( requestedLabels[i].contains("=") ) {
					// -1 keeps an empty value, so "a=" adds "a" with "".
					String[] kv = requestedLabels[i].split("=", -1);
					if ( ! target.isLabeled( kv[1] ) ) {
						errors.logDebugMessage(String.format("will try to add requested label: %s=%s", kv[0], kv[1]));						
						target.addLabel( kv[0], kv[1] );
						errors.logDebugMessage(String.format("done with label: %s=%s", kv[0], kv[1]));						
					}
				}
			} // requested labels only exist
		}// requested labels
		// testResults sets the same field again on the test it returns.
		target.search = requestedLabels;
		errors.logDebugMessage( "returning maybeLabeled test" );
		return target;
	}
	
	/**
	 * checkNames runs first and may rewrite names; the blank TestFeature is returned when names is
	 * null or the reply is not an object holding a "results" array.
	 */
	public Test testResults( String response, String[] names, String[] labels) {
		errors.logDebugMessage( "begining parsing received data..." );
		SearchType searchType = checkNames(names);
		Test testresult = new TestFeature();
		if ( searchType != SearchType.Nothing ) {
			try {
				JSONObject jsonDoc = new JSONObject(response);
				JSONArray jsonResults = jsonDoc.getJSONArray("results");
				switch ( searchType ) {
					case Latest:
						testresult = projectResult(jsonResults, names, labels);
						break;
					case Regular:
						testresult = suitecaseResult(jsonResults, names, labels);
						break;
					case BddTests:
						testresult = featuredResult(jsonResults, names, labels);
						break;
					default:
						break;
				}
				// Blank TestFeatures returned by the helpers on error also get search set here.
				testresult.search = labels;				
			} catch (JSONException ex) {
				// Also catches JSONExceptions from projectResult and checkLabels calls it makes,
				// since projectResult has no handler of its own.
				errors.setError("JSONException: " + ex.getMessage());
				errors.setError("TestParser: Invalid json response");
			}
		}
		errors.logDebugMessage("returning test result");
		return testresult;
	}
	
	/**
	 * Without labels only the first result is read into a project; with labels each result becomes
	 * a suite under one project and the requested pairs are added to the project.
	 */
	private Test projectResult( JSONArray response, final String[] names, final String[] labels ) {
		int i, end;
		if ( response.length() == 0 ) {
			errors.setError("TestParser: No tests found!");
			return new TestFeature();
		} else {
			errors.logDebugMessage("trying to interprete worst case of project results...");
			if ( labels == null ) {
				errors.logDebugMessage("...without labels...");
				JSONObject batch = response.getJSONObject(0);
				TestProject project = new TestProject(
					decodeString(batch.getString("batch")),
					names[0]
				);
				project.date = strtol(batch.getString("time"));
				project.ID = (int)strtol(batch.getString("type_id"));
				project.passes = (int)strtol(batch.getString("passes"));
				project.warnings = (int)strtol(batch.getString("warnings"));
				project.failures = (int)strtol(batch.getString("failures"));
				// Counted as skipped only when none of the three counts is positive, so all-zero
				// counts, or counts that failed to parse to -1, give skipped = 1.
				project.skipped = (project.passes <= 0 && project.warnings <= 0 && project.failures <= 0) ? 1:0;
				project.addDuration((int)strtol(batch.getString("dur")));
				// Built from the first entry of the batch's "name" array with the project as first
				// argument; the suite is not kept in a local.
				new TestSuite(project,
					decodeString(batch.getJSONArray("name").getJSONObject(0).getString("name"))
				);
				errors.logDebugMessage(String.format(" returning test: '%s'", project.getFullName()));				
				return project;
			} else {
				errors.logDebugMessage("...with labels...");
				TestProject project = new TestProject(
					decodeString(response.getJSONObject(0).getString("batch")),
					names[0]
				);
				// Date, ID, counts and duration are set on each suite; the project only takes its
				// batch name from the first result.
				for (
					i = 0,
					end = response.length();
					i < end;
					i += 1
				) {
					JSONObject suiteObject = response.getJSONObject(i);
					TestSuite testsuite = new TestSuite(
						project,
						decodeString(suiteObject.getJSONArray("name").getJSONObject(0).getString("name"))
					);
					testsuite.date = strtol(suiteObject.getString("time"));
					testsuite.ID = (int)strtol(suiteObject.getString("type_id"));
					testsuite.passes = (int)strtol(suiteObject.getString("passes"));
					testsuite.warnings = (int)strtol(suiteObject.getString("warnings"));
					testsuite.failures = (int)strtol(suiteObject.getString("failures"));
					testsuite.skipped = (testsuite.passes <= 0 && testsuite.warnings <= 0 && testsuite.failures <= 0) ? 1:0;
					JSONArray runs = suiteObject.getJSONArray("runs");
					for ( int r = 0; r < runs.length(); r = r+1 ) {
						errors.logDebugMessage("checking labels...");
						// labels is non-null here, so passing Latest does not change what
						// checkLabels adds; every run's labels are merged into the same suite.
						checkLabels( SearchType.Latest, runs.getJSONObject(r).getJSONArray("labels"), testsuite, labels );
					}
					testsuite.addDuration((int)strtol(suiteObject.getString("dur")));
				}
				// As in checkLabels, a requested label without "=" is left out and "a=" adds "a" with "".
				for ( i = 0; i < labels.length; ++i ) {
					if ( ! labels[i].contains("=") ) continue;
					String[] kv = labels[i].split("=", -1);
					// No isLabeled check is made here, so the project receives every requested
					// pair containing "=".
					project.addLabel( kv[0], kv[1] );
					errors.logDebugMessage(String.format("add requested label: %s=%s", kv[0], kv[1]));						
				}
				
				errors.logDebugMessage(String.format(" returning test: '%s'", project.getFullName()));				
				return project;
			}
		}
	}
	
	/**
	 * Reads only the first result. Name entries are suite, case and feature at indexes 0 to 2,
	 * plus a scenario at index 3 when there are exactly four; the last entry's "type" selects the
	 * tree built.
	 */
	private Test featuredResult( JSONArray response, final String[] names, final String[] labels ) {
		errors.logDebugMessage("trying to interprete BDD test results...");
		if ( response.length() > 0 ) {
			try {
				Test test = null;
				JSONObject testObject = response.getJSONObject(0);
				JSONArray nameArray = testObject.getJSONArray("name");

				// those are projected to meet testsuite->case/feature->case/scenario table pairs
				// if there's just one pair present, then we go with both the same
				JSONObject firstName;		// case/feature
				JSONObject lastName;    // case/scenario

				if ( nameArray.length() < 3 ) {
					errors.setError("TestParser: received tests are not BDD");
					return new TestFeature();
				}
				firstName = nameArray.getJSONObject(2);

				// With three or five entries index 2 serves as both, so its type must be "feature"
				// for parsing to succeed.
				if ( nameArray.length() == 4 ) {
					lastName = nameArray.getJSONObject(3);
				} else {
					lastName = firstName;
				}				
				
				String testtype = lastName.getString("type");

				TestSuite suite;											// always present

				switch ( testtype ) {
					case "feature":
						// names[3] and names[4] exist and are non-null because BddTests requires
						// five names and checkNames fills nulls.
						test = new TestFeature(
							new TestCase(
								suite = new TestSuite(
									new TestProject(
										decodeString(testObject.getString("batch")),
										names[0]
									),
									decodeString(nameArray.getJSONObject(0).getString("name"))
								),
								decodeString(nameArray.getJSONObject(1).getString("name"))
							),
							names[3]
						);
						break;
					case "scenario":
						test = new TestScenario(
							new TestFeature(
								new TestCase(
									suite = new TestSuite(
										new TestProject(
											decodeString(testObject.getString("batch")),
											names[0]
										),
										decodeString(nameArray.getJSONObject(0).getString("name"))
									),
									decodeString(nameArray.getJSONObject(1).getString("name"))
								),
								decodeString(firstName.getString("name"))
							),
							names[4]
						);
						break;
					default:
						errors.setError("TestParser: Unknown test-type parsed");
						return new TestFeature();
				}
				
				suite.date = strtol(testObject.getString("time"));
				// ID comes from the deepest name entry, while counts and duration come from the
				// result itself.
				test.ID = (int)strtol(lastName.getString("id"));
				test.passes = (int)strtol(testObject.getString("passes"));
				test.warnings = (int)strtol(testObject.getString("warnings"));
				test.failures = (int)strtol(testObject.getString("failures"));
				
				// Replaces the name given to the constructor with the server's decoded name.
				test.name = decodeString(lastName.getString("name"));
				test.skipped = 0;
				test.addDuration((int)strtol(testObject.getString("dur")));
				errors.logDebugMessage("checking labels...");				
				// Only the first run's labels are used; with BddTests and no requested labels
				// every server label is merged, and an empty "runs" array throws a JSONException
				// caught below.
				return checkLabels(SearchType.BddTests, testObject.getJSONArray("runs").getJSONObject(0).getJSONArray("labels"), test, labels);
			} catch (JSONException ex) {
				errors.setError("TestParser: Unknown schema version");
				errors.setError("JSONException: " + ex.getMessage());
			}
		} else {
			errors.logDebugMessage("no test results received,... array length 0");			
			errors.setError("TestParser: No test results found.");
		}
		return new TestFeature();
	}
	
	/**
	 * Reads only the first result; its name array may hold one entry or exactly two, and with two
	 * the second one's "type" decides between suite and case, otherwise the first one's.
	 */
	private Test suitecaseResult( JSONArray response, final String[] names, final String[] labels ) {
		errors.logDebugMessage("trying to interprete suitecase results...");
		if ( response.length() > 0 ) {
			try {
				Test test = null;
				JSONObject testObject = response.getJSONObject(0);
				JSONArray nameArray = testObject.getJSONArray("name");

				if ( nameArray.length() < 1 ) {
					errors.setError("TestParser: Unknown schema version");
					return new TestFeature();
				}
				JSONObject firstName = nameArray.getJSONObject(0);
				JSONObject lastName;

				if ( nameArray.length() == 2 ) {
					lastName = nameArray.getJSONObject(1);
				} else {
					lastName = firstName;
				}

				TestSuite suite;

				String testtype = lastName.getString("type");
				switch ( testtype ) {
					case "testsuite":
						// For a suite, test and suite are the same object, so suite.date lands on
						// the returned test.
						test = suite = new TestSuite(
							new TestProject(
								decodeString(testObject.getString("batch")),
								names[0]
							),
							names[1]
						);
						break;
					case "testcase":
						// The case hangs under a suite named names[1], which keeps that name while
						// the case is renamed below.
						test = new TestCase(
							suite = new TestSuite(
								new TestProject(
									decodeString(testObject.getString("batch")),
									names[0]
								),
								names[1]
							),
							names[2]
						);
						break;
					default:
						errors.setError("TestParser: Unknown test-type parsed");
						return new TestFeature();
				}
				test.skipped = 0;
				test.passes = (int)strtol(testObject.getString("passes"));
				suite.date = strtol(testObject.getString("time"));
				test.warnings = (int)strtol(testObject.getString("warnings"));
				test.failures = (int)strtol(testObject.getString("failures"));
				// Replaces names[1] or names[2] on the returned test with the server's decoded
				// name.
				test.name = decodeString(lastName.getString("name"));
				test.ID = (int)strtol(lastName.getString("id"));
				test.addDuration((int)strtol(testObject.getString("dur")));
				// With Regular and no requested labels every server label from the first run is
				// merged.
				return checkLabels(SearchType.Regular, testObject.getJSONArray("runs").getJSONObject(0).getJSONArray("labels"), test, labels);
			} catch (JSONException ex) {
				errors.setError("TestParser: Unknown schema version");
				errors.setError("JSONException: " + ex.getMessage());
			}
		} else {
			errors.logDebugMessage("retuned empty string");			
			errors.setError("TestParser: No test results found.");
		}
		return new TestFeature();
	}
}
