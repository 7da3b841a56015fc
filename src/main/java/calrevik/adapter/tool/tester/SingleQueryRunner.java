package calrevik.adapter.tool.tester;

import bmsi.util.TextDiff;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Vector;

import calrevik.adapter.definition.AdapterException;
import calrevik.adapter.tool.WrapperProfiler;
import calrevik.adapter.tool.WrapperRunner;

/**
 * Runs a query and gives a status.
 * 
 * <br><br><b>Testing method:</b><br>
 * The method runQuery runs the search specified by the constructor argument "query", 
 * for the wrapper specified by the query arguments or the default wrapper name.
 * <br> - With fetchArchive: runQuery calls WrapperRunner.fetchArchive
 * <br> - With a local archive: runQuery calls WrapperRunner.searchLocalArchive
 * <br> - Else, runQuery calls WrapperRunner.search
 * <br> Concurrent, memory and reload tests are run by a WrapperProfiler.
 */
public class SingleQueryRunner {

	/**
	 * Passed unchanged to WrapperProfiler and to WrapperRunner.init.
	 */
	private String configFile = null;

	// strict parsing of the query arguments
	private boolean strict = true; 

	// query to run
	private String query;

	// query arguments
	private QueryArguments queryArgs;

	private String defaultWrapperName = null;
	private String defaultFileName = null;

	/**
	 * Explicit execution mode. When it is null, the archive flags in the query arguments decide;
	 * see isFetchMode, isLocalMode and isRemoteMode.
	 */
	private String mode = null;
	public static final String REMOTE_MODE = "remote";
	public static final String LOCAL_MODE = "local";
	public static final String FETCH_MODE = "fetch";

	/**
	 * Builds a runner for the given query.
	 * @param config
	 *            a configuration file
	 * @param queryCmd
	 *            the query to run
	 * @param args
	 *            the query arguments, such as "-W openurl"
	 * @param defaultWrapperName
	 *            the wrapper name to use if <code>args</code> does not
	 *            contain the wrapper name. This argument can be
	 *            <code>null</code>.
	 * @param defaultFileName
	 *            the fileName to use if <code>args</code> does not contain
	 *            the filename. This argument can be <code>null</code>.
	 * @param mode of query execution: remote, local or fetch
	 *            (retrieval of full docs)
	 * @param strict
	 *            whether the query arguments are parsed strictly
	 */
	public SingleQueryRunner(String config, String queryCmd, String args,
			String defaultWrapperName, String defaultFileName, String mode, boolean strict) {
		query = queryCmd;
		this.configFile = config;

		this.defaultWrapperName = defaultWrapperName;
		this.defaultFileName = defaultFileName;
		this.strict = strict;

		queryArgs = new QueryArguments(strict);
		queryArgs.parseQueryArgs(args);

		this.mode = mode;
	}


	/**
	 * Executes the query given at construction time.
	 * <ol>
	 * <li>For a concurrent, memory or reload test in remote mode, a
	 * {@link calrevik.adapter.tool.WrapperProfiler} is used.</li>
	 * <li>For a general query, the method used is
	 * {@link calrevik.adapter.tool.WrapperRunner#search(String)}.</li>
	 * <li>For a localSearch query, the method used is
	 * {@link calrevik.adapter.tool.WrapperRunner#searchLocalArchive(String, String)}.</li>
	 * <li>For a fetchArchive (a get on one document), the method used is
	 * {@link calrevik.adapter.tool.WrapperRunner#fetchArchive(String, String)}.</li>
	 * </ol>
	 * @return the status of the query execution
	 */
	public Status runQuery() {
		// These are JVM-wide system properties and stay set after this run returns.
		if (queryArgs.isTrace()) {
			System.setProperty("calrevik.wrapper.trace", "yes");
			System.setProperty("HTTPClient.log.mask", "-1");
		}

		// Profiling tests run only in remote mode. In local or fetch mode they return a status
		// with no runner and no errors, and no query is run.
		if (queryArgs.isConcurrentTest() || queryArgs.isMemoryTest()
				|| queryArgs.isReloadTest()) {
			if (this.isRemoteMode()) {
				return runWrapperProfiler();
			} else {
				return new Status(resolveWrapperName());
			}
		} else {
			return runWrapperRunner();
		}
	}

