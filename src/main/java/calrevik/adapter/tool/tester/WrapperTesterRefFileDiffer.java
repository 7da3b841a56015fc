/*
 * Reports that the formatted results did not match the reference file, as FAILURE_STATUS; both
 * file paths and the diff text go into the message, and the same diff text is returned as the
 * trace.
 */
package calrevik.adapter.tool.tester;

import java.io.File;

/**
 * The results differ from the reference file.
 */
class WrapperTesterRefFileDiffer implements WrapperTestError {

	private File referenceFile;

	private File resultFile;

	private String diffText;
	public WrapperTesterRefFileDiffer(File referenceFile, File resultFile, String diff){
		this.referenceFile = referenceFile;
		this.resultFile = resultFile;
		this.diffText = diff;
	}
	
	public int getStatus() {
		return WrapperTestError.FAILURE_STATUS;
	}

	public String getMessage() {
		return "Results differ from reference file (" + referenceFile + " != "+resultFile+")\n"+diffText;
	}

	public String getTrace() {
		return diffText;
	}

}
