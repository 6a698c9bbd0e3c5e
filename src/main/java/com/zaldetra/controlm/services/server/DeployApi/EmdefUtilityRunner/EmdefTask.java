/*
 * Runs one emdef command line as a child process on a worker thread and stores its outcome in the
 * database under the pool id, through AsyncApiDbConnections. run() reads the merged output to the
 * end and waits for the exit code. For export runs it can then upload the output file and delete
 * it. It stores one delimited string of status, output, exit code, flow marker and, for export
 * runs, the output file name. The argument list decides both the flow and the file name: an OUT or
 * OUT_FILE flag marks an export, and the argument after that flag names the file.
 */
package com.zaldetra.controlm.services.server.DeployApi.EmdefUtilityRunner;

import com.zaldetra.controlm.services.server.asyncApiDbConnections.AsyncApiDbConnections;
import com.zaldetra.controlm.services.server.comm.marketplace.TenantS3BucketClient;
import com.zaldetra.saas.RunEnvironment;

import io.swagger.model.EmdefTaskStatus;

import jakarta.servlet.http.HttpServletRequest;

import java.io.File;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EmdefTask implements Runnable {

	private final HttpServletRequest request;
	private final AsyncApiDbConnections asyncApiDbConnections;

	/**
	 * Used only when isToUseS3 is true and the arguments mark an export run.
	 */
	private TenantS3BucketClient tenantS3BucketClient;

	private boolean isToUseS3;

	/**
	 * Full command line as ProcessBuilder takes it: element 0 is the program and the rest are its
	 * arguments.
	 */
	private List<String> emdefCommandArgs;
	private final String poolId;
	private static final Logger log = LoggerFactory.getLogger(EmdefTask.class.getName());

	@Override
	public void run() {
		log.info("Starting emdef task: " + StringUtils.join(emdefCommandArgs, ' '));

		ProcessBuilder pb = new ProcessBuilder(emdefCommandArgs);
		// Merging stderr into stdout lets one read drain both streams, so taskResult also holds
		// the error text and no second pipe can fill up and stall the child.
		pb.redirectErrorStream(true);

		String composedResult = null;
		String taskResult = null;
		// Stays -1 when waitFor never returns normally, so a failure before that point is reported
		// with exit code -1.
		int exitCode = -1;
		try {
			Process p = pb.start();

			// The output is read before waiting, so a child writing more than the pipe holds can finish
			try (final InputStream result = p.getInputStream()) {
				taskResult = IOUtils.toString(result, RunEnvironment.defaultCharset);
			}

			exitCode = p.waitFor();

			log.debug("The emdef status is: {}", exitCode);

			log.debug("The emdef result is, the task result is: {}", taskResult);
			if (isToUseS3 && isEmdefExportFlow()) {
				log.info("Starting upload Emdef export result to S3...");
				String outPutFileName = findOutputFileName(emdefCommandArgs);
				tenantS3BucketClient.uploadFile(outPutFileName);
				log.info("Completed uploading Emdef export result to S3");
				// The file is removed only after uploadFile returns; if the upload throws, the
				// catch block runs and the local file is kept.
				FileUtils.forceDelete(new File(outPutFileName));
			}
			composedResult = getComposedResult(exitCode, taskResult, emdefCommandArgs);
			log.debug("The composed result is {}", composedResult);

			asyncApiDbConnections.setResultsInDB(request, poolId, composedResult, EmdefEnum.EMDEF_APP.getValue());
		} catch (Exception e) {
			log.error("emdef Process failed", e);
			if (taskResult != null) { // the process ran: keep its output and exit code, marked failed
				// Rebuilds the normal result and replaces only its first segment with FAILED. For
				// example, exit 0 followed by a failed upload turns COMPLETED<d>out<d>0<d>... into
				// FAILED<d>out<d>0<d>..., where <d> is the delimiter.
				composedResult = EmdefTaskStatus.StatusEnum.FAILED.name() + EmdefEnum.DELIMITER.getValue()
						+ StringUtils.substringAfter(getComposedResult(exitCode, taskResult, emdefCommandArgs), EmdefEnum.DELIMITER.getValue());
			}
			// If the process never started or its output could not be read, composedResult is
			// still null, and null is what gets stored.
			asyncApiDbConnections.setResultsInDB(request, poolId, composedResult, EmdefEnum.EMDEF_APP.getValue());

		}
	}

	private String getComposedResult(int exitCode, String taskResult, List<String> emdefCommandArgs) {
		String result;
		// Export results carry five delimited fields, the last being the output file name; import
		// results end after the flow marker.
		if ((emdefCommandArgs != null && !emdefCommandArgs.isEmpty() && emdefCommandArgs.contains(EmdefEnum.OUT.getValue())) || emdefCommandArgs.contains(EmdefEnum.OUT_FILE.getValue())){
			String outFileName = findOutputFileName(emdefCommandArgs);
			result = changeStatusAccordingToExitCode(exitCode) + EmdefEnum.DELIMITER.getValue() + taskResult + EmdefEnum.DELIMITER.getValue() + exitCode + EmdefEnum.DELIMITER.getValue() + EmdefEnum.EMDEF_EXPORT_FLOW.getValue() + EmdefEnum.DELIMITER.getValue() + outFileName;
		} else {
			result = changeStatusAccordingToExitCode(exitCode) + EmdefEnum.DELIMITER.getValue() + taskResult + EmdefEnum.DELIMITER.getValue() + exitCode +  EmdefEnum.DELIMITER.getValue() + EmdefEnum.EMDEF_IMPORT_FLOW.getValue();
		}
		return result;
	}


	public String findOutputFileName(List<String> emdefCommandArgs) {
		if (emdefCommandArgs != null && !emdefCommandArgs.isEmpty()) {
			int index;
			if (emdefCommandArgs.contains(EmdefEnum.OUT.getValue())) {
				index = emdefCommandArgs.indexOf(EmdefEnum.OUT.getValue()) ;
			} else {
				index = emdefCommandArgs.indexOf(EmdefEnum.OUT_FILE.getValue());
			}
			// Assumes a value follows the flag; a flag given as the last argument makes get throw
			// IndexOutOfBoundsException.
			return emdefCommandArgs.get(index + 1); // Return the value after the output flag
		}
		return null ; // For null or empty list
	}

	/**
	 * Any nonzero code maps to FAILED, including negative ones such as the -1 default in run().
	 */
	public String changeStatusAccordingToExitCode(int exitCode) {
		if (exitCode == 0) {
			return EmdefTaskStatus.StatusEnum.COMPLETED.name();
		} else {
			return EmdefTaskStatus.StatusEnum.FAILED.name();
		}
	}

	public EmdefTask(List<String> emdefCommandArgs, String poolId, HttpServletRequest request,
					 AsyncApiDbConnections asyncApiDbConnections, TenantS3BucketClient tenantS3BucketClient, boolean isToUseS3) {
		this.emdefCommandArgs = emdefCommandArgs;
		this.poolId = poolId;
		this.request = request;
		this.asyncApiDbConnections = asyncApiDbConnections;
		this.tenantS3BucketClient = tenantS3BucketClient;
		this.isToUseS3 = isToUseS3;
	}

	/**
	 * Same test as in getComposedResult; run() uses it to decide whether to upload to S3.
	 */
	public boolean isEmdefExportFlow() {
		boolean isExportFlow = emdefCommandArgs != null && !emdefCommandArgs.isEmpty() && (emdefCommandArgs.contains(EmdefEnum.OUT.getValue()) || emdefCommandArgs.contains(EmdefEnum.OUT_FILE.getValue()));
		log.info("Is it emdef export flow: {}", isExportFlow);
		return isExportFlow;
	}
}