	/**
	 * An explicit mode counts only when it does not clash with the archive flags. For example,
	 * mode "fetch" with the local-archive flag set makes all three checks false, so
	 * runWrapperRunner runs no search.
	 */
	private boolean isFetchMode() {
		return (queryArgs.isFetchArchive() && mode == null)
				|| (FETCH_MODE.equals(mode) && !queryArgs.isLocalArchive());
	}

	private boolean isLocalMode() {
		return (queryArgs.isLocalArchive() && mode == null)
				|| (LOCAL_MODE.equals(mode) && !queryArgs.isFetchArchive());
	}

	private boolean isRemoteMode() {
		return !(queryArgs.isLocalArchive() || queryArgs.isFetchArchive())
				&& (mode == null || (REMOTE_MODE.equals(mode)));
	}

	/**
	 * Runs a concurrent test, a memory test or a reload test.
	 */
	private Status runWrapperProfiler() {
		try {
			WrapperProfiler runner;
			try {
				// Throwable is caught, so even an Error during construction becomes an init error
				// in the status. The expected-exception options are not consulted on this path.
				runner = new WrapperProfiler(resolveWrapperName(),configFile);
			} catch (Throwable e) {
				Status status = new Status(resolveWrapperName());
				status.addError(new WrapperTesterInitError(e));
				return status;
			}
			Throwable exception = null;
			try {
				// check mode
				if (queryArgs.isConcurrentTest()) {
					runner.runConcurrentTest(queryArgs.getUsersNb(),
							queryArgs.getQueryNb(), query,
							queryArgs.getLoginName(),
							queryArgs.getLoginPassword(), -1);
				} else if (queryArgs.isMemoryTest()) {
					runner.runMemoryTest(queryArgs.getUsersNb(), queryArgs
							.getQueryNb(), query, queryArgs.getLoginName(),
							queryArgs.getLoginPassword());
				} else if (queryArgs.isReloadTest()) {
					runner.runReloadTest(queryArgs.getUsersNb(), query,
							queryArgs.getLoginName(),
							queryArgs.getLoginPassword());
				}
			} catch (Throwable e) {
				exception = e;
			}
			// The exception goes to the status instead of being rethrown, so an expected exception
			// can count as a pass.
			return buildProfilerStatus(exception, runner);
		} finally {
			// Runs on every path, including the early return after a failed construction.
			WrapperProfiler.shutdown();
		}
	}

	/**
	 * Runs the query in normal mode (no profiling).
	 */
	private Status runWrapperRunner() {
		try {
			// Taken before init, so the reported time includes wrapper initialization but not the
			// status checks.
			long startTime = System.currentTimeMillis();

			Throwable exception = null;
			WrapperRunner runner;

			try {
				// don't be silent in trace mode, else be silent
				runner = new WrapperRunner();
				runner.setSilent(!queryArgs.isTrace());
				if (queryArgs.isTrace())
					runner.setLoadTrace(true);
				runner.setRecovery(queryArgs.isRecovery());
				if (queryArgs.getClirSourceLanguage() != null)
					runner.setCLIRSourceLanguage(queryArgs.getClirSourceLanguage());
				runner.init(resolveWrapperName(),configFile);
			} catch (Throwable e) {
				// Unlike the profiler path, init failures go through checkException, so an
				// expected exception thrown during init can pass.
				e.printStackTrace();
				Status status = new Status(resolveWrapperName());
				this.checkException(status, e);
				return status;
			}

			try {
				// set login and pwd
				if ((queryArgs.getLoginName() != null)
						&& (queryArgs.getLoginPassword() != null)) {
					runner.setLoginAndPwd(queryArgs.getLoginName(), queryArgs
							.getLoginPassword());
				}
				// the search is started here

				if (this.isFetchMode()) {
					runner.fetchArchive(query, resolveFileName());
				} else if (this.isLocalMode()) {
					runner.searchLocalArchive(query, resolveFileName());
				} else if (this.isRemoteMode()) {
					runner.search(query);
				}
			} catch (Throwable e) {
				exception = e;
				e.printStackTrace(System.out);
			}
			// Elapsed time is evaluated as an argument, before the reference comparison starts.
			return buildRunnerStatus(runner, exception, System
					.currentTimeMillis()
					- startTime);
		} finally {
			// Always runs, including after a failed init.
			WrapperRunner.shutdown();
		}
	}
	/**
	 * Argument values override the defaults. Both may be null, and null is then returned.
	 */
	private String resolveFileName() {
		if (queryArgs.getFileName() != null)
			return queryArgs.getFileName();
		return defaultFileName;
	}

	private String resolveWrapperName() {
		if (queryArgs.getWrapperName() != null)
			return queryArgs.getWrapperName();
		return defaultWrapperName;
	}

	/**
	 * Builds the status of a runner in profiling mode.
	 * <ol>
	 * <li>For a memory test, records the memory measurements</li>
	 * <li>Else, check that the exception matches the expected
	 * exception, if any</li>
	 * </ol>
	 */
	private Status buildProfilerStatus(Throwable exception,
			WrapperProfiler runner) {
		Status status = new Status(resolveWrapperName());

		// MEMORY TEST
		if (queryArgs.isMemoryTest()) {
			this.recordMemoryUsage(exception, status, runner);
		} else {
			// check exceptions
			this.checkException(status, exception);
		}
		return status;
	}

	private void recordMemoryUsage(Throwable exception, Status status,
			WrapperProfiler runner) {
		// The measurements file is still written when the test threw.
		if (exception != null) {
			status.addError(new WrapperTesterMemoryException(exception));
		} else {
			status.setMessage("Memory test sucessfull.");
		}
		// record memory measurements if output file (filename) is given
		if (queryArgs.getFileName() != null) {
			// Each line holds the iteration index and the bytes used, e.g. "0 1048576".
			long[] measurements = runner.getUsedMemory();
			try {
				Writer writer = new BufferedWriter(new FileWriter(
						queryArgs.getFileName()));
				writer.write("#iteration memory_used_in_bytes\n");
				for (int i = 0; i < measurements.length; i++) {
					long mem = measurements[i];
					writer.write(i + " " + mem + "\n");
				}
				writer.close();
			} catch (IOException e) {
				// A write failure escapes runQuery as an IllegalArgumentException. The profiler is
				// still shut down by the finally block.
				throw new IllegalArgumentException(
						"Unable to write memory measurements to file "
								+ queryArgs.getFileName() + ". Caught:"
								+ e.toString(), e);
			}
			// The message is null when the test threw, so the file hint is appended to an empty
			// string.
			String msg = status.getMessage();
			if (msg == null)
				msg = "";
			status.setMessage(msg
					+ " For a detailled view of memory consumption, look at file "
					+ queryArgs.getFileName());
		}
	}

	/**
	 * Builds the status of a runner in normal mode.
	 * <ol>
	 * <li>Check that the exception matches the expected exception, if any</li>
	 * <li>Check that reference file matches result file</li>
	 * <li>Check the -empty option</li>
	 * </ol>
	 */
	private Status buildRunnerStatus(WrapperRunner runner, Throwable exception,
			long timeSpent) {
		// All three checks always run; their order only sets the order of the errors.
		Status status = new Status(runner, resolveWrapperName(), timeSpent);

		// check exceptions
		this.checkException(status, exception);

		// check reference file
		this.compareReferenceFile(status, runner);
		//check -empty option
		this.checkEmptyResults(status,runner);
		return status;
	}

	/**
	 * Check exception with the expected error in args, if any.
	 */
	private void checkException(Status status, Throwable exception) {
		// Four cases. Thrown and expected is checked for a match; thrown and unexpected is an
		// error; expected but not thrown is a failure; neither adds nothing.
		if (exception != null) {
			if (this.expectsException()) {
				this.checkExpectedException(status, exception);
			} else {
				status.addError(new WrapperTesterUnexpectedException(exception));
			}
		} else if (this.expectsException()) {
			status.addError(new WrapperTesterExpectException(queryArgs
					.getExpectedExceptionType(), queryArgs
					.getExpectedExceptionMsg()));
		}
	}

	/**
	 * Checks that caught exception corresponds to expected exception.
	 */
	private void checkExpectedException(Status status, Throwable exception) {
		// test first exception message, if any
		boolean messageOK = true;
		// This is a substring match. An exception with a null message never matches.
		if (queryArgs.getExpectedExceptionMsg() != null) {
			messageOK = exception.getMessage() != null && (exception.getMessage().indexOf(
					queryArgs.getExpectedExceptionMsg()) >= 0);
		}

		// test exception type
		boolean typeOK = true;
		// Stays -1 when the exception is not an AdapterException, and the label of -1 is then
		// reported as the caught type.
		int caughtExceptionId = -1;
		if (queryArgs.getExpectedExceptionType() != null) {
			typeOK = false;
			if (exception instanceof AdapterException) {
				caughtExceptionId = ((AdapterException) exception).getId();
				// Types are compared by the label of the AdapterException id, not by Java class.
				// Any other exception fails whenever a type is expected.
				typeOK = AdapterException.getIdLabel(caughtExceptionId).equals(
						queryArgs.getExpectedExceptionType());
			}
		}

		// check test status
		if (!typeOK) {
			status.addError(new WrapperTesterUnexpectedExTypeError(
					AdapterException.getIdLabel(caughtExceptionId), queryArgs
							.getExpectedExceptionType(), exception));
		} else if (!messageOK) {
			status.addError(new WrapperTesterUnexpectedExMsgError(exception
					.getMessage(), queryArgs.getExpectedExceptionMsg(),
					exception));
		}
	}

	private boolean expectsException() {
		return queryArgs.getExpectedExceptionType() != null
				|| queryArgs.getExpectedExceptionMsg() != null;
	}

	/**
	 * Compare results with reference file given in the query arguments, if any.
	 */
	private void compareReferenceFile(Status status, WrapperRunner runner) {
		if (queryArgs.getRef() == null) // no ref file as argument -> OK
			return;

		try {
			File ref = new File(queryArgs.getRef());
			// create result file
			String name = ref.getName();
			// For example, "q1.ref" gives "q1.res" beside it. A name with no dot makes substring
			// throw, which is reported as a reference file error.
			int dotPos = name.lastIndexOf(".");
			name = name.substring(0, dotPos) + ".res";
			// A null parent resolves the result file against the working directory.
			File result = new File(ref.getParentFile(), name);

			String formattedResult = this.formatSearchResults(runner);

			// write summary
			FileOutputStream fos = new FileOutputStream(result);
			// Both files use UTF-8, so the comparison does not depend on the platform encoding.
			OutputStreamWriter out = new OutputStreamWriter(fos, "UTF-8");
			out.write(formattedResult);
			out.close();

			// read reference file
			FileInputStream fis = new FileInputStream(ref);
			InputStreamReader in = new InputStreamReader(fis, "UTF-8");
			char[] buf = new char[1024];
			int read;
			StringBuffer refStr = new StringBuffer(1024);
			for (read = in.read(buf); read != -1; read = in.read(buf)) {
				refStr.append(buf, 0, read);
			}
			in.close();

			TextDiff diff = new TextDiff(new StringReader(refStr.toString()),
					new StringReader(formattedResult));
			StringWriter writer = new StringWriter();
			// Returns true when the texts match. The diff text is used only on a mismatch.
			boolean isSameAsRef = diff.diff(new PrintWriter(writer));

			if (!isSameAsRef) {
				String diffStr = writer.toString();
				status.addError(new WrapperTesterRefFileDiffer(ref, result,
						diffStr));
			}

		} catch (Exception e) {
			status.addError(new WrapperTesterRefFileError(e));
		}

	}

	private void checkEmptyResults(Status status, WrapperRunner runner){
		Vector results = runner.getLastSearchResults();
		// Null results skip both checks, so a missing result list is not treated as empty.
		if (queryArgs.isEmpty() && results!=null && results.size()>0){
			status.addError(new WrapperTesterEmptyExpected(results.size()));
		}else
		if (!queryArgs.isEmpty() && results!=null && results.size()==0 && !expectsException()){
			status.addError(new WrapperTesterEmptyUnexpected());
		}
	}

	/**
	 * @return the formatted results, to compare with the reference file
	 */
	private String formatSearchResults(WrapperRunner runner) {
		Vector results = runner.getLastSearchResults();
		// formats results to compare with ref file
		StringBuffer buf = new StringBuffer(300);
		if (results != null) {
			// The count line shows the full size even when only 50 entries are listed. Example:
			// "<wrapper> found 2 result(s)", then "(0 non-matching result(s) discarded).", then
			// entries numbered from 1.
			buf.append(resolveWrapperName()).append(" found ").append(results.size())
					.append(" result(s)\n");
		}
		buf.append("(").append(runner.getDrops()).append(
				" non-matching result(s) discarded).\n\n");

		if (results != null) {
			// formats (max 50 results)
			for (int i = 0; i < Math.min(results.size(), 50); i++) {
				buf.append(i + 1).append(": ").append(results.elementAt(i))
						.append("\n");
			}
		}

		return buf.toString();
	}

}
